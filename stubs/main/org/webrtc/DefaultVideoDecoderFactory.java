// Stand-in for libwebrtc (org.webrtc): its native library cannot load on the JVM; only the members NativeBroadcaster calls.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context context) {
    }
}
