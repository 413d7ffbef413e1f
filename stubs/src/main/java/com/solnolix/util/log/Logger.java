// Stand-in for the ETL framework that the agent runs on, which is not served: console log.
package com.solnolix.util.log;

import java.time.LocalDateTime;

public class Logger {
    private static final String[] LEVELS = {"INFO", "DEBUG", "WARN", "ERROR"};

    public static void log(final int level, final Object source, final String message) {
        log(level, source, message, null);
    }

    public static synchronized void log(final int level, final Object source, final String message,
                                        final Throwable ex) {
        final Class<?> cls = source instanceof Class ? (Class<?>) source : source.getClass();

        System.out.println(LocalDateTime.now() + " " + LEVELS[Math.max(0, Math.min(level, 3))] + " "
                + cls.getName() + ": " + message);

        if (ex != null) ex.printStackTrace(System.out);
    }
}
