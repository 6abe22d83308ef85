// Replacement for mediasoup-client-android (org.mediasoup.droid), which no registry serves: only the members NativeBroadcaster calls.
package org.mediasoup.droid;

import java.security.SecureRandom;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStreamTrack;
import org.webrtc.RtpParameters;

public class SendTransport extends Transport {
    public interface Listener {
        String onProduce(Transport transport, String kind, String rtpParameters, String appData);

        String onProduceData(Transport transport, String dataProducerId, String sctpStreamParameters,
                             String label, String protocol);

        void onConnect(Transport transport, String dtlsParameters);

        void onConnectionStateChange(Transport transport, String connectionState);
    }

    private final SecureRandom random = new SecureRandom();
    private final Device device;
    private final Listener listener;
    private final String remoteDtlsParameters;
    private boolean connected;
    private int nextMid;

    SendTransport(Device device, Listener listener, String remoteDtlsParameters) {
        this.device = device;
        this.listener = listener;
        this.remoteDtlsParameters = remoteDtlsParameters;
    }

    /** 首次 produce 时先以本地 DTLS 参数 connect，再按 caps 的编解码器与 encodings 生成 rtpParameters。 */
    public Producer produce(Producer.Listener producerListener, MediaStreamTrack track,
                            List<RtpParameters.Encoding> encodings, String codecOptions, String codec,
                            String appData) throws MediasoupException {
        try {
            JSONObject codecCap = device.codecOf(track.kind());
            if (codecCap == null) throw new MediasoupException("不能发送 " + track.kind());
            if (!connected) {
                connected = true;
                listener.onConnect(this, localDtlsParameters().toString());
                // This stub reports "connected" at once without any ICE or DTLS exchange, whereas
                // the real library reports state changes as the native transport makes them.
                listener.onConnectionStateChange(this, "connected");
            }
            JSONObject rtpCodec = new JSONObject(codecCap.toString());
            rtpCodec.remove("kind");
            rtpCodec.put("payloadType", rtpCodec.remove("preferredPayloadType"));
            JSONArray rtpEncodings = new JSONArray();
            for (RtpParameters.Encoding e : encodings) {
                // The producerListener, codecOptions and codec arguments are not used by this
                // stub, and each encoding keeps only active, maxBitrate and maxFramerate.
                rtpEncodings.put(new JSONObject().put("ssrc", random.nextInt(Integer.MAX_VALUE)).put("active", e.active)
                        .putOpt("maxBitrate", e.maxBitrateBps).putOpt("maxFramerate", e.maxFramerate));
            }
            JSONObject rtpParameters = new JSONObject().put("mid", String.valueOf(nextMid++))
                    .put("codecs", new JSONArray().put(rtpCodec)).put("encodings", rtpEncodings);
            String id = listener.onProduce(this, track.kind(), rtpParameters.toString(), appData);
            if (id == null || id.isEmpty()) throw new MediasoupException("produce 未得到 producer id");
            return new Producer(id);
        } catch (JSONException e) {
            throw new MediasoupException(e.getMessage());
        }
    }

    /** 远端为 client 时本地做 server，否则做 client；指纹取随机值（无真实证书）。 */
    private JSONObject localDtlsParameters() throws JSONException {
        String remoteRole = new JSONObject(remoteDtlsParameters).optString("role");
        byte[] bytes = new byte[32];
        // The fingerprint is random bytes here, while the real library takes it from the peer
        // connection's certificate.
        random.nextBytes(bytes);
        StringBuilder fingerprint = new StringBuilder();
        for (byte b : bytes) fingerprint.append(fingerprint.length() > 0 ? ":" : "").append(String.format("%02X", b));
        return new JSONObject().put("role", "client".equals(remoteRole) ? "server" : "client")
                .put("fingerprints", new JSONArray().put(new JSONObject().put("algorithm", "sha-256")
                        .put("value", fingerprint)));
    }
}
