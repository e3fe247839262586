/*
 * Holds a recognized transcript and an action string under the JSON keys "transcript" and
 * "action". fromJson needs both keys; if only "action" is missing, transcript is already set when
 * the JSONException is thrown.
 */
package app.speech.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultMessage extends Message {
    String action;
    String transcript;

    public String getAction() {
        return action;
    }

    public String getTranscript() {
        return transcript;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("transcript", transcript);
        object.put("action", action);
        return object;
    }

    @Override
    public void fromJson(JSONObject jsonObject) throws JSONException {
        transcript = jsonObject.getString("transcript");
        action = jsonObject.getString("action");
    }
}
