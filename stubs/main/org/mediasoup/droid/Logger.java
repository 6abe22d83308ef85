// Replacement for mediasoup-client-android (org.mediasoup.droid), which no registry serves: only the members NativeBroadcaster calls.
package org.mediasoup.droid;

public class Logger {
    public enum LogLevel { LOG_WARN }

    /**
     * This does nothing here, unlike mediasoup, which sets its native log level.
     */
    public static void setLogLevel(LogLevel level) {
    }
}
