/*
 * Runs Adman end to end against a local AdServer. serve chooses the VAST file and lengthens named
 * media, and request builds a voice request aimed at that server. adman creates an instance and
 * sends all Adman, player and request events to note, which records each event and, while the
 * player is PLAYING, its playback position. await and awaitHit poll until a condition holds, and
 * hits counts settled requests. tearDown resets every Adman the test created, lets 500 ms pass,
 * then stops the server.
 */
package com.pelrorio.adman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.pelrorio.adman.event.AdmanEvent.AdmanState;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.event.PlayerEvent.PlayerState;
import com.pelrorio.adman.event.RequestEvent;
import com.pelrorio.adman.source.RequestThrottle;
import com.pelrorio.adman.source.VastSource;
import com.pelrorio.adman.voice2.VoiceModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import adserver.AdServer;
import app.player.Player;
import okhttp3.mockwebserver.RecordedRequest;
import testsupport.Device;

@RunWith(RobolectricTestRunner.class)
public class AdmanTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Events in arrival order; this list is shared by all Admans a test creates, so counts run
     * across instances.
     */
    private final List<Enum<?>> events = new CopyOnWriteArrayList<>();
    /**
     * Holds the latest position per event type, since put overwrites earlier ones.
     */
    private final Map<Enum<?>, Integer> positions = new ConcurrentHashMap<>();
    private AdServer server;
    /**
     * Every instance is kept so tearDown also resets one replaced by a later adman() call.
     */
    private final List<Adman> admans = new CopyOnWriteArrayList<>();
    private Adman adman;
    /**
     * Set by the ShadowMediaPlayer create listener, so it always refers to the most recently
     * created MediaPlayer.
     */
    private MediaPlayer media;

    @After
    public void tearDown() throws Exception {
        admans.forEach(Adman::reset);
        Device.runUntil(() -> false, 500);
        server.shutdown();
    }

    /** The stand-in server serving vast; the named media last 6 s instead of Device's 4 s. */
    private void serve(String vast, String... longMedia) throws Exception {
        server = Device.server(vast);
        for (String name : longMedia) {
            // MediaInfo takes the duration (6000 ms) and the preparation delay (0) for the player
            // of that media URL.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.getBaseUrl() + "/media/" + name),
                    new ShadowMediaPlayer.MediaInfo(6000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media = player);
    }

    private VastRequest.Builder request() {
        String base = server.getBaseUrl();
        return new VastRequest.Builder().setPlacementId(869)
                .setServer(new ServerConfig(base, base, "ws" + base.substring(4), base)).setAdType(AdType.VOICE);
    }

    private Adman adman(VastRequest... requests) {
        adman = new Adman(app, requests);
        admans.add(adman);
        adman.addListener(e -> note(e.getType()));
        adman.getEventDispatcher().addListener(PlayerEvent.playerType, (PlayerEvent.PlayerListener) e -> note(e.getType()));
        adman.getEventDispatcher().addListener(RequestEvent.requestType, (RequestEvent.RequestListener) e -> note(e.getType()));
        return adman;
    }

    private void note(Enum<?> type) {
        events.add(type);
        Player player = adman.getPlayer();
        // Positions are stored only while playing, so an event fired in another state has no entry
        // and a later get on it yields null.
        if (player != null && player.getState() == Player.State.PLAYING) positions.put(type, player.getCurrentPosition());
    }

    private boolean await(Enum<?> type, int times) throws InterruptedException {
        // Waits up to 30 s for at least the given number of occurrences, counting from the start
        // of the test.
        return Device.runUntil(() -> events.stream().filter(type::equals).count() >= times, 30000);
    }

    private boolean awaitHit(String path) throws InterruptedException {
        return Device.runUntil(() -> server.paths().stream().anyMatch(p -> p.startsWith(path)), 30000);
    }

    private long hits(String path) {
        // Counts the paths Device.settledPaths returns that begin with the given prefix.
        return Device.settledPaths(server).stream().filter(p -> p.startsWith(path)).count();
    }

    private void play(String vast, String... longMedia) throws Exception {
        serve(vast, longMedia);
        adman(request().build()).load();
        assertTrue(await(AdmanState.READY, 1));
        adman.play();
        assertTrue(await(AdmanState.STARTED, 1));
    }

    @Test
    public void requestReadyPlaybackTrackingAndStatistics() throws Exception {
        serve("voice.xml", "voice.mp3");
        adman(request().build()).addComponent(new VoiceModule(app));
        adman.load();
        assertTrue(await(AdmanState.READY, 1));

        // The first request to the VAST endpoint of placement 869; get() throws if there is none.
        RecordedRequest vast = server.requests().stream()
                .filter(r -> r.getPath().startsWith("/v6/vast/869?")).findFirst().get();
        Uri uri = Uri.parse(vast.getPath());
        assertEquals(AdType.VOICE.code, uri.getQueryParameter("type"));
        assertEquals(AdPosition.DEFAULT.code, uri.getQueryParameter("slot"));
        assertEquals("9.3.6", uri.getQueryParameter("version"));
        assertEquals("en-US", uri.getQueryParameter("lang"));
        assertEquals("1", uri.getQueryParameter("microphone"));
        assertTrue(uri.getQueryParameter("network_type") != null);
        // The Referer header carries the app's package name.
        assertEquals(app.getPackageName(), vast.getHeader("Referer"));
        assertTrue(server.waitFor("/live/load?", 5000));
        assertTrue(server.waitFor("/live/request?", 5000));
        assertTrue(server.waitFor("/live/fetched?", 5000));

        adman.sendCanShow();
        assertTrue(server.waitFor("/live/can_show?", 5000));
        adman.play();
        assertTrue(await(AdmanState.STARTED, 1));
        // About a second of playback passes before the pause, so the pause lands mid-ad.
        Device.runUntil(() -> false, 1000);
        adman.pause();
        assertTrue(awaitHit("/track/voice/pause"));
        assertFalse(media.isPlaying());
        adman.play();
        assertTrue(awaitHit("/track/voice/resume"));
        assertTrue(awaitHit("/track/voice/complete"));
        for (String event : new String[]{"impression", "start", "progress_10pct", "firstQuartile", "progress_3s",
                "midpoint", "thirdQuartile"}) {
            // Each of these events reaches the server exactly once, even though the ad was paused
            // and resumed.
            assertEquals(event, 1, hits("/track/voice/" + event));
        }
        // Playing the loaded ad within its cache period sends no new request.
        assertEquals(1, hits("/v6/vast/"));
        // voice.mp3 lasts 6000 ms here, so ALMOST_COMPLETE must come at 4500 ms or later and
        // SKIPPABLE at 5000 ms or later. A skippable ad never becomes CLOSEABLE.
        assertTrue(positions.get(AdmanState.ALMOST_COMPLETE) >= 4500);
        assertTrue(positions.get(PlayerState.SKIPPABLE) >= 5000);
        assertFalse(events.contains(PlayerState.CLOSEABLE));
        assertTrue(await(AdmanState.COMPLETED, 1));
    }

    @Test
    public void failedRequestFallsBackAndWrapperChainMergesTracking() throws Exception {
        serve("wrapper.xml");
        String missing = server.getBaseUrl() + "/vast/missing.xml";
        // Two requests in order: the first points at a file the server lacks, and the second uses
        // the placement endpoint, which answers with wrapper.xml leading on to voice.xml.
        adman(request().setVastUrl(missing).build(), request().build()).load();
        assertTrue(await(AdmanState.READY, 1));
        // Each of the three fetches happens exactly once: the failed one, the fallback and the
        // wrapper's target.
        assertTrue(hits("/vast/missing.xml") == 1 && hits("/v6/vast/869") == 1 && hits("/vast/voice.xml") == 1);
        adman.play();
        for (String hit : new String[]{"wrapper/impression", "voice/impression", "wrapper/start", "voice/start"}) {
            assertTrue(hit, awaitHit("/track/" + hit));
        }
    }

    @Test
    public void noAdGivesNoneFailureGivesFailedAndTwoThrottle() throws Exception {
        // The served file does not exist, and the load ends in NONE rather than FAILED.
        serve("missing.xml");
        adman(request().build()).load();
        assertTrue(await(AdmanState.NONE, 1));
        // Once every answer is a 500 error, the next load ends in FAILED and is reported to the
        // statistics server once.
        server.setStatus(500);
        adman.load();
        assertTrue(await(AdmanState.FAILED, 1));
        assertTrue(server.waitFor("/live/request_error?", 5000));
        assertEquals(1, hits("/live/request_error"));

        // A load right after the failure is refused before any network call: no third VAST request
        // and no second FAILED.
        adman.load();
        assertTrue(await(RequestEvent.RequestState.REQUEST_VERIFICATION_FAILED, 1));
        Device.runUntil(() -> false, 1000);
        assertEquals(2, hits("/v6/vast/"));
        assertEquals(1, events.stream().filter(AdmanState.FAILED::equals).count());

        // The source asked with no request at all fails the same way.
        adman(request().build()).getComponent("source", VastSource.class).load(new VastRequest[0]);
        assertTrue(await(RequestEvent.RequestState.FAILED, 2));
    }

    @Test
    public void expiresSetsTheCachePeriod() throws Exception {
        // voice.xml says Expires 120: 121 s after the answer the held ad is stale, so playing requests anew.
        serve("voice.xml");
        adman(request().build()).load();
        assertTrue(await(AdmanState.READY, 1));
        // Moves the throttle's last-received time back 121 s; with Expires at 120 the held ad is
        // stale, so play fetches again.
        received(adman, 121);
        adman.play();
        assertTrue(await(AdmanState.STARTED, 1));
        assertEquals(2, hits("/v6/vast/"));
        // two_ads.xml has no Expires: the default 300 s keep it fresh after 121 s.
        server.setVast("two_ads.xml");
        adman(request().build()).load();
        // Because events is shared, this is the test's third READY: the first load, the refetch on
        // play, and this load.
        assertTrue(await(AdmanState.READY, 3));
        received(adman, 121);
        adman.play();
        assertTrue(awaitHit("/track/first/start"));
        // Only this instance's first load hit the endpoint, so the total is 3 rather than 4.
        assertEquals(3, hits("/v6/vast/"));
    }

    private static void received(Adman adman, int secondsAgo) throws Exception {
        // Reaches VastSource's private "throttle" field by reflection, so renaming that field
        // breaks this helper.
        Field field = VastSource.class.getDeclaredField("throttle");
        field.setAccessible(true);
        RequestThrottle throttle = (RequestThrottle) field.get(adman.getComponent("source", VastSource.class));
        // The long literal keeps secondsAgo * 1000 from overflowing int.
        throttle.setLastReceived(new Date(System.currentTimeMillis() - secondsAgo * 1000L));
    }

    /** The app plays the first ad (load, then play); the second of the answer must follow on its own. */
    @Test
    public void secondAdPlaysNextThenCompleted() throws Exception {
        play("two_ads.xml", "first.mp3");
        assertTrue(await(AdmanState.COMPLETED, 1));
        for (String hit : new String[]{"first/complete", "second/impression", "second/start", "second/complete"}) {
            assertTrue(hit, awaitHit("/track/" + hit));
        }
        // CLOSEABLE is read at its last recorded position, which must be 5000 ms or later, and no
        // ad in this answer became SKIPPABLE.
        assertTrue(positions.get(PlayerState.CLOSEABLE) >= 5000);
        assertFalse(events.contains(PlayerState.SKIPPABLE));
    }

    @Test
    public void skipReportsSkipped() throws Exception {
        play("voice.xml");
        adman.skip();
        assertTrue(await(AdmanState.SKIPPED, 1));
        assertTrue(awaitHit("/track/voice/skip"));
        // After a skip the shadow player is either stopped or ended.
        assertTrue(EnumSet.of(State.STOPPED, State.END).contains(shadowOf(media).getState()));
        assertFalse(events.contains(AdmanState.COMPLETED));
    }

    @Test
    public void audioFocusChanges() throws Exception {
        play("voice.xml");
        adman.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking halves the volume.
        assertEquals(0.5f, shadowOf(media).getLeftVolume(), 0f);
        adman.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(Player.State.PAUSED, adman.getPlayer().getState());
        assertFalse(media.isPlaying());
        adman.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(media.isPlaying());
        assertEquals(1f, shadowOf(media).getLeftVolume(), 0f);
        adman.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A permanent loss ends the ad as a skip.
        assertTrue(await(AdmanState.SKIPPED, 1));
    }
}
