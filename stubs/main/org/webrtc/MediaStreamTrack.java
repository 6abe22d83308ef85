// Stand-in for libwebrtc (org.webrtc): its native library cannot load on the JVM; only the members NativeBroadcaster calls.
package org.webrtc;

public abstract class MediaStreamTrack {
    public abstract String kind();

    /**
     * This does nothing here; in libwebrtc it turns the track's media on or off.
     */
    public void setEnabled(boolean enabled) {
    }

    public void dispose() {
    }
}
