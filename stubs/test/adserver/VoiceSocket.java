// Stands in for the voice recognition server (an ad service, not rebuilt): the server side of one
// voice WebSocket, answering from the audio it gets rather than from speech recognition.
package adserver;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Frames, as the SDK's MessageEncoder writes them and its ServerEnvelope reads them:
 * text frames hold one JSON object whose only key is the message type, e.g.
 * {"request": {"partner_id": 1, "site_id": 869, ...}} from the client and
 * {"voice.result": {"transcript": "yes", "action": "positive"}} from the server. Binary frames
 * are [kind][codec][bytes]: kind 1 audio, 2 end of audio; codec 0 the bytes as recorded,
 * 1 a zlib stream flushed at the end of each frame. The audio is a WAV header and then 16 kHz
 * mono 16-bit little-endian PCM.
 *
 * Once a second of samples has come it sends audio.stop; after the end-of-audio frame it sends
 * voice.transcript and voice.result: action "silence" (empty transcript) when every sample is
 * near zero, else action "positive" with transcript "yes".
 */
public class VoiceSocket extends WebSocketListener {
    private static final int FRAME_AUDIO = 1;
    private static final int FRAME_END = 2;
    private static final int CODEC_DEFLATE = 1;
    /** One second of 16 kHz mono 16-bit PCM. */
    private static final int SECOND_BYTES = 16000 * 2;
    /** Largest sample magnitude still taken as silence (about -50 dBFS). */
    private static final int SILENCE_PEAK = 100;

    private final List<String> received;
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    private Inflater inflater;
    private boolean requested;
    /** Where the samples start in audio; -1 while the WAV header has not fully come. */
    private int dataStart = -1;
    private boolean stopSent;

    /**
     * @param received gets one entry per frame received: a text frame as it came, an audio frame
     *     as "audio N" (N bytes after decoding), the end frame as "end", the client's close as
     *     "close". Callbacks run on OkHttp's threads, so pass a thread-safe list.
     */
    public VoiceSocket(List<String> received) {
        this.received = received;
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        received.add(text);
        try {
            new JSONObject(text).getJSONObject("request");
            requested = true;
        } catch (JSONException e) {
            sendError(webSocket, "Expected a request message: " + e.getMessage());
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        byte[] frame = bytes.toByteArray();
        if (!requested) {
            sendError(webSocket, "Audio before the request message");
            return;
        }
        if (frame[0] == FRAME_END) {
            received.add("end");
            answer(webSocket);
            return;
        }
        if (frame[0] != FRAME_AUDIO) {
            sendError(webSocket, "Unknown frame kind " + frame[0]);
            return;
        }
        int before = audio.size();
        try {
            decode(frame, frame[1] == CODEC_DEFLATE);
        } catch (DataFormatException e) {
            sendError(webSocket, "Bad compressed audio: " + e.getMessage());
            return;
        }
        received.add("audio " + (audio.size() - before));

        if (dataStart < 0) {
            dataStart = dataOffset(audio.toByteArray());
        }
        if (!stopSent && dataStart >= 0 && audio.size() - dataStart >= SECOND_BYTES) {
            stopSent = true;
            send(webSocket, "audio.stop");
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        received.add("close");
        webSocket.close(1000, null);
    }

    private void decode(byte[] frame, boolean deflated) throws DataFormatException {
        if (!deflated) {
            audio.write(frame, 2, frame.length - 2);
            return;
        }
        if (inflater == null) {
            inflater = new Inflater();
        }
        inflater.setInput(frame, 2, frame.length - 2);
        byte[] chunk = new byte[4096];
        int count;
        while ((count = inflater.inflate(chunk)) > 0) {
            audio.write(chunk, 0, count);
        }
    }

    /**
     * The offset of the samples: after the data chunk header of a WAV stream, 0 for bare PCM,
     * -1 while the header is incomplete.
     */
    private static int dataOffset(byte[] bytes) {
        if (bytes.length < 12) {
            return -1;
        }
        if (!tag(bytes, 0, "RIFF") || !tag(bytes, 8, "WAVE")) {
            return 0;
        }
        int pos = 12;
        while (pos + 8 <= bytes.length) {
            if (tag(bytes, pos, "data")) {
                return pos + 8;
            }
            long size = (bytes[pos + 4] & 0xffL) | (bytes[pos + 5] & 0xffL) << 8
                    | (bytes[pos + 6] & 0xffL) << 16 | (bytes[pos + 7] & 0xffL) << 24;
            // Chunks are padded to an even size.
            pos += 8 + (int) (size + (size & 1));
        }
        return -1;
    }

    private static boolean tag(byte[] bytes, int pos, String tag) {
        for (int i = 0; i < 4; i++) {
            if (bytes[pos + i] != tag.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private void answer(WebSocket webSocket) {
        byte[] bytes = audio.toByteArray();
        int start = dataStart < 0 ? bytes.length : dataStart;
        int peak = 0;
        for (int i = start; i + 1 < bytes.length; i += 2) {
            int sample = (short) ((bytes[i] & 0xff) | (bytes[i + 1] << 8));
            peak = Math.max(peak, Math.abs(sample));
        }
        boolean silent = peak <= SILENCE_PEAK;
        String transcript = silent ? "" : "yes";
        send(webSocket, "voice.transcript", "transcript", transcript);
        send(webSocket, "voice.result", "transcript", transcript, "action", silent ? "silence" : "positive");
    }

    private static void sendError(WebSocket webSocket, String error) {
        send(webSocket, "error", "error", error);
    }

    /**
     * Sends {type: {name: value, ...}} from the given name, value pairs.
     */
    private static void send(WebSocket webSocket, String type, String... fields) {
        try {
            JSONObject payload = new JSONObject();
            for (int i = 0; i < fields.length; i += 2) {
                payload.put(fields[i], fields[i + 1]);
            }
            webSocket.send(new JSONObject().put(type, payload).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
