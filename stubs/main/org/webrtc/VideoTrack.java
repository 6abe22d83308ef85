// Stand-in for libwebrtc (org.webrtc): its native library cannot load on the JVM; only the members NativeBroadcaster calls.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    @Override
    public String kind() {
        return "video";
    }
}
