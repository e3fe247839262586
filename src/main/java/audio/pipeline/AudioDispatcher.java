package audio.pipeline;

import android.os.Process;
import app.speech.audio.AudioBufferPool;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

public class AudioDispatcher {

    public interface ErrorListener {
        public void onError(Exception e);
    }

    private final ErrorListener errorListener;
    private final InputStream inputStream;

    private final Set<ConsumerThread> consumers = new HashSet<ConsumerThread>();
    /**
     * Reused for every read; dispatch copies the bytes out before the next read.
     */
    private byte[] buffer = new byte[1024];

    private volatile boolean running = false;

    /**
     * A builder for creating {@link AudioDispatcher} instances.
     */
    public static class Builder {

        private ErrorListener errorListener;

        private final InputStream inputStream;
        private final Set<AudioConsumer> consumers = new HashSet<AudioConsumer>();

        /**
         * Constructs a new AudioDispatcher that reads from the given input stream.
         * @param inputStream the stream to consume input from.
         */
        public Builder(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        /**
         * Adds a new consumer to the set.
         * @param consumer the consumer to add.
         */
        public Builder addConsumer(AudioConsumer consumer) {
            consumers.add(consumer);
            return this;
        }

        public Builder setErrorListener(ErrorListener listener) {
            errorListener = listener;
            return this;
        }

        public AudioDispatcher build() {
            return new AudioDispatcher(this);
        }
    }

    private AudioDispatcher(Builder builder) {
        errorListener = builder.errorListener;
        inputStream = builder.inputStream;
        for (AudioConsumer consumer : builder.consumers) {
            consumers.add(new ConsumerThread(consumer));
        }
    }

    /**
     * Gives each consumer its own pooled copy, so consumers can keep or release their buffers
     * independently.
     */
    private void dispatch(byte[] buffer, int count) {
        for (ConsumerThread ct : consumers) {
            ByteBuffer buf = AudioBufferPool.getInstance().acquire(count);
            // After the copy, limit becomes the position and rewind resets the position to 0. For
            // example, count 320 gives position 0 and limit 320, whatever the pooled capacity.
            buf.put(buffer, 0, count);
            ((Buffer) buf).limit(buf.position());
            ((Buffer) buf).rewind();
            ct.getBuffers().offer(buf);
        }
    }

    private void readLoop() throws IOException {
        try {
            while (running) {
                int read = inputStream.read(buffer);
                if (read < 0) {
                    break;
                }
                // Zero-byte reads are skipped, so consumers never receive an empty data buffer.
                if (read > 0) {
                    dispatch(buffer, read);
                }
            }
        } finally {
            // Also reached when a read throws IOException, so the stream is closed and the
            // consumers are ended either way.
            inputStream.close();
            for (ConsumerThread ct : consumers) {
                // Queued behind any audio, so each consumer drains its queue before onStop.
                ct.getBuffers().offer(ConsumerThread.POISON_PILL);
            }
        }
    }

    private void interruptConsumers() {
        for (ConsumerThread consumer : consumers) {
            consumer.interrupt();
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Starts reading and dispatching audio to consumers on a background thread. Read errors are
     * reported to the error listener.
     */
    public void start() {
        running = true;
        // N.B.: No locking needed - nothing happens unless the read loop is running, and it is not
        // running before we start it.
        for (ConsumerThread consumer : consumers) {
            consumer.start();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                try {
                    readLoop();
                } catch (IOException e) {
                    if (errorListener != null) {
                        errorListener.onError(e);
                    }
                }
            }
        }).start();
    }

    /**
     * Stops the dispatch process and interrupts the consumer threads.
     */
    public void stop() {
        // Consumers exit without draining their queues; the read thread ends once its current read
        // returns.
        running = false;
        interruptConsumers();
    }

    /**
     * Stops reading; the consumers finish the audio already queued and then stop.
     */
    public void stopReading() {
        running = false;
    }
}
