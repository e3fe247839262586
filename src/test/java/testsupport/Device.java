/*
 * Sets up a Robolectric device for app tests. server starts an AdServer, publishes its address as
 * adman.server, grants RECORD_AUDIO, registers each served media URL with ShadowMediaPlayer and
 * turns the microphone tone on, so it must run before the app reads that property. runUntil
 * advances the main looper in app time while background threads run in real time. settledPaths
 * waits in real time until the server's request list stops growing.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/**
 * What a device gives the app under Robolectric: the stand-in server behind adman.server, the
 * microphone permission and audio, media info for the served media, and a clock that runs.
 */
public final class Device {
    private Device() {}

    /** Starts the stand-in server serving the given VAST file and points adman.server at it. */
    public static AdServer server(String vast) throws IOException {
        AdServer server = new AdServer();
        System.setProperty("adman.server", server.start());
        server.setVast(vast);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        for (String url : server.mediaUrls()) {
            // MediaInfo(4000, 0) makes each URL 4000 ms long with no preparation delay, so
            // MediaPlayer.getDuration gives 4000 once prepared.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4000, 0));
        }
        microphone(true);
        return server;
    }

    /** The microphone hears a 440 Hz tone (sound) or nothing (silence). */
    public static void microphone(boolean sound) {
        ShadowAudioRecord.setSource(source(sound));
    }

    public static ShadowAudioRecord.AudioRecordSource source(boolean sound) {
        return new ShadowAudioRecord.AudioRecordSource() {
            // Kept across reads, so the wave goes on where the last read stopped instead of
            // starting again at zero.
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Only whole 2-byte samples are written: size 5 fills four bytes and leaves the
                // last one as it was, yet 5 is returned.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    // Sample 9 gives 8000·sin(2π·440·9/16000) ≈ 7998 (0x1F3E), which is stored low
                    // byte first: 0x3E, then 0x1F.
                    short value = sound ? (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 16000)) : 0;
                    data[i] = (byte) value;
                    data[i + 1] = (byte) (value >> 8);
                }
                return size;
            }
        };
    }

    /**
     * Runs the main looper's clock in 100 ms steps until the condition holds; after maxMillis of app
     * time, gives the background threads (network, timers) up to 5 s of real time more on a slow machine.
     */
    public static boolean runUntil(BooleanSupplier condition, long maxMillis) throws InterruptedException {
        // The condition is checked before each step. With maxMillis 250, steps run at t = 0, 100
        // and 200, which is 300 ms of app time.
        for (long t = 0; t < maxMillis; t += 100) {
            if (condition.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // idle runs only the tasks already due, without moving the clock further, so this phase
        // waits on real-time background work alone.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** The requests the server got, once none has come for 300 ms of real time (hits sent in the background). */
    public static List<String> settledPaths(AdServer server) {
        try {
            // count starts at -1 so the size is read at least twice. With sizes 2, 3, 3 the loop
            // ends after two 300 ms sleeps.
            for (int count = -1; count != server.paths().size(); Thread.sleep(300)) {
                count = server.paths().size();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return server.paths();
    }
}
