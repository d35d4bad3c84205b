#!/bin/sh
# Stand-in for the app's backend (not the real one): makes its self-signed TLS key.
# Usage: sh stubs/backend/keys.sh <workdir>  -> <workdir>/server.p12 (key + certificate for
# www.service.example, reports.example and www.reports.example) and <workdir>/trust.p12 (that certificate only);
# both PKCS12, password changeit. Re-running replaces both.
set -e
dir="$1"
[ -n "$dir" ] || { echo "usage: keys.sh <workdir>" >&2; exit 1; }
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/trust.p12"
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=www.service.example -ext SAN=dns:www.service.example,dns:reports.example,dns:www.reports.example \
    -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit -keypass changeit
cert=$(mktemp)
keytool -exportcert -alias backend -keystore "$dir/server.p12" -storepass changeit -file "$cert"
keytool -importcert -noprompt -alias backend -file "$cert" \
    -storetype PKCS12 -keystore "$dir/trust.p12" -storepass changeit
rm -f "$cert"
