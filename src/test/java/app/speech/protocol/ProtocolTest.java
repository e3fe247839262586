/*
 * Checks the wire formats of the speech protocol: the WAV header that starts the audio stream, the
 * client's text and binary frames, and the parsing of server envelopes. Compressed frames are
 * inflated with one Inflater across frames, as a receiver keeping one stream per connection would.
 */
package app.speech.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.Inflater;

import app.speech.messages.ResultMessage;
import app.speech.messages.StartMessage;
import audio.wav.WavFormat;
import audio.wav.WavFormatFactory;
import audio.wav.WavHeaderWriter;

public class ProtocolTest {

    // The stream starts with a 44-byte PCM header: 16 kHz, mono, 16 bits, open-ended sizes; a non-PCM format is refused.
    @Test
    public void wavHeader() throws Exception {
        ByteBuffer header = ByteBuffer.wrap(WavHeaderWriter.write(WavFormatFactory.create(16000))).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44, header.capacity());
        byte[] bytes = header.array();
        assertEquals("RIFF WAVE fmt  data", new String(bytes, 0, 4) + " " + new String(bytes, 8, 4) + " "
                + new String(bytes, 12, 4) + " " + new String(bytes, 36, 4));
        // The 0xFFFFFFFF sizes read as signed ints give -1. In order: fmt size 16, PCM tag 1, 1
        // channel, 16000 Hz, byte rate 16000 * 2 = 32000, block align 2, 16 bits.
        assertEquals("-1 16 1 1 16000 32000 2 16 -1", header.getInt(4) + " " + header.getInt(16) + " " + header.getShort(20) + " "
                + header.getShort(22) + " " + header.getInt(24) + " " + header.getInt(28) + " " + header.getShort(32) + " "
                + header.getShort(34) + " " + header.getInt(40));
        try {
            // 12 bits is not a whole number of bytes.
            WavHeaderWriter.write(new WavFormat(16000, 1, 12));
            fail();
        } catch (WavHeaderWriter.WavHeaderException expected) {
        }
    }

    private static byte[] inflate(Inflater inflater, byte[] frame) throws Exception {
        // Skips the kind and codec bytes.
        inflater.setInput(frame, 2, frame.length - 2);
        byte[] out = new byte[4096];
        // One inflate call is enough: 1000 bytes of output fit in 4096, and the sync flush that
        // ends each frame makes all of its data available.
        return Arrays.copyOf(out, inflater.inflate(out));
    }

    // Client frames: the request as {"request": {...}} (null fields left out); audio as kind 1, codec 0 with the bytes
    // or codec 1 with one zlib stream flushed per frame; the end frame (kind 2) closes the stream, the next audio
    // starts a new one.
    @Test
    public void clientFrames() throws Exception {
        JSONObject request = new JSONObject(MessageEncoder.encode("request",
                new StartMessage(1, 869, "voice-1", 2.0, "device", null, true)).build());
        assertEquals(1, request.length());
        assertEquals(869, request.getJSONObject("request").getInt("site_id"));
        assertEquals("voice-1", request.getJSONObject("request").getString("ad_id"));
        // advertising_id must be missing entirely, not present with a null value.
        assertFalse(request.getJSONObject("request").has("advertising_id"));

        byte[] audio = new byte[1000];
        // A repeating 0..6 pattern, so any shift or loss in the bytes shows up in the comparison.
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) (i % 7);
        MessageEncoder.Encoder raw = MessageEncoder.Encoder.create(false);
        byte[] frame = MessageEncoder.encode(audio, raw).build();
        assertEquals("[1, 0]", Arrays.toString(Arrays.copyOf(frame, 2)));
        assertArrayEquals(audio, Arrays.copyOfRange(frame, 2, frame.length));
        // The raw end frame is kind 2, codec 0, with no payload.
        assertArrayEquals(new byte[]{2, 0}, MessageEncoder.encodeEnd(raw).build());

        MessageEncoder.Encoder deflate = MessageEncoder.Encoder.create(true);
        Inflater inflater = new Inflater();
        // The second frame continues the first one's zlib stream, so it inflates only with the
        // same Inflater.
        for (int i = 0; i < 2; i++) {
            frame = MessageEncoder.encode(audio, deflate).build();
            assertEquals("[1, 1]", Arrays.toString(Arrays.copyOf(frame, 2)));
            assertArrayEquals(audio, inflate(inflater, frame));
        }
        assertArrayEquals(new byte[]{2, 1}, MessageEncoder.encodeEnd(deflate).build());
        // After the end frame a fresh Inflater must decode the next frame, which shows the encoder
        // began a new stream with its own header.
        assertArrayEquals(audio, inflate(new Inflater(), MessageEncoder.encode(audio, deflate).build()));
    }

    // Server frames: the only key is the type and its object the payload; more than one key is refused.
    @Test
    public void serverEnvelope() throws Exception {
        ServerEnvelope envelope = ServerEnvelope.parse("{\"voice.result\": {\"transcript\": \"yes\", \"action\": \"positive\"}}");
        assertEquals("voice.result", envelope.getType());
        ResultMessage result = envelope.getPayload(ResultMessage.class);
        assertEquals("positive", result.getAction());
        assertEquals("yes", result.getTranscript());
        try {
            // Two keys fail the single-type check in parse.
            ServerEnvelope.parse("{\"audio.stop\": {}, \"error\": {}}");
            fail();
        } catch (JSONException expected) {
        }
    }
}
