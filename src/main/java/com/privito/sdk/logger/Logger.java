/*
 * Static logging front for the SDK. Each call goes to a console sink and, once setupRemoteLogger
 * has run, also to a remote sink built from the given settings. Loading the class also routes the
 * MRAID and VAST libraries' log output into these same methods, so their messages follow the same
 * levels and sinks. Debug mode changes only the console sink's level.
 */
package com.privito.sdk.logger;

import android.util.Log;

import com.privito.sdk.banner.RemoteLoggerSettings;
import com.privito.sdk.mraid.internal.MRAIDLog;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.vast.util.VASTLog;

public class Logger {
    /**
     * Always present, and the only sink that isDebugMode and setDebugMode act on.
     */
    private static final LogSink defaultLogger = new ConsoleLogger();
    /**
     * Null until setupRemoteLogger runs, so each logging method checks it before forwarding.
     */
    private static LogSink remoteLogger = null;

    /**
     * Listener given to the remote logger that discards every log event.
     */
    private static final LogEventListener silentSink = new LogEventListener() {
        @Override
        public void onLogEvent(LogEvent logEvent) {
        }
    };

    static {
        // Runs once, when the class is first initialized, so MRAIDLog and VASTLog are wired only
        // after some Logger member has been used.
        MRAIDLog.setLogger(new MRAIDLog.Logger() {
            @Override
            public void verbose(String message) {
                Logger.verbose(message);
            }

            @Override
            public void debug(String message) {
                Logger.debug(message);
            }

            @Override
            public void info(String message) {
                Logger.info(message);
            }

            @Override
            public void warn(String message) {
                Logger.warn(message);
            }

            @Override
            public void error(String message) {
                Logger.error(message);
            }

            @Override
            public void error(String message, Throwable error) {
                Logger.error(message, error);
            }
        });
        VASTLog.setLogger(new VASTLog.Logger() {
            @Override
            public void verbose(String message) {
                Logger.verbose(message);
            }

            @Override
            public void debug(String message) {
                Logger.debug(message);
            }

            @Override
            public void info(String message) {
                Logger.info(message);
            }

            @Override
            public void warn(String message) {
                Logger.warn(message);
            }

            @Override
            public void error(String message) {
                Logger.error(message);
            }

            @Override
            public void error(String message, Throwable error) {
                Logger.error(message, error);
            }
        });
    }

    public static void verbose(String message, String... params) {
        defaultLogger.verbose(message, params);
        if (remoteLogger != null) {
            remoteLogger.verbose(message, params);
        }
    }

    public static void debug(String message, String... params) {
        defaultLogger.debug(message, params);
        if (remoteLogger != null) {
            remoteLogger.debug(message, params);
        }
    }

    public static void debug(String message, Throwable error) {
        // The throwable becomes its stack trace text and is passed as params after an "exception"
        // label, through the same params path the other levels use.
        defaultLogger.debug(message, "exception", Log.getStackTraceString(error));
        if (remoteLogger != null) {
            remoteLogger.debug(message, "exception", Log.getStackTraceString(error));
        }
    }

    public static void info(String message, String... params) {
        defaultLogger.info(message, params);
        if (remoteLogger != null) {
            remoteLogger.info(message, params);
        }
    }

    public static void warn(String message, String... params) {
        defaultLogger.warn(message, params);
        if (remoteLogger != null) {
            remoteLogger.warn(message, params);
        }
    }

    public static void error(String message) {
        // With a null throwable, this call resolves to the varargs overload below with no params.
        error(message, null);
    }

    public static void error(String message, Throwable exception, String... params) {
        defaultLogger.error(message, exception, params);
        if (remoteLogger != null) {
            remoteLogger.error(message, exception, params);
        }
    }

    public static boolean isDebugMode() {
        // Compares only the console sink's level; the remote sink's level plays no part.
        return defaultLogger.getLevel() == LogLevel.DEBUG;
    }

    /**
     * This method sets debug mode for ConsoleLogger:
     * DEBUG level when enabled, ERROR level otherwise.
     */
    public static void setDebugMode(boolean enabled) {
        if (enabled) {
            defaultLogger.setLevel(LogLevel.DEBUG);
        } else {
            defaultLogger.setLevel(LogLevel.ERROR);
        }
    }

    public static void setupRemoteLogger(RemoteLoggerSettings remoteLoggerSettings) {
        // Each call replaces any earlier remote sink, building the new one with a new HttpClient
        // and silentSink as its event listener.
        remoteLogger = new RemoteLogger.RemoteLoggerBuilder(remoteLoggerSettings, new HttpClient())
                .setLogEventListener(silentSink)
                .build();
    }
}
