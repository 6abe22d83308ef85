// Stand-in for libwebrtc (org.webrtc): its native library cannot load on the JVM; only the members NativeBroadcaster calls.
package org.webrtc;

public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context context) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
