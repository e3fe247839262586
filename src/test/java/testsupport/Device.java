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
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4000, 0));
        }
        microphone(true);
        return server;
    }

    /** The microphone hears a 440 Hz tone (sound) or nothing (silence). */
    public static void microphone(boolean sound) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    short value = sound ? (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 16000)) : 0;
                    data[i] = (byte) value;
                    data[i + 1] = (byte) (value >> 8);
                }
                return size;
            }
        });
    }

    /** Runs the main looper's clock in 100 ms steps until the condition holds; false after maxMillis of app time. */
    public static boolean runUntil(BooleanSupplier condition, long maxMillis) throws InterruptedException {
        for (long t = 0; t < maxMillis; t += 100) {
            if (condition.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }
}
