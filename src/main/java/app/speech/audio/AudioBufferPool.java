/*
 * Recycles heap ByteBuffers in power-of-two size classes so audio chunks can reuse them instead of
 * allocating new ones. getInstance hands out one shared pool with a 256-byte minimum and at most
 * five idle buffers per size. acquire rounds a request up to its class and either reuses a pooled
 * buffer or allocates one; release puts a buffer back. Both are synchronized over the shared map
 * and byte counter, and release calls trim once idle bytes pass 1024000.
 */
package app.speech.audio;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class AudioBufferPool {
    /**
     * Counts only idle pooled bytes: acquire subtracts a reused buffer's size and release adds a
     * returned one.
     */
    private int totalBytes = 0;
    private final int minBufferSize;
    private final int maxPerSize;

    private final LinkedHashMap<Integer, LinkedList<ByteBuffer>> pools = new LinkedHashMap<>();

    private static AudioBufferPool instance = null;

    private AudioBufferPool(int minBufferSize, int maxPerSize) {
        this.minBufferSize = minBufferSize;
        this.maxPerSize = maxPerSize;
    }

    /**
     * Walks size classes in the order they were first seen and drops the oldest buffers of each
     * until idle bytes fall to 1024000 or below, so later classes can survive untouched.
     */
    private void trim() {
        for (Integer size : pools.keySet()) {
            LinkedList<ByteBuffer> entry = pools.get(size);

            if (entry != null) {
                while (totalBytes > 1024000 && !entry.isEmpty()) {
                    entry.removeFirst();
                    totalBytes -= size;
                }
            }
            if (totalBytes <= 1024000) {
                break;
            }
        }
    }

    /**
     * Copies the highest set bit of value-1 into every lower bit, then adds one. For 300, 299
     * becomes 511 and the result is 512; 512 stays 512; 0 or a negative value yields 0.
     */
    private int roundUpPow2(int value) {
        int hob = value - 1;
        for (int i = 1; i < Integer.SIZE; i <<= 1) {
            hob |= hob >> i;
        }
        return hob + 1;
    }

    public static AudioBufferPool getInstance() {
        if (AudioBufferPool.instance == null) {
            AudioBufferPool.instance = new AudioBufferPool(256, 5);
        }

        return AudioBufferPool.instance;
    }

    public synchronized ByteBuffer acquire(int bytes) {
        // A request for 100 bytes rounds to 128 and is then raised to the 256-byte minimum, so the
        // buffer may be larger than asked.
        bytes = roundUpPow2(bytes);
        if (bytes < minBufferSize)
            bytes = minBufferSize;
        LinkedList<ByteBuffer> entry = pools.get(bytes);
        if (entry == null) {
            entry = new LinkedList<>();
            pools.put(bytes, entry);
        }
        final ByteBuffer result;
        if (entry.size() > 0) {
            result = entry.removeFirst();
            totalBytes -= bytes;
        } else {
            result = ByteBuffer.allocate(bytes);
        }
        return result;
    }

    public synchronized void release(ByteBuffer buffer) {
        int size = buffer.capacity();
        // A capacity such as 384 fails this test (384 & 383 is 256), so that buffer is dropped
        // rather than pooled.
        if ((size & (size - 1)) != 0)
            return;
        ((Buffer) buffer).clear();
        LinkedList<ByteBuffer> pool = pools.get(size);
        if (pool == null) {
            pool = new LinkedList<>();
            pools.put(size, pool);
        }
        // Once a size class holds maxPerSize buffers, further returns of that size are not kept.
        if (pool.size() < maxPerSize) {
            pool.add(buffer);
            totalBytes += size;
            if (totalBytes > 1024000) {
                trim();
            }
        }
    }
}
