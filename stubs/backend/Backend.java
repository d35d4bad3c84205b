// Stand-in for the app's backend (not the real one): a small local server for the app's
// endpoints (config, ad slots, house ads and their images, actions, ad log, error reports) on
// 127.0.0.1 only.
//
// Usage: bash stubs/backend/keys.sh <workdir>            (once: makes <workdir>/server.p12)
//        java stubs/backend/Backend.java <workdir> [<datadir>]
// Serves https on 127.0.0.1:443 (keystore <workdir>/server.p12, password changeit) and http on
// 127.0.0.1:80; prints "backend ready" when both listen. Data comes from <datadir> (default: the
// data/ folder beside this file). Requests are logged to <workdir>/log/<name>.log. The app
// reaches it through -Djdk.net.hosts.file=stubs/backend/hosts and
// -Djavax.net.ssl.trustStore=<workdir>/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Builds a TLS context from server.p12, then starts the https and http servers, each on its own
 * cached thread pool and both calling handle. data and logDir are set before either server starts,
 * because every request reads them. handle joins scheme, port-less Host and path into one string
 * and matches it against fixed endpoints, rereading data files on each request. An action is
 * logged only if the MD5 sign rebuilt from seven form fields matches; otherwise it gets 403. log
 * is synchronized because threads of both servers append to the same files. Unmatched requests get
 * 404 and exceptions get 500.
 */
public class Backend {
    private static final char[] PASS = "changeit".toCharArray();
    private static Path data;
    private static Path logDir;

    public static void main(String[] args) throws Exception {
        Path work = Path.of(args[0]);
        data = args.length > 1 ? Path.of(args[1])
                : Path.of(Backend.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                        .getParent().resolve("data");
        logDir = Files.createDirectories(work.resolve("log"));

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(work.resolve("server.p12").toFile())) {
            ks.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer s : new HttpServer[] {https, http}) {
            String scheme = s == https ? "https" : "http";
            s.createContext("/", ex -> handle(scheme, ex));
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("backend ready");
        System.out.flush();
    }

    /** Dispatches on scheme, Host header (without port) and path. */
    private static void handle(String scheme, HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase().replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = parseForm(body);
            String where = scheme + "://" + host + path;

            if (where.startsWith("https://www.service.example/config/service/getconfig/")) {
                reply(ex, 200, "application/json", read("config.json"));
            } else if (where.equals("https://www.service.example/config/service/getads27")
                    || where.equals("https://www.service.example/config/service/getads19")) {
                reply(ex, 200, "application/json", read(path.substring(path.lastIndexOf('/') + 1) + ".json"));
            } else if (where.equals("https://www.service.example/newad3b.php")
                    || where.equals("http://www.houseads.example/newad2.php")) {
                reply(ex, 200, "text/plain", houseAds(form.getOrDefault("type", "")));
            } else if (where.startsWith("http://www.houseads.example/img/") && path.matches("/img/\\w+\\.png")
                    && Files.isRegularFile(data.resolve("img").resolve(path.substring(5)))) {
                byte[] png = Files.readAllBytes(data.resolve("img").resolve(path.substring(5)));
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
            } else if (where.equals("http://www.adserver.example/getcad19.php")) {
                reply(ex, 200, "text/plain", String.join("\n", lines("cads.txt")));
            } else if (where.equals("https://www.service.example/action.php")) {
                if (signOk(form)) {
                    log("action", body);
                    reply(ex, 200, "text/plain", "OK");
                } else {
                    System.err.println("BAD SIGN " + body);
                    reply(ex, 403, "text/plain", "BAD SIGN");
                }
            } else if (where.equals("https://www.service.example/adlog.php")
                    || where.equals("http://www.adserver.example/adlog.php")
                    || where.equals("https://reports.example/error.php")
                    || where.equals("https://www.reports.example/error.php")) {
                log(path.substring(1, path.length() - 4), body);
                reply(ex, 200, "text/plain", "OK");
            } else {
                reply(ex, 404, "text/plain", "Not Found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", "ERROR");
        } finally {
            ex.close();
        }
    }

    /** House-ad records of the asked type joined by "--". A banner request (type 1) also gets
     *  the dialog records (type 2): the app keeps that reply and picks a dialog from it first. */
    private static String houseAds(String type) throws IOException {
        List<String> out = new ArrayList<>();
        for (String rec : lines("house.txt")) {
            String[] f = rec.split("\\|", -1);
            String t = f.length > 5 ? f[5] : "";
            if (t.equals(type) || (type.equals("1") && t.equals("2"))) out.add(rec);
        }
        return String.join("--", out);
    }

    /** The sign is the MD5 of app|id|ctry|loc|android|version|model, each byte written as
     *  unpadded hex, as AppUtils.sendAction makes it. */
    private static boolean signOk(Map<String, String> f) throws Exception {
        String s = String.join("|", f.get("app"), f.get("id"), f.get("ctry"), f.get("loc"),
                f.get("android"), f.get("version"), f.get("model"));
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
            hex.append(Integer.toHexString(b & 0xFF));
        return hex.toString().equals(f.get("sign"));
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return form;
    }

    /** Appends the url-encoded form as one line to log/<name>.log. */
    private static synchronized void log(String name, String body) throws IOException {
        Files.writeString(logDir.resolve(name + ".log"), body.replace("\r", "%0D").replace("\n", "%0A") + "\n",
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static String read(String file) throws IOException {
        return Files.readString(data.resolve(file), StandardCharsets.UTF_8).trim();
    }

    /** Non-empty lines of a data file, without "#" comment lines. */
    private static List<String> lines(String file) throws IOException {
        List<String> out = new ArrayList<>();
        for (String l : Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8))
            if (!l.isBlank() && !l.startsWith("#")) out.add(l.trim());
        return out;
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
    }
}
