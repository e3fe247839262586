/*
 * Carries a server error text under the JSON key "error"; fromJson throws JSONException when that
 * key is absent.
 */
package app.speech.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorMessage extends Message {
    public String getError() {
        return message;
    }

    String message;
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("error", message);
        return object;
    }

    @Override
    public void fromJson(JSONObject jsonObject) throws JSONException {
        message = jsonObject.getString("error");
    }
}
