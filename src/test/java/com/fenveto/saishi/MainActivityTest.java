/*
 * Runs MainActivity under Robolectric against a local SignalServer, with EventPage acting as the
 * page and answering the screen-capture consent dialog. Each test gets its own server, started
 * before the test and shut down after it. broadcast() is the shared path to a live stream. The
 * tests then check what the server received on /ws and /sfu and which events reached the page,
 * covering start, restart, stop, kick, a dropped connection and refused or failing starts.
 */
package com.fenveto.saishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.net.ServerSocket;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The EventPage shadow replaces WebView, so bridge lookups and evaluateJavascript calls from the
 * app go through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EventPage.class)
public class MainActivityTest {

    private SignalServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server gets a fresh free port, and EventPage.open writes that host into the
        // app's settings before launch.
        server = new SignalServer();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /**
     * Grants consent with RESULT_OK and blocks until the page has seen "producing", so callers
     * start from a live broadcast.
     */
    private EventPage broadcast() {
        EventPage page = EventPage.open(server.host());
        page.startBroadcast("42", 7, "Alice", Activity.RESULT_OK);
        page.await("producing");
        return page;
    }

    @Test
    public void launcherOpensTheHostPageWithTheBridge() {
        EventPage page = EventPage.open(server.host());
        // The host is "localhost:<port>", so the scheme chosen is http.
        assertEquals("http://" + server.host() + "/", page.getLastLoadedUrl());
        assertNotNull(page.bridge());
        assertEquals("Fenveto Saishi", page.activity.getTitle().toString());
    }

    @Test
    public void broadcastJoinsBothSocketsAndProducesTheScreen() throws Exception {
        EventPage page = broadcast();

        JSONObject join = server.message("/ws", "broadcaster-join");
        assertEquals("42", join.getString("eventId"));
        assertEquals(7, join.getInt("userId"));
        assertEquals("Alice", join.getString("nickname"));
        JSONObject sfuJoin = server.message("/sfu", "join");
        assertEquals("broadcaster", sfuJoin.getString("role"));
        // The clientId sent on /sfu must be one the server issued in a /ws welcome, which ties the
        // two sockets together.
        assertTrue(server.welcomed.contains(sfuJoin.getString("clientId")));
        assertTrue(server.message("/sfu", "connectSendTransport").getJSONObject("dtlsParameters").has("fingerprints"));
        JSONObject produce = server.message("/sfu", "produce");
        assertEquals("video", produce.getString("kind"));
        JSONObject encoding = produce.getJSONObject("rtpParameters").getJSONArray("encodings").getJSONObject(0);
        assertEquals(6000000, encoding.getInt("maxBitrate"));
        float refreshRate = page.activity.getWindowManager().getDefaultDisplay().getRefreshRate();
        // The frame cap is the display refresh rate rounded, so a 60.0 Hz display must give
        // maxFramerate 60.
        assertEquals(Math.round(refreshRate), encoding.getInt("maxFramerate"));
        // Events arrive in this order, and a null message reaches the page as "".
        assertEquals(List.of("\"connected\", \"\"", "\"producing\", \"\""), page.events);

        // Approving a second start while live makes onActivityResult stop the old broadcaster, so
        // the server sees both old sockets close.
        page.startBroadcast("42", 7, "Alice", Activity.RESULT_OK);
        server.awaitBothClosed();
    }

    @Test
    public void stopClosesBothSocketsAndTellsThePage() {
        EventPage page = broadcast();
        page.bridge().stopBroadcast();
        assertTrue(page.events.contains("\"closed\", \"\""));
        server.awaitBothClosed();
    }

    @Test
    public void kickedReachesThePageAndStops() throws Exception {
        EventPage page = broadcast();
        // The kick travels over the /ws socket registered for event "42", and its reason reaches
        // the page as an error before "closed".
        server.kick("42", "违规直播");
        page.await("closed");
        assertTrue(page.events.contains("\"error\", \"违规直播\""));

        // A second broadcast in the same test. Cutting the /sfu TCP connection must surface as an
        // error prefixed "推流连接失败：" and then "closed".
        EventPage dropped = broadcast();
        server.dropSfu();
        dropped.await("closed");
        assertTrue(dropped.events.stream().anyMatch(e -> e.contains("推流连接失败：")));
    }

    @Test
    public void errorsReachThePage() throws Exception {
        EventPage refused = EventPage.open(server.host());
        refused.startBroadcast("42", 7, "Alice", Activity.RESULT_CANCELED);
        // With no broadcaster, stopBroadcast does nothing, so the refusal stays the only event.
        refused.bridge().stopBroadcast();
        assertEquals(List.of("\"error\", \"未获得录屏授权，无法直播\""), refused.events);

        EventPage noEvent = EventPage.open(server.host());
        // An empty eventId is rejected by the server's /sfu join, and the page sees that reply
        // prefixed "推流错误：".
        noEvent.startBroadcast("", 7, "Alice", Activity.RESULT_OK);
        noEvent.await("推流错误：eventId 为空");

        int port;
        // Binding port 0 yields a free port, which is released at once, so nothing listens there
        // and the signalling connection fails.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        EventPage unreachable = EventPage.open("localhost:" + port);
        unreachable.startBroadcast("42", 7, "Alice", Activity.RESULT_OK);
        unreachable.await("信令连接失败：");
        unreachable.await("closed");
    }
}
