/*
 * Exercises HlsVideoPlayer against Robolectric's shadow media player, whose fake timing advances
 * only when the main looper is idled. One test runs a full ad through the player service and
 * checks the tracking requests on the server. The others build players directly and record every
 * state change, progress callback and end callback in test fields, so the timing windows can be
 * checked exactly.
 */
package app.player;

import static app.player.Player.State.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.rmg_maximum_flutter.services.AdmanPlayerService;
import com.pelrorio.adman.AdmanApi;
import com.pelrorio.adman.event.AdmanEvent.AdmanState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import adserver.AdServer;
import app.model.VastMediaFile;
import testsupport.Device;

@RunWith(RobolectricTestRunner.class)
public class HlsVideoPlayerTest {
    @Test
    public void videoVoiceAdPlaysThroughHlsVideoPlayerWithTracking() throws Exception {
        AdServer server = Device.server("video.xml");
        AdmanPlayerService service = Robolectric.buildService(AdmanPlayerService.class).create().get();
        AdmanApi adman = service.getAdman();
        List<AdmanState> seen = new CopyOnWriteArrayList<>();
        adman.addListener(e -> seen.add(e.getType()));
        assertTrue(Device.runUntil(() -> seen.contains(AdmanState.READY), 20000));
        assertTrue(adman.getPlayer() instanceof HlsVideoPlayer);
        service.playAd();
        assertTrue(Device.runUntil(() -> seen.contains(AdmanState.COMPLETED), 60000));
        // STARTED must come before the first COMPLETED, not just appear somewhere in the list.
        assertTrue(seen.subList(0, seen.indexOf(AdmanState.COMPLETED)).contains(AdmanState.STARTED));
        // Each of the three tracking events must be requested from the server.
        for (String hit : new String[]{"impression", "start", "complete"}) {
            assertTrue(hit, server.waitFor("/track/video/" + hit, 3000));
        }
        server.shutdown();
    }

    @Test
    public void statesFollowThePlaybackStatesAndErrors() throws Exception {
        List<Player.State> states = new ArrayList<>();
        HlsVideoPlayer player = player(bufferingVideo(), states, true);
        // After 900 ms of looper time the player still reports no state.
        idle(900);
        assertNull(player.getState());
        // By 1100 ms autoplay has taken the player from PREPARE through to PLAYING.
        idle(200);
        assertEquals(List.of(PREPARE, BUFFERING, READY, PLAYING), states);
        // The next 1500 ms covers the underrun scheduled at 1 s of media, which adds a buffering
        // cycle that ends in PLAYING again.
        idle(1500);
        assertEquals(List.of(BUFFERING, READY, PLAYING), states.subList(4, 7));
        player.pause();
        player.play();
        // pause and play take effect at once, without idling.
        assertEquals(List.of(PAUSED, PLAYING), states.subList(7, 9));
        int position = player.getCurrentPosition();
        player.seekToStart();
        // A short idle lets the seek take effect before the position is compared.
        idle(10);
        assertTrue(player.getCurrentPosition() < position);
        // 5000 ms is more than the rest of the 4 s video, so playback ends: STOPPED comes last and
        // the end callback runs once.
        idle(5000);
        assertEquals(STOPPED, states.get(states.size() - 1));
        assertEquals(1, ended);
        player.release();

        // Registers a failure for this url so that preparing it throws IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("file:///ad/missing.m3u8"), new IOException("missing"));
        states.clear();
        player = player("file:///ad/missing.m3u8", states, true);
        idle(1100);
        player.play();
        // The error comes after BUFFERING, and play() on the failed player adds no state.
        assertEquals(List.of(PREPARE, BUFFERING, ERROR), states);
        player.release();
        // Lets work queued before the release run.
        idle(10);
    }

    // Played without autoPlay, the player plays on after buffering, so a pause still pauses; each start of playback
    // keeps one progress task; a player released before its source is prepared is left alone.
    @Test
    public void playAfterBufferingKeepsPlayingWithOneProgressTask() throws Exception {
        String url = bufferingVideo();
        List<Player.State> states = new ArrayList<>();
        HlsVideoPlayer player = player(url, states, false);
        // Gives the source time to prepare before play is called.
        idle(1100);
        long start = System.currentTimeMillis();
        player.play();
        idle(1500);
        // play after READY gives PLAYING; the underrun then adds the second BUFFERING, READY,
        // PLAYING.
        assertEquals(List.of(PREPARE, BUFFERING, READY, PLAYING, BUFFERING, READY, PLAYING), states);
        // The ticks due at each start of playback reach the main looper before the count begins.
        Thread.sleep(100);
        idle(10);
        // The count starts from zero only after the sleep and idle have flushed earlier ticks.
        progress.set(0);
        Thread.sleep(2000);
        idle(10);
        // One task ticks every 500 ms from its start, which comes after play(); two would report at least 8 times.
        long ticks = (System.currentTimeMillis() - start) / 500;
        // Example: if 2200 ms have passed since play, ticks is 4 and at most 5 reports are
        // allowed.
        assertTrue(progress.get() + " reports in " + ticks + " ticks", progress.get() <= ticks + 1);
        player.pause();
        assertEquals(PAUSED, player.getState());
        player.release();

        // This player is released at once, before its source is prepared; the idle that follows
        // must not fail because of it.
        player(url, states, true).release();
        idle(1100);
    }

    /** A 4 s video whose playback stops to buffer for 300 ms at 1 s. */
    private static String bufferingVideo() {
        String url = "file:///ad/video.m3u8";
        // Duration 4000 ms and a preparation delay of 0.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(4000, 0);
        info.scheduleBufferUnderrunAtOffset(1000, 300);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        return url;
    }

    /**
     * End-callback count; JUnit makes a new test instance per test, so each test starts from 0.
     */
    private int ended;
    /**
     * Progress-callback count, reset by the test before it measures.
     */
    private final AtomicInteger progress = new AtomicInteger();

    private HlsVideoPlayer player(String url, List<Player.State> states, boolean autoPlay) {
        VastMediaFile file = new VastMediaFile(url, "application/x-mpegURL", 0, 0, 0, null, null, "streaming", null, null);
        // The callbacks record into states, progress and ended.
        return new HlsVideoPlayer(RuntimeEnvironment.getApplication(), file, file, false, autoPlay, 0, states::add,
                (position, duration) -> progress.incrementAndGet(), () -> ended++);
    }

    private void idle(long millis) {
        // Advances the paused main looper's clock and runs every task due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
