// Stand-in for libwebrtc (org.webrtc): its native library cannot load on the JVM; only the members NativeBroadcaster calls.
package org.webrtc;

public class EglBase {
    public static class Context {
    }

    private final Context context = new Context();

    /**
     * No EGL context is created here, unlike libwebrtc's EglBase.create.
     */
    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
