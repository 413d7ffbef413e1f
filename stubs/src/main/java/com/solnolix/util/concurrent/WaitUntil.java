// Stand-in for the ETL framework that the agent runs on, which is not served.
package com.solnolix.util.concurrent;

public class WaitUntil {
    /**
     * Runs the runnable and waits at most timeout milliseconds for it to end.
     */
    public static void waitUntilDone(final Runnable runnable, final long timeout) {
        final Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();

        try {
            thread.join(timeout);
        } catch (final InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
