/*
 * Holds the session parameters that WebSocketClientImpl sends under the name "request" before any
 * audio, mapping seven fields to snake_case JSON keys.
 */
package app.speech.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class StartMessage extends Message {
    public StartMessage(Integer partnerId, Integer siteId, String adId,
                        Double responseDelay, String deviceInfo, String advertisingId, Boolean vad) {
        this.partnerId = partnerId;
        this.siteId = siteId;
        this.adId = adId;
        this.responseDelay = responseDelay;
        this.deviceInfo = deviceInfo;
        this.advertisingId = advertisingId;
        this.vad = vad;
    }

    Integer partnerId;
    Integer siteId;
    String adId;
    Double responseDelay;
    String deviceInfo;
    String advertisingId;
    Boolean vad;

    /**
     * org.json's put removes a key when given null, so null fields are left out of the object.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("partner_id", partnerId);
        object.put("site_id", siteId);
        object.put("ad_id", adId);
        object.put("response_delay", responseDelay);
        object.put("device_info", deviceInfo);
        object.put("advertising_id", advertisingId);
        object.put("vad", vad);
        return object;
    }

    /**
     * All seven keys are required. getInt, getDouble and getBoolean also throw JSONException when
     * a value can't be coerced, and fields read before the failing key keep their new values.
     */
    @Override
    public void fromJson(JSONObject jsonObject) throws JSONException {
        partnerId = jsonObject.getInt("partner_id");
        siteId = jsonObject.getInt("site_id");
        adId = jsonObject.getString("ad_id");
        responseDelay = jsonObject.getDouble("response_delay");
        deviceInfo = jsonObject.getString("device_info");
        advertisingId = jsonObject.getString("advertising_id");
        vad = jsonObject.getBoolean("vad");
    }
}
