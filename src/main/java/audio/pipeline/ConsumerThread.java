/*
 * Runs one AudioConsumer on its own thread: onStart, then onData for each queued buffer in arrival
 * order, then onStop. The loop ends on the POISON_PILL sentinel or on interruption, and onStop
 * runs in both cases.
 */
package audio.pipeline;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

public class ConsumerThread extends Thread {

    /** Sentinel buffer that tells the thread to stop. */
    public static final ByteBuffer POISON_PILL = ByteBuffer.allocate(0);

    private LinkedBlockingQueue<ByteBuffer> buffers = new LinkedBlockingQueue<>();

    private final AudioConsumer consumer;

    public ConsumerThread(AudioConsumer consumer) {
        this.consumer = consumer;
    }

    public LinkedBlockingQueue<ByteBuffer> getBuffers() {
        return buffers;
    }

    @Override
    public void run() {
        consumer.onStart();
        try {
            while (!interrupted()) {
                ByteBuffer buffer = buffers.take();
                // Compared by identity, so only this exact instance ends the loop; any other empty
                // buffer is still delivered to onData.
                if (buffer == POISON_PILL) {
                    break;
                } else {
                    consumer.onData(buffer);
                }
            }
        } catch (InterruptedException e) {}
        consumer.onStop();
    }
}
