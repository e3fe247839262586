/*
 * Passes each buffer's backing array, position and remaining byte count to
 * AudioLevel.computeLevel, then releases the buffer to AudioBufferPool; onStart and onStop do
 * nothing.
 */
package voice.search;

import app.speech.audio.AudioBufferPool;
import app.speech.audio.AudioLevel;
import audio.pipeline.AudioConsumer;
import java.nio.ByteBuffer;

public class RecyclingAudioConsumer  implements AudioConsumer  {

    @Override
    public void onStart() {
    }


    @Override
    public void onData(ByteBuffer buffer) {
        AudioLevel.computeLevel(buffer.array(), buffer.position(), buffer.remaining());
        AudioBufferPool.getInstance().release(buffer);
    }

    @Override
    public void onStop() {
    }


}
