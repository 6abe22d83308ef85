/*
 * Streams the device screen as a single video producer to a mediasoup SFU over two WebSocket
 * signalling channels. start initializes WebRTC and opens /ws; the welcome reply there triggers
 * broadcaster-join and the /sfu connection. SFU replies then drive a fixed chain: joined, router
 * capabilities (load the Device), send transport created, and finally screen capture plus produce
 * on a separate thread. produceLatch and producedId are shared between that produce thread, which
 * blocks in onProduce, and the /sfu callback that handles "produced". stop releases every native
 * object, closes both sockets and reports onClosed; several error paths call it, so it tolerates
 * repeated calls.
 */
package com.fenveto.saishi;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mediasoup.droid.MediasoupException;
import org.mediasoup.droid.Producer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * 原生屏幕推流：本组件同时承担「推流端」两条 WS 连接与全部 WebRTC 逻辑。
 * 所有通道（/ws 与 /sfu）都在安卓侧连接。
 * 推流端使用 Android 原生 mediasoup-client-android 的 Device。
 */
public class NativeBroadcaster {

    private static final String TAG = "NativeBroadcaster";

    /**
     * Callbacks run on whichever thread raised the event, such as OkHttp's WebSocket threads, the
     * produce thread or the MediaProjection callback, so implementations cannot assume the main
     * thread.
     */
    public interface Listener {
        void onConnected();    // send transport 已连接
        /**
         * Fires once for every "produced" message received from the SFU.
         */
        void onProducing();    // 视频 produce 已反馈，推流已开始
        void onError(String msg);
        /**
         * Called at the end of every stop call, including repeated ones.
         */
        void onClosed();
    }

    private final Context context;
    private final String host;
    private final String wsUrl;
    private final String sfuUrl;
    private Listener listener;

    // 系统录屏授权返回的结果数据
    private Intent projectionResultData;

    /**
     * Set by start and cleared first thing in stop; the socket close and failure handlers check it
     * so that closes caused by stop itself do not call stop again.
     */
    private boolean started = false;

    // 运行时的业务上下文
    private String eventId;
    private int userId;
    private String nickname;
    /**
     * Taken from the /ws welcome message and sent in the /sfu join, which is opened only after
     * welcome, so it is set before use; a welcome without clientId yields "".
     */
    private String clientId;

    // WebRTC 三件套
    private EglBase eglBase;
    private PeerConnectionFactory factory;
    private org.mediasoup.droid.Device device;   // Android 原生 mediasoup-client-android 的 Device
    private org.mediasoup.droid.SendTransport sendTransport;
    private WebSocket wsClient;  // /ws
    private WebSocket sfuClient;   // /sfu

    private ScreenCapturerAndroid screenCapturer;
    private VideoSource videoSource;
    private VideoTrack videoTrack;
    private SurfaceTextureHelper surfaceTextureHelper;
    private Producer videoProducer;
    private Producer audioProducer;

    private OkHttpClient okHttpClient;

    /**
     * Recreated on each onProduce call on the produce thread and counted down by the /sfu message
     * thread when "produced" arrives.
     */
    private CountDownLatch produceLatch;
    private String producedId;
    private String producedKind;

    public NativeBroadcaster(Context context, String host, Listener listener) {
        this.context = context;
        this.host = host;
        String scheme = (host.startsWith("localhost") || host.startsWith("127.")) ? "ws" : "wss";
        this.wsUrl = scheme + "://" + host + "/ws";
        this.sfuUrl = scheme + "://" + host + "/sfu";
        this.listener = listener;
    }

    /**
     * A second call while started does nothing. initWebRtc must run before connectSignal because
     * the factory it builds is later handed to the mediasoup Device. Any exception from either
     * step is passed to onError with its message.
     */
    public void start(Intent projectionResultData, String eventId, int userId, String nickName) {
        if (started) return;
        this.projectionResultData = projectionResultData;
        this.eventId = eventId;
        this.userId = userId;
        this.nickname = nickName;
        this.started = true;
        try {
            initWebRtc();
            connectSignal();
        } catch (Throwable t) {
            Log.e(TAG, "启动失败", t);
            notifyError("直播启动失败：" + t.getMessage());
        }
    }

