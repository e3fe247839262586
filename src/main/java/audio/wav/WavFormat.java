/*
 * Holds the three values WavHeaderWriter checks and writes; the package-private fields are read
 * only within this package.
 */
package audio.wav;

/**
 * PCM format described by a WAV header.
 */
public class WavFormat {
    final int sampleRate;
    final int channels;
    final int bitsPerSample;

    public WavFormat(int sampleRate, int channels, int bitsPerSample) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
    }
}
