/*
 * Every header built through this gets the same channel count and sample width.
 */
package audio.wav;

public class WavFormatFactory {

    /**
     * 16-bit mono PCM at the given sample rate, as the microphone records it.
     */
    public static WavFormat create(int sampleRate) {
        return new WavFormat(sampleRate, 1, 16);
    }
}
