/*
 * Parses a server text frame into its type and payload object and keeps the original text for
 * logging. parse checks the single-key shape once. getPayload can then be called with whichever
 * message class the type calls for, and each call builds a new message.
 */
package app.speech.protocol;

import app.speech.messages.Message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A text frame from the voice server: one JSON object whose only key is the message type and
 * whose value is the message, e.g. {"voice.result": {"transcript": "yes", "action": "positive"}}.
 */
public class ServerEnvelope {
    private final String raw;
    private final String type;
    private final JSONObject payload;

    private ServerEnvelope(String raw, String type, JSONObject payload) {
        this.raw = raw;
        this.type = type;
        this.payload = payload;
    }

    public static ServerEnvelope parse(String text) throws JSONException {
        JSONObject envelope = new JSONObject(text);
        // Zero keys would make keys().next() fail and two would make the type ambiguous, so both
        // are refused.
        if (envelope.length() != 1) {
            throw new JSONException("Expected one message type, got " + envelope.length());
        }
        String type = envelope.keys().next();
        // getJSONObject throws JSONException when the value is not an object, e.g. {"error": "x"}.
        return new ServerEnvelope(text, type, envelope.getJSONObject(type));
    }

    public String getRaw() {
        return raw;
    }

    public String getType() {
        return type;
    }

    /**
     * Fills a new message of the given class from the payload.
     */
    public <T extends Message> T getPayload(Class<T> messageClass) throws JSONException {
        try {
            T message = messageClass.getDeclaredConstructor().newInstance();
            message.fromJson(payload);
            return message;
        } catch (ReflectiveOperationException e) {
            // A message class without an accessible no-argument constructor surfaces here as
            // IllegalArgumentException, not JSONException.
            throw new IllegalArgumentException(e);
        }
    }
}
