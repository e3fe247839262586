/*
 * Feeds a recognizer's audio queue as a WAV stream: a 16 kHz header goes in on start, each audio
 * buffer is passed on unchanged, and the shared empty buffer goes in last on stop.
 */
package voice.search;

import audio.pipeline.AudioConsumer;
import audio.wav.WavFormat;
import audio.wav.WavFormatFactory;
import audio.wav.WavHeaderWriter;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

public class WavStreamConsumer implements AudioConsumer {

    private final BlockingQueue<ByteBuffer> queue;

    public WavStreamConsumer(BlockingQueue<ByteBuffer> queue) {
        this.queue = queue;
    }

    @Override
    public void onStart() {
        WavFormat format;
        // The header is queued ahead of all audio because onStart runs on the consumer thread
        // before its first onData.
        try {
            // Hardcode this to 16kHz.
            format = WavFormatFactory.create(16000);
            // Send the wav header
            queue.offer(ByteBuffer.wrap(WavHeaderWriter.write(format)));
        } catch (WavHeaderWriter.WavHeaderException e) {
            // This should never happen.
            throw new RuntimeException("Error writing out wav header, this should never happen");
        }
    }

    @Override
    public void onData(ByteBuffer buffer) {
        // The pooled buffer is handed over as is and is not released here.
        queue.offer(buffer);
    }

    @Override
    public void onStop() {
        queue.offer(AudioConsumer.EMPTY_BUFFER);

    }
}
