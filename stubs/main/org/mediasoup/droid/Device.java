// Replacement for mediasoup-client-android (org.mediasoup.droid), which no registry serves: only the members NativeBroadcaster calls.
package org.mediasoup.droid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 载入路由器的 rtpCapabilities，据此回答能力查询并创建 send transport。 */
public class Device {
    private JSONObject caps;

    public void load(String routerRtpCapabilities, PeerConnection.Options options) throws MediasoupException {
        try {
            caps = new JSONObject(routerRtpCapabilities);
        } catch (JSONException e) {
            throw new MediasoupException("rtpCapabilities 无效：" + e.getMessage());
        }
    }

    public String getRtpCapabilities() {
        return caps.toString();
    }

    public boolean canProduce(String kind) {
        return codecOf(kind) != null;
    }

    /** caps 中第一个该 kind 的编解码器，没有则为 null。 */
    JSONObject codecOf(String kind) {
        JSONArray codecs = caps.optJSONArray("codecs");
        for (int i = 0; codecs != null && i < codecs.length(); i++) {
            JSONObject codec = codecs.optJSONObject(i);
            if (codec != null && kind.equals(codec.optString("kind"))) return codec;
        }
        return null;
    }

    public SendTransport createSendTransport(SendTransport.Listener listener, String id, String iceParameters,
                                             String iceCandidates, String dtlsParameters) {
        // Here id, iceParameters and iceCandidates are ignored; the real library uses them to
        // build the transport and its ICE connection.
        return new SendTransport(this, listener, dtlsParameters);
    }

    public void dispose() {
        caps = null;
    }
}
