// Stand-in for the product's signalling/SFU server, which is not to be had here: /ws and /sfu WebSockets
// on okhttp's MockWebServer (localhost, a free port), answering exactly what NativeBroadcaster sends.
package com.fenveto.saishi;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.ws.RealWebSocket;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignalServer extends Dispatcher {

    private final MockWebServer server = new MockWebServer();
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<String, WebSocket> broadcasters = new ConcurrentHashMap<>();  // eventId -> /ws
    final Set<String> welcomed = ConcurrentHashMap.newKeySet();
    /** 收到的每条消息为 "路径 JSON"，对端关闭为 "路径 closed"。 */
    final List<String> received = new CopyOnWriteArrayList<>();
    private volatile WebSocket sfu;  // 最近接入的 /sfu

    public SignalServer() throws IOException {
        server.setDispatcher(this);
        server.start();
    }

    public String host() {
        return "localhost:" + server.getPort();
    }

    public void kick(String eventId, String reason) throws JSONException {
        broadcasters.get(eventId).send(new JSONObject().put("type", "kicked").put("reason", reason).toString());
    }

    /** path 上收到的第一条 type 消息，没有则为 null。 */
    JSONObject message(String path, String type) throws JSONException {
        for (String r : received) {
            if (r.startsWith(path + " {")) {
                JSONObject msg = new JSONObject(r.substring(path.length() + 1));
                if (type.equals(msg.optString("type"))) return msg;
            }
        }
        return null;
    }

    /** 模拟断网：直接断开最近接入的 /sfu 的 TCP 连接。 */
    void dropSfu() throws Exception {
        Field streams = RealWebSocket.class.getDeclaredField("streams");
        streams.setAccessible(true);
        ((RealWebSocket.Streams) streams.get(sfu)).getSink().close();
    }

    /** 等到服务器一侧 /ws 与 /sfu 都已关闭。 */
    void awaitBothClosed() {
        EventPage.await(() -> received.contains("/ws closed") && received.contains("/sfu closed"), "服务器关闭两条连接");
    }

    public void close() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        if ("/ws".equals(path) || "/sfu".equals(path)) return new MockResponse().withWebSocketUpgrade(new Peer(path));
        return new MockResponse().setResponseCode(404);
    }

    /** 一条 WebSocket 连接，/sfu 上各自持有 send transport 的状态。 */
    private class Peer extends WebSocketListener {
        private final String path;
        private String transportId;
        private boolean connected;

        Peer(String path) {
            this.path = path;
        }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            if (!"/ws".equals(path)) {
                sfu = socket;
                return;
            }
            String clientId = "client-" + ids.incrementAndGet();
            welcomed.add(clientId);
            socket.send("{\"type\":\"welcome\",\"clientId\":\"" + clientId + "\"}");
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            received.add(path + " " + text);
            try {
                JSONObject reply = answer(socket, new JSONObject(text));
                if (reply != null) socket.send(reply.toString());
            } catch (JSONException e) {
                socket.send(error("消息无法解析：" + e.getMessage()).toString());
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            received.add(path + " closed");
            socket.close(1000, null);
        }

        private JSONObject answer(WebSocket socket, JSONObject msg) throws JSONException {
            String type = msg.optString("type");
            switch (path + " " + type) {
                case "/ws broadcaster-join":
                    broadcasters.put(msg.optString("eventId"), socket);
                    return null;
                case "/sfu join":
                    if (msg.optString("eventId").isEmpty()) return error("eventId 为空");
                    if (!welcomed.contains(msg.optString("clientId"))) return error("clientId 未在 /ws 登记");
                    return reply("joined");
                case "/sfu getRouterRtpCapabilities":
                    JSONArray codecs = new JSONArray()
                            .put(codec("audio", "audio/opus", 48000, 100).put("channels", 2))
                            .put(codec("video", "video/VP8", 90000, 101));
                    return reply("routerRtpCapabilities").put("rtpCapabilities", new JSONObject().put("codecs", codecs));
                case "/sfu createSendTransport":
                    transportId = "transport-" + ids.incrementAndGet();
                    JSONObject candidate = new JSONObject().put("foundation", "udpcandidate").put("priority", 1076302079)
                            .put("ip", server.getHostName()).put("port", server.getPort())
                            .put("protocol", "udp").put("type", "host");
                    JSONObject fingerprint = new JSONObject().put("algorithm", "sha-256").put("value", randomId());
                    return reply("sendTransportCreated").put("id", transportId)
                            .put("iceParameters", new JSONObject().put("usernameFragment", randomId())
                                    .put("password", randomId()).put("iceLite", true))
                            .put("iceCandidates", new JSONArray().put(candidate))
                            .put("dtlsParameters", new JSONObject().put("role", "auto")
                                    .put("fingerprints", new JSONArray().put(fingerprint)));
                case "/sfu connectSendTransport":
                    connected = transportId != null && msg.has("dtlsParameters");
                    return null;
                case "/sfu produce":
                    if (!connected) return error("transport 未连接");
                    return reply("produced").put("id", "producer-" + ids.incrementAndGet());
                default:
                    return error("不支持的请求：" + type);
            }
        }
    }

    private static JSONObject reply(String type) throws JSONException {
        return new JSONObject().put("type", type);
    }

    private static JSONObject error(String msg) {
        try {
            return reply("error").put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject codec(String kind, String mimeType, int clockRate, int payloadType) throws JSONException {
        return new JSONObject().put("kind", kind).put("mimeType", mimeType).put("clockRate", clockRate)
                .put("preferredPayloadType", payloadType);
    }

    private static String randomId() {
        return UUID.randomUUID().toString();
    }
}
