// Replacement for mediasoup-client-android (org.mediasoup.droid), which no registry serves: only the members NativeBroadcaster calls.
package org.mediasoup.droid;

public abstract class Transport {
    public void dispose() {
    }
}
