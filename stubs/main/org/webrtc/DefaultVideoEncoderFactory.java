// Stand-in for libwebrtc (org.webrtc): its native library cannot load on the JVM; only the members NativeBroadcaster calls.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context context, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
