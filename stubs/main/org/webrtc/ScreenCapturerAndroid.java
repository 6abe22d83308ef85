// Stand-in for libwebrtc (org.webrtc): its native library cannot load on the JVM; only the members NativeBroadcaster calls.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid {
    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback callback) {
    }

    public void initialize(SurfaceTextureHelper helper, Context context, VideoSource.CapturerObserver observer) {
    }

    /**
     * No frames are captured here, unlike libwebrtc.
     */
    public void startCapture(int width, int height, int framerate) {
    }

    public void stopCapture() {
    }

    public void dispose() {
    }
}
