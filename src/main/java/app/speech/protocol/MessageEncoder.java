/*
 * Turns outgoing messages and recorded audio into frames for the voice server. Text messages are
 * wrapped in a single-key JSON object. Each audio chunk passes through a per-connection Encoder,
 * which either returns it untouched or feeds it to one shared Deflater, and the result is prefixed
 * with a kind byte and the encoder's codec byte. The Encoder keeps compression state across calls,
 * so chunks must be encoded in send order, and encodeEnd resets that state for the next stream.
 */
package app.speech.protocol;

import app.speech.messages.Message;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * Frames sent to the voice server. A message goes in a text frame as one JSON object whose only
 * key is the message type, e.g. {"request": {...}}. Audio goes in binary frames: a frame kind byte
 * (1 audio, 2 end of audio), a codec byte (0 the bytes as recorded, 1 one zlib stream for the
 * connection, flushed at the end of each frame), then the audio bytes; the end frame has none.
 */
public class MessageEncoder {
    private static final byte FRAME_AUDIO = 1;
    private static final byte FRAME_END = 2;
    private static final byte CODEC_RAW = 0;
    private static final byte CODEC_DEFLATE = 1;

    public static TextFrame encode(String type, Message message) throws JSONException {
        // The type string becomes the only key, which is how the receiver learns the message type.
        return new TextFrame(new JSONObject().put(type, message.toJson()).toString());
    }

    public static BinaryFrame encode(byte[] audio, Encoder encoder) {
        // The codec byte comes from the same encoder that produced the payload, so it always
        // matches how the payload was encoded.
        return new BinaryFrame(FRAME_AUDIO, encoder.getCodec(), encoder.encode(audio));
    }

    /**
     * Ends the audio of the connection; a compressing encoder starts a new zlib stream afterwards.
     */
    public static BinaryFrame encodeEnd(Encoder encoder) {
        // Resets before the end frame is built, so the next encode call starts a fresh zlib stream
        // with its own header.
        encoder.finish();
        return new BinaryFrame(FRAME_END, encoder.getCodec(), new byte[0]);
    }

    public static class TextFrame {
        private final String text;

        private TextFrame(String text) {
            this.text = text;
        }

        public String build() {
            return text;
        }
    }

    public static class BinaryFrame {
        private final byte[] frame;

        private BinaryFrame(byte kind, byte codec, byte[] payload) {
            // Two header bytes plus the payload; an empty payload gives just the two bytes, as the
            // end frame does.
            frame = new byte[2 + payload.length];
            frame[0] = kind;
            frame[1] = codec;
            System.arraycopy(payload, 0, frame, 2, payload.length);
        }

        public byte[] build() {
            return frame;
        }
    }

    /**
     * Encodes the audio of one connection, compressed with deflate when asked.
     */
    public static class Encoder {
        private final Deflater deflater;

        private Encoder(Deflater deflater) {
            this.deflater = deflater;
        }

        public static Encoder create(boolean compress) {
            // A null deflater means raw mode; getCodec and encode both branch on it.
            return new Encoder(compress ? new Deflater() : null);
        }

        private byte getCodec() {
            return deflater != null ? CODEC_DEFLATE : CODEC_RAW;
        }

        private byte[] encode(byte[] audio) {
            if (deflater == null) {
                // Raw mode returns the caller's own array; BinaryFrame then copies it into the
                // frame.
                return audio;
            }
            deflater.setInput(audio);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int count;
            // A sync flush that fills the chunk may have more output pending.
            do {
                // Example: 3000 bytes of pending output come out as 1024, 1024 and 952; the short
                // chunk stops the loop. SYNC_FLUSH ends the frame on a byte boundary but keeps the
                // dictionary for later frames.
                count = deflater.deflate(chunk, 0, chunk.length, Deflater.SYNC_FLUSH);
                out.write(chunk, 0, count);
            } while (count == chunk.length);
            return out.toByteArray();
        }

        private void finish() {
            if (deflater != null) {
                // reset discards the stream state but leaves the Deflater usable for the next
                // stream.
                deflater.reset();
            }
        }
    }
}
