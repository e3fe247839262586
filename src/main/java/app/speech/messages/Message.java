/*
 * Contract for messages that write themselves to a JSONObject and fill their fields back from one.
 */
package app.speech.messages;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Message {
    public abstract JSONObject toJson() throws JSONException;

    public abstract void fromJson(JSONObject jsonObject) throws JSONException;
}
