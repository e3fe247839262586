package audio.wav;

/**
 * PCM format described by a WAV header.
 */
public class WavFormat {
    private final int sampleRate;
    private final int channels;
    private final int bitsPerSample;

    public WavFormat(int sampleRate, int channels, int bitsPerSample) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }
}
