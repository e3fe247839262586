/*
 * The one sample at offset 2 is ff 00, read as 255; the RMS is 255 and its root, 15.97, is
 * truncated to 15.
 */
package app.speech.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AudioLevelTest {

    // The level is the root of the RMS of the 16-bit little-endian samples from the offset on: here one sample, 255.
    @Test
    public void levelOfTheSamplesFromTheOffset() {
        assertEquals(15, AudioLevel.computeLevel(new byte[]{0x7f, 0x7f, (byte) 0xff, 0}, 2, 2));
    }
}
