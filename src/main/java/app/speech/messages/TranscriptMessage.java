/*
 * Holds one transcript string under the JSON key "transcript", which the WebSocket client passes
 * to its listener's onTranscript; fromJson throws JSONException when the key is missing.
 */
package app.speech.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class TranscriptMessage extends Message {
    String transcript;

    public String getTranscript() {
        return transcript;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("transcript", transcript);
        return object;
    }

    @Override
    public void fromJson(JSONObject jsonObject) throws JSONException {
        transcript = jsonObject.getString("transcript");
    }
}
