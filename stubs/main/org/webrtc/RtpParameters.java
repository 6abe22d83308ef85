// Stand-in for libwebrtc (org.webrtc): its native library cannot load on the JVM; only the members NativeBroadcaster calls.
package org.webrtc;

public class RtpParameters {
    public static class Encoding {
        public String rid;
        public boolean active;
        public Double scaleResolutionDownBy;
        public Integer maxBitrateBps;
        public Integer maxFramerate;

        public Encoding(String rid, boolean active, Double scaleResolutionDownBy) {
            this.rid = rid;
            this.active = active;
            this.scaleResolutionDownBy = scaleResolutionDownBy;
        }
    }
}
