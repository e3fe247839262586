/*
 * Validates a PCM format and writes the fixed-size header that precedes streamed samples. All
 * multi-byte fields are little-endian, in RIFF order: the RIFF chunk, a 16-byte fmt chunk, then
 * the data chunk header with no samples after it.
 */
package audio.wav;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes the 44-byte RIFF/WAVE header that starts a PCM stream.
 */
public class WavHeaderWriter {

    public static class WavHeaderException extends Exception {
        public WavHeaderException(String message) {
            super(message);
        }
    }

    /**
     * The stream's length is not known when it starts, so the RIFF and data sizes hold the largest
     * value, 0xFFFFFFFF.
     */
    public static byte[] write(WavFormat format) throws WavHeaderException {
        // A depth that is not a whole number of bytes, such as 12, would give a fractional block
        // alignment, so it is refused along with non-positive values.
        if (format.sampleRate <= 0 || format.channels <= 0
                || format.bitsPerSample <= 0 || format.bitsPerSample % 8 != 0) {
            throw new WavHeaderException("Not a PCM format: " + format.sampleRate + " Hz, "
                    + format.channels + " channels, " + format.bitsPerSample + " bits");
        }
        // Bytes per sample frame: mono 16-bit gives 1 * 16 / 8 = 2.
        int blockAlign = format.channels * format.bitsPerSample / 8;

        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put(new byte[] {'R', 'I', 'F', 'F'});
        header.putInt(0xFFFFFFFF);
        header.put(new byte[] {'W', 'A', 'V', 'E'});
        header.put(new byte[] {'f', 'm', 't', ' '});
        header.putInt(16);
        // Format tag 1 marks uncompressed PCM.
        header.putShort((short) 1);
        header.putShort((short) format.channels);
        header.putInt(format.sampleRate);
        // Byte rate: 16000 Hz * 2 = 32000 bytes per second.
        header.putInt(format.sampleRate * blockAlign);
        header.putShort((short) blockAlign);
        header.putShort((short) format.bitsPerSample);
        header.put(new byte[] {'d', 'a', 't', 'a'});
        header.putInt(0xFFFFFFFF);
        return header.array();
    }
}
