// Replacement for mediasoup-client-android (org.mediasoup.droid), which no registry serves: only the members NativeBroadcaster calls.
package org.mediasoup.droid;

public class Producer {
    public interface Listener {
        void onTransportClose(Producer producer);
    }

    private final String id;

    Producer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Closing does nothing here; a mediasoup Producer stops sending its track.
     */
    public void close() {
    }
}
