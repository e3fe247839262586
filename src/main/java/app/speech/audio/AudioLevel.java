package app.speech.audio;

public class AudioLevel {
    /***
     * Compute PCM audio signal normalized level (0 - 100).
     * Each sample is presented by two Little-Endian bytes.
     * Averaging is done with a step of 1/128 of the given buffer length,
     * but taking into account, that step size should not be odd
     * (because it will break sample boundaries) and is at least 2.
     *
     * @param buffer    Points to buffer with 16-bit LE samples
     * @param offset    An offset where samples begin
     * @param size      Data size (buffer may be bigger than data)
     * @return          Normalized signal level measured on given data.
     */
    public static int computeLevel(byte[] buffer, int offset, int size) {
        // Fewer than two bytes cannot hold a 16-bit sample, so the level is 0.
        if (size <= 1)
            return 0;
        long sum = 0;
        int count = 0;
        // Step comes from the whole array length, e.g. a 1000-byte array gives 1000/128 = 7, made
        // even as 6.
        int step = buffer.length / 128;
        if (step % 2 != 0)
            --step;
        if (step == 0)
            step = 2;
        for (int i = offset; i < offset + size - 1; i += step) {
            sum += Math.pow(Math.abs((buffer[i] & 0xff) | (buffer[i+1] << 8)), 2.0);
            count += 1;
        }
        // The square root of the mean square is the RMS, and a second root compresses it, e.g. RMS
        // 10000 gives 100, the cap.
        return Math.min((int)Math.pow(Math.sqrt(sum / count), 0.5), 100);
    }
}
