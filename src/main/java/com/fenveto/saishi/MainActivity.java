/*
 * Hosts the event page in a WebView and lets it start and stop a screen broadcast through a
 * JavaScript bridge registered as Android. startBroadcast stores the event, user and nickname,
 * then asks the system for screen-capture consent. On approval, onActivityResult replaces any
 * existing NativeBroadcaster with a new one started from the consent Intent. The broadcaster
 * reports back through the Listener methods, and each report becomes a call to the page's
 * onBroadcastEvent(type, message). Bridge calls and page events are both posted to the UI thread
 * before they touch the activity or the WebView.
 */
package com.fenveto.saishi;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

/** 打开赛事页面，把页面的 JS 桥接到 NativeBroadcaster，并把推流事件回传给页面。 */
public class MainActivity extends Activity implements NativeBroadcaster.Listener {

    private static final String TAG = "MainActivity";
    private static final String DEFAULT_HOST = "localhost:8080";
    private static final int REQUEST_SCREEN_CAPTURE = 1;

    private WebView webView;
    private String host;
    private NativeBroadcaster broadcaster;

    // 页面请求推流时传入，录屏授权返回后使用
    private String eventId;
    private int userId;
    private String nickname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // 服务器地址取自应用私有设置，不接受其他应用经 intent 传入
        host = getSharedPreferences("settings", MODE_PRIVATE).getString("host", DEFAULT_HOST);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Bridge(), "Android");
        String scheme = (host.startsWith("localhost") || host.startsWith("127.")) ? "http" : "https";
        webView.loadUrl(scheme + "://" + host + "/");
    }

    /** 页面通过 window.Android 调用。 */
    class Bridge {
        @JavascriptInterface
        public void startBroadcast(String eventId, int userId, String nickname) {
            // JavascriptInterface methods run on a WebView background thread, so the fields are
            // written and the consent activity is launched on the UI thread, where
            // onActivityResult will later read them.
            runOnUiThread(() -> {
                MainActivity.this.eventId = eventId;
                MainActivity.this.userId = userId;
                MainActivity.this.nickname = nickname;
                MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
                startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
            });
        }

        @JavascriptInterface
        public void stopBroadcast() {
            runOnUiThread(MainActivity.this::stopBroadcaster);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SCREEN_CAPTURE) return;
        // A refusal or a missing Intent creates no broadcaster, and the page receives only this
        // error event.
        if (resultCode != RESULT_OK || data == null) {
            Log.i(TAG, "录屏授权被拒绝");
            onError("未获得录屏授权，无法直播");
            return;
        }
        // Stopping first keeps at most one broadcaster alive, so a second approval while live
        // closes the old connections before the new ones open.
        stopBroadcaster();
        broadcaster = new NativeBroadcaster(this, host, this);
        broadcaster.start(data, eventId, userId, nickname);
    }

    private void stopBroadcaster() {
        if (broadcaster != null) {
            broadcaster.stop();
            broadcaster = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Without this, a live broadcaster would outlive the activity.
        stopBroadcaster();
        super.onDestroy();
    }

    // ========== 推流事件回传页面 ==========

    @Override
    public void onConnected() {
        sendToPage("connected", null);
    }

    @Override
    public void onProducing() {
        sendToPage("producing", null);
    }

    @Override
    public void onError(String msg) {
        sendToPage("error", msg);
    }

    @Override
    public void onClosed() {
        sendToPage("closed", null);
    }

    private void sendToPage(String type, String message) {
        // JSONObject.quote turns each argument into a JS string literal and turns null into "", so
        // onConnected produces window.onBroadcastEvent && onBroadcastEvent("connected", ""). The
        // && guard skips the call when the page defines no handler.
        String js = "window.onBroadcastEvent && onBroadcastEvent("
                + JSONObject.quote(type) + ", " + JSONObject.quote(message) + ")";
        // Listener callbacks can arrive off the UI thread, and evaluateJavascript must run on the
        // thread that owns the WebView.
        runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }
}
