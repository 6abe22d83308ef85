// Stand-in for the event page under Robolectric (no JS engine there): a WebView shadow that calls the
// app's Android bridge as the page would and keeps every event the app hands to onBroadcastEvent.
package com.fenveto.saishi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class EventPage extends ShadowWebView {

    /** 每个事件为 onBroadcastEvent 的两个参数，如 "error", "推流错误：..."。 */
    final List<String> events = new ArrayList<>();
    MainActivity activity;

    /** 把应用设置中的 host 指向给定服务器，以启动器 intent 打开应用，返回其页面。 */
    static EventPage open(String host) {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("host", host).commit();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fenveto.saishi");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        EventPage page = Shadow.extract(activity.findViewById(R.id.webview));
        page.activity = activity;
        return page;
    }

    MainActivity.Bridge bridge() {
        return (MainActivity.Bridge) getJavascriptInterface("Android");
    }

    /** 页面请求推流，录屏授权对话框以 resultCode 作答。 */
    void startBroadcast(String eventId, int userId, String nickname, int resultCode) {
        bridge().startBroadcast(eventId, userId, nickname);
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivity(), resultCode, new Intent());
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        // Records the two arguments (17 is the length of "onBroadcastEvent(") and runs no script,
        // unlike an Android WebView.
        events.add(script.substring(script.indexOf("onBroadcastEvent(") + 17, script.length() - 1));
    }

    /** 等到页面收到含 text 的事件。 */
    void await(String text) {
        await(() -> events.stream().anyMatch(e -> e.contains(text)), text);
    }

    /** 空转主线程 looper（OkHttp 回调经 runOnUiThread 排队于此），至多 10 秒等待 condition。 */
    static void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("超时未等到 " + what);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
