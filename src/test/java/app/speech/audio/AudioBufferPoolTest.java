/*
 * Checks the pooling rules of the shared AudioBufferPool singleton. The instance is shared, so
 * buffers released in one step stay pooled; each step uses its own size class: 256, 4096, 8192 and
 * 1 MiB.
 */
package app.speech.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class AudioBufferPoolTest {

    // Sizes round up to a power of two of at least 256; a released buffer comes back cleared; at most five idle buffers
    // per size; idle buffers beyond 1024000 bytes are dropped.
    @Test
    public void poolsBuffersBySize() {
        AudioBufferPool pool = AudioBufferPool.getInstance();
        // 10 rounds up to the 256 minimum.
        assertEquals(256, pool.acquire(10).capacity());
        ByteBuffer buffer = pool.acquire(3000);
        // 3000 rounds up to the next power of two, 4096.
        assertEquals(4096, buffer.capacity());
        buffer.put(new byte[100]).flip();
        pool.release(buffer);
        // 2049 also rounds to 4096, so the released buffer comes back.
        ByteBuffer again = pool.acquire(2049);
        assertSame(buffer, again);
        assertEquals(0, again.position());
        assertEquals(4096, again.limit());

        Set<ByteBuffer> released = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int i = 0; i < 6; i++) {
            ByteBuffer idle = ByteBuffer.allocate(8192);
            released.add(idle);
            pool.release(idle);
        }
        Set<ByteBuffer> acquired = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int i = 0; i < 6; i++) {
            acquired.add(pool.acquire(8192));
        }
        acquired.retainAll(released);
        // Six released and five kept: the six acquires return five of them plus one new buffer.
        assertEquals(5, acquired.size());

        ByteBuffer huge = ByteBuffer.allocate(1 << 20);
        pool.release(huge);
        // 1048576 bytes is over the 1024000 limit, so the pool drops the buffer and allocates a
        // new one.
        assertNotSame(huge, pool.acquire(1 << 20));
    }
}
