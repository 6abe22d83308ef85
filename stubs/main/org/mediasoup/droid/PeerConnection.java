// Replacement for mediasoup-client-android (org.mediasoup.droid), which no registry serves: only the members NativeBroadcaster calls.
package org.mediasoup.droid;

public class PeerConnection {
    public static class Options {
        /**
         * The factory is ignored here, unlike mediasoup, which creates peer connections with it.
         */
        public void setFactory(org.webrtc.PeerConnectionFactory factory) {
        }
    }
}
