// Stand-in for libwebrtc (org.webrtc): its native library cannot load on the JVM; only the members NativeBroadcaster calls.
package org.webrtc;

public class VideoSource {
    public interface CapturerObserver {
    }

    private final CapturerObserver observer = new CapturerObserver() {
    };

    public CapturerObserver getCapturerObserver() {
        return observer;
    }

    public void dispose() {
    }
}
