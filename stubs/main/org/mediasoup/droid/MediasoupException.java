// Replacement for mediasoup-client-android (org.mediasoup.droid), which no registry serves: only the members NativeBroadcaster calls.
package org.mediasoup.droid;

public class MediasoupException extends Exception {
    public MediasoupException(String message) {
        super(message);
    }
}