    // ========== WebRTC 初始化 ==========

    /** 初始化 mediasoup 库与 WebRTC Factory。 */
    private void initWebRtc() throws MediasoupException {
        // 1. 初始化 mediasoup 静态库（JNI）
        org.mediasoup.droid.MediasoupClient.initialize(context);
        // 日志等级开放到 WARN，遇到异常能看到native SDK内部错误
        org.mediasoup.droid.Logger.setLogLevel(org.mediasoup.droid.Logger.LogLevel.LOG_WARN);

        // 2. 初始化 PeerConnectionFactory
        PeerConnectionFactory.InitializationOptions initOptions = PeerConnectionFactory.InitializationOptions.builder(context)
                .createInitializationOptions();
        // Global WebRTC initialization must precede building the factory below.
        PeerConnectionFactory.initialize(initOptions);

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

        // 3. 构造 EGL 上下文与编解码器工厂
        eglBase = EglBase.create();
        // Hardware encoders share the EGL context; the flags enable the Intel VP8 encoder and
        // leave H.264 High profile off.
        DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(
                eglBase.getEglBaseContext(), true, false);
        DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());

        // The same factory is given to the mediasoup Device and used to create the screen video
        // source and track.
        factory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();
    }

    // ========== 信令连接 ==========

    private void connectSignal() {
        // One client backs both sockets; connectSfu reuses this field.
        okHttpClient = new OkHttpClient.Builder().build();

        Request wsReq = new Request.Builder().url(wsUrl).build();
        wsClient = okHttpClient.newWebSocket(wsReq, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                Log.i(TAG, "/ws 已连接，等待 welcome");
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                Log.i(TAG, "/ws 收到: " + text);
                try {
                    JSONObject msg = new JSONObject(text);
                    String type = msg.optString("type");
                    // welcome is the trigger for everything else: it stores clientId, announces
                    // the broadcaster, then opens /sfu.
                    if ("welcome".equals(type)) {
                        clientId = msg.optString("clientId");
                        // 发送 broadcaster-join
                        JSONObject join = new JSONObject();
                        join.put("type", "broadcaster-join");
                        join.put("eventId", eventId);
                        join.put("userId", userId);
                        join.put("nickname", nickname);
                        wsClient.send(join.toString());
                        // 接入 SFU
                        connectSfu();
                    } else if ("kicked".equals(type)) {
                        // Falls back to a default text when the server gives no reason.
                        String reason = msg.optString("reason", "你已被踢出直播");
                        Log.i(TAG, "被踢出: " + reason);
                        notifyError(reason);
                        stop();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "/ws 消息解析失败", e);
                }
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                Log.i(TAG, "/ws 关闭: " + code + " " + reason);
                // After stop has cleared started, the close it triggers lands here and is ignored.
                if (started) {
                    notifyError("信令连接断开，直播已停止");
                    stop();
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Log.e(TAG, "/ws 错误", t);
                // The error is reported even when already stopped; stop runs only if still
                // started.
                notifyError("信令连接失败：" + (t != null ? t.getMessage() : "未知错误"));
                if (started) stop();
            }
        });
    }

    private void connectSfu() {
        Request sfuReq = new Request.Builder().url(sfuUrl).build();
        sfuClient = okHttpClient.newWebSocket(sfuReq, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                Log.i(TAG, "/sfu 已连接");
                // Joins the event room as broadcaster, tying this SFU session to the /ws clientId.
                JSONObject join = new JSONObject();
                try {
                    join.put("type", "join");
                    join.put("eventId", eventId);
                    join.put("role", "broadcaster");
                    join.put("clientId", clientId);
                    sfuClient.send(join.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "join 构造失败", e);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                Log.i(TAG, "/sfu 收到: " + text);
                try {
                    JSONObject msg = new JSONObject(text);
                    handleSfuMessage(msg);
                } catch (Exception e) {
                    Log.e(TAG, "SFU 消息处理失败", e);
                }
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                Log.i(TAG, "/sfu 关闭: " + code + " " + reason);
                // Same started guard as the /ws handler, so closes initiated by stop do not loop.
                if (started) {
                    notifyError("推流连接断开");
                    stop();
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Log.e(TAG, "/sfu 错误", t);
                notifyError("推流连接失败：" + (t != null ? t.getMessage() : "未知错误"));
                if (started) stop();
            }
        });
    }

    // ========== SFU 信令处理 ==========

    /** 按「进房 → 协商能力 → 建 transport → produce」的顺序处理 SFU 消息。 */
    private void handleSfuMessage(JSONObject msg) throws Exception {
        // Each reply triggers the next request: joined asks for capabilities, capabilities load
        // the Device and request a send transport, transport creation starts producing.
        String type = msg.optString("type");
        Log.i(TAG, "SFU type=" + type);

        if ("joined".equals(type)) {
            JSONObject getCaps = new JSONObject();
            getCaps.put("type", "getRouterRtpCapabilities");
            sfuClient.send(getCaps.toString());

        } else if ("routerRtpCapabilities".equals(type)) {
            JSONObject caps = msg.optJSONObject("rtpCapabilities");
            if (caps == null) {
                notifyError("推流能力数据缺失");
                return;
            }
            String capsJson = caps.toString();
            // Logs at most the first 200 characters of the capabilities JSON.
            Log.i(TAG, "caps 前200字符=" + (capsJson.length() > 200 ? capsJson.substring(0, 200) : capsJson));

            // Loading with our factory makes the Device's internal peer connection use the encoder
            // set up in initWebRtc.
            device = new org.mediasoup.droid.Device();
            org.mediasoup.droid.PeerConnection.Options peerOptions = new org.mediasoup.droid.PeerConnection.Options();
            peerOptions.setFactory(factory);
            device.load(capsJson, peerOptions);

            // load 之后打印 native SDK 协商出来的能力，便于诊断
            try {
                String nativeCaps = device.getRtpCapabilities();
                Log.i(TAG, "native rtpCapabilities=" + nativeCaps);
                boolean canProduceVideo = device.canProduce("video");
                Log.i(TAG, "canProduce video=" + canProduceVideo);
            } catch (Throwable t) {
                Log.e(TAG, "打印能力失败", t);
            }

            // 只建 send transport，不建 recv transport
            JSONObject createSend = new JSONObject();
            createSend.put("type", "createSendTransport");
            sfuClient.send(createSend.toString());

        } else if ("sendTransportCreated".equals(type)) {
            String sendTransportId = msg.optString("id");
            JSONObject sendIce = msg.optJSONObject("iceParameters");
            JSONArray sendIceCandidates = msg.optJSONArray("iceCandidates");
            JSONObject sendDtls = msg.optJSONObject("dtlsParameters");
            // The transport id is not checked; optString returns "" when it is absent.
            if (sendIce == null || sendIceCandidates == null || sendDtls == null) {
                notifyError("推流传输参数缺失");
                return;
            }

            sendTransport = device.createSendTransport(
                    new org.mediasoup.droid.SendTransport.Listener() {
                        @Override
                        public String onProduce(org.mediasoup.droid.Transport transport,
                                                String kind,
                                                String rtpParameters,
                                                String appData) {
                            // 向信令服务器申请 producer，阻塞等待 producerId
                            produceLatch = new CountDownLatch(1);
                            producedId = null;
                            producedKind = kind;
                            try {
                                JSONObject req = new JSONObject();
                                req.put("type", "produce");
                                req.put("kind", kind);
                                req.put("rtpParameters", new JSONObject(rtpParameters));
                                sfuClient.send(req.toString());
                            } catch (JSONException e) {
                                Log.e(TAG, "produce 请求构造失败", e);
                                return "";
                            }
                            try {
                                // 最多等待 10 秒
                                if (produceLatch.await(10, TimeUnit.SECONDS)) {
                                    return producedId != null ? producedId : "";
                                }
                            } catch (InterruptedException e) {
                                Log.e(TAG, "produce 等待被中断", e);
                            }
                            return "";
                        }

                        @Override
                        public String onProduceData(org.mediasoup.droid.Transport transport,
                                                    String dataProducerId,
                                                    String sctpStreamParameters,
                                                    String label,
                                                    String protocol) {
                            // 未使用 DataChannel
                            return "";
                        }

                        @Override
                        public void onConnect(org.mediasoup.droid.Transport transport, String dtlsParameters) {
                            // WebRTC 收到本地 DTLS 参数后回调，立刻发到 SFU 完成 connect
                            try {
                                JSONObject req = new JSONObject();
                                req.put("type", "connectSendTransport");
                                req.put("dtlsParameters", new JSONObject(dtlsParameters));
                                sfuClient.send(req.toString());
                            } catch (JSONException e) {
                                Log.e(TAG, "connect 请求构造失败", e);
                            }
                        }

                        @Override
                        public void onConnectionStateChange(org.mediasoup.droid.Transport transport,
                                                            String connectionState) {
                            Log.i(TAG, "send transport 连接状态: " + connectionState);
                            // Only the "connected" state reaches the listener; other states are
                            // just logged.
                            if ("connected".equals(connectionState)) {
                                notifyConnected();
                            }
                        }
                    },
                    sendTransportId,
                    sendIce.toString(),
                    sendIceCandidates.toString(),
                    sendDtls.toString());

            Log.i(TAG, "send transport 已创建，开始 produce");
            // SDK produce 方法会阻塞等待 onProduce 回调完成，必须放在非主线程执行
            new Thread(() -> startProduce(), "produce-thread").start();

        } else if ("produced".equals(type)) {
            // The id is written before countDown, so the waiting onProduce sees it. onProducing
            // fires even if no latch exists.
            producedId = msg.optString("id");
            if (produceLatch != null) produceLatch.countDown();
            Log.i(TAG, "producer 创建成功: " + producedId);
            notifyProducing();

        } else if ("error".equals(type)) {
            // SFU errors are reported but do not stop the broadcast.
            String errMsg = msg.optString("msg");
            notifyError("推流错误：" + errMsg);
        }
    }

    // ========== 开始屏幕采集并发布 ==========

    /** 使用系统录屏授权创建 ScreenCapturerAndroid，把屏幕视频轨道 produce 出去。 */
    private void startProduce() {
        // factory is null after stop, so a produce thread that starts late reports an error
        // instead of using released objects.
        if (projectionResultData == null || factory == null) {
            notifyError("屏幕采集或编码器未就绪");
            return;
        }
        try {
            // 1. 创建屏幕采集源
            screenCapturer = new ScreenCapturerAndroid(projectionResultData, new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    Log.i(TAG, "屏幕采集被用户停止");
                    stop();
                }
            });

            // false is the isScreencast flag of createVideoSource.
            videoSource = factory.createVideoSource(false);
            // Frames are produced on the same EGL context the encoder factory uses.
            surfaceTextureHelper = SurfaceTextureHelper.create("screen-capture", eglBase.getEglBaseContext());
            screenCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());

            // 诊断：打印物理屏幕的真实尺寸
            android.view.Display display = ((android.app.Activity) context)
                    .getWindowManager().getDefaultDisplay();
            android.graphics.Point realSize = new android.graphics.Point();
            display.getRealSize(realSize);
            int rotation = display.getRotation();
            // Used when reading the refresh rate throws.
            float refreshRate = 60f; // 默认兜底
            try {
                refreshRate = display.getRefreshRate();
            } catch (Throwable ignore) {
            }
            Log.i(TAG, "诊断: 屏幕实际尺寸=" + realSize.x + "x" + realSize.y
                    + " rotation=" + rotation
                    + " 刷新率=" + refreshRate + "Hz"
                    + " orientation=" + context.getResources().getConfiguration().orientation);

            // 按屏幕刷新率采集：低于 30 时取 60，最高 120；网络层 maxFramerate 与之对齐
            int realFps = Math.round(refreshRate);
            if (realFps < 30) realFps = 60;
            if (realFps > 120) realFps = 120;
            Log.i(TAG, "诊断: 采集分辨率设为 1920x1080 fps=" + realFps + "（自动检测刷新率）");
            // Capture size is fixed at 1920x1080 whatever the real screen size logged above.
            screenCapturer.startCapture(1920, 1080, realFps);

            videoTrack = factory.createVideoTrack("screen-video", videoSource);
            videoTrack.setEnabled(true);

            // 2. 造 encoding 参数：码率上限与帧率上限
            List<RtpParameters.Encoding> encodings = new ArrayList<>();
            // One encoding with no rid, active, and no resolution scaling.
            RtpParameters.Encoding enc = new RtpParameters.Encoding(null, true, null);
            // Caps the sender at 6 Mbit/s and at the capture frame rate, so both sides agree on
            // fps.
            enc.maxBitrateBps = 6_000_000;
            enc.maxFramerate = realFps;
            encodings.add(enc);

            // 3. produce 视频，appData 标明来源为屏幕
            videoProducer = sendTransport.produce(
                    new Producer.Listener() {
                        @Override
                        public void onTransportClose(Producer producer) {
                            Log.i(TAG, "video producer transport 关闭");
                        }
                    },
                    videoTrack,
                    encodings,
                    null,
                    null,
                    "{\"source\":\"screen\"}");
            Log.i(TAG, "视频 produce 已发起");
        } catch (Throwable t) {
            Log.e(TAG, "startProduce 失败", t);
            notifyError("屏幕推流失败：" + t.getMessage());
        }
    }

    // ========== 事件通知 ==========

    private void notifyConnected() {
        if (listener != null) listener.onConnected();
    }

    private void notifyProducing() {
        if (listener != null) listener.onProducing();
    }

    /**
     * Every notify helper skips silently when no listener is set.
     */
    private void notifyError(String msg) {
        if (listener != null) listener.onError(msg);
    }

    // ========== 停止与资源释放 ==========

    public void stop() {
        // Cleared first so the socket close callbacks triggered below do not call stop again.
        started = false;
        // Releases users of a resource before the resource itself: producers, track, capturer,
        // source, helper, transport, device, factory, then the EGL context. One exception skips
        // the remaining releases here, but the sockets below are still closed.
        try {
            if (videoProducer != null) {
                videoProducer.close();
                videoProducer = null;
            }
            if (audioProducer != null) {
                audioProducer.close();
                audioProducer = null;
            }
            if (videoTrack != null) {
                videoTrack.dispose();
                videoTrack = null;
            }
            if (screenCapturer != null) {
                try {
                    // Any exception from stopCapture is swallowed so dispose still runs.
                    screenCapturer.stopCapture();
                } catch (Throwable ignore) {
                }
                screenCapturer.dispose();
                screenCapturer = null;
            }
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }
            if (sendTransport != null) {
                sendTransport.dispose();
                sendTransport = null;
            }
            if (device != null) {
                device.dispose();
                device = null;
            }
            if (factory != null) {
                factory.dispose();
                factory = null;
            }
            if (eglBase != null) {
                eglBase.release();
                eglBase = null;
            }
        } catch (Throwable t) {
            Log.e(TAG, "stop 异常", t);
        }

        try {
            // Closes with the normal-closure code 1000; each close is guarded separately so one
            // failure does not keep the other socket open.
            if (wsClient != null) wsClient.close(1000, "stop");
        } catch (Throwable ignore) {
        }
        try {
            if (sfuClient != null) sfuClient.close(1000, "stop");
        } catch (Throwable ignore) {
        }
        // Nulled fields make a repeated stop skip every release and only call onClosed again.
        wsClient = null;
        sfuClient = null;
        if (listener != null) listener.onClosed();
    }

    /** 返回当前保存的录屏授权数据。 */
    @SuppressWarnings("unused")
    private Intent getProjectionResultData() {
        // Null until start has stored the projection intent.
        return projectionResultData;
    }
}
