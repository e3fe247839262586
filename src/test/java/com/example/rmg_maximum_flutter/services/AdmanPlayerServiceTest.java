/*
 * Drives AdmanPlayerService under Robolectric against a local AdServer serving voice.xml. start()
 * creates the service, waits until it logs READY under the DAP_Service tag, and then installs a
 * callback that records onAdStopped. The tests then send intents through onStartCommand and audio
 * focus changes through onAudioFocusChange, and check the player state, the service's log lines,
 * the audio focus calls and the stopped list. Device.runUntil polls a condition until it holds or
 * its timeout in milliseconds passes.
 */
package com.example.rmg_maximum_flutter.services;

import static android.media.AudioManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;

import com.pelrorio.adman.AdType;
import com.pelrorio.adman.VastRequest;
import com.pelrorio.adman.voice2.VoiceModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import adserver.AdServer;
import app.player.Player;
import testsupport.Device;

@RunWith(RobolectricTestRunner.class)
public class AdmanPlayerServiceTest {
    /**
     * Written from the service's callback and read on the test thread, hence the copy-on-write
     * list.
     */
    private final List<String> stopped = new CopyOnWriteArrayList<>();
    private AdServer server;
    private AdmanPlayerService service;

    @After
    public void shutdown() throws Exception {
        // server is set in start(), which every test calls first.
        server.shutdown();
    }

    /** Creates the service over the stand-in server, with a callback noting onAdStopped; waits for READY. */
    private void start() throws Exception {
        server = Device.server("voice.xml");
        service = Robolectric.buildService(AdmanPlayerService.class).create().get();
        // Exactly one READY line must appear; the callback is attached only after that, so it sees
        // later events only.
        assertTrue(Device.runUntil(() -> logs("onAdmanEvent: READY") == 1, 10000));
        service.setCallback(new AdmanPlayerService.AdmanCallback() {
            public void onLog(String log) {}
            public void onAdStarted() {}
            public void onAdReady() {}
            public void onAdStopped() { stopped.add("stopped"); }
        });
    }

    /**
     * Counts every log line under the tag whose message starts with the prefix; the counts add up
     * over a test, so later assertions compare running totals.
     */
    private static long logs(String prefix) {
        return ShadowLog.getLogsForTag("DAP_Service").stream().filter(item -> item.msg.startsWith(prefix)).count();
    }

    /**
     * True once the Adman has a player in the given state within 3 s; the player may still be null
     * before the ad is played.
     */
    private boolean playerIn(Player.State state) throws InterruptedException {
        return Device.runUntil(() -> service.getAdman().getPlayer() != null
                && service.getAdman().getPlayer().getState() == state, 3000);
    }

    private void command(String action) {
        // Flags 0 and start id 1 stand in for a normal start command.
        service.onStartCommand(new Intent(action), 0, 1);
    }

    private AudioManager audio() {
        return RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    }

    @Test
    public void createBuildsVoiceAdmanAndLoadsAd() throws Exception {
        start();
        VastRequest request = service.getAdman().getRequest();
        // Checks the request the service built for itself: placement, voice type, and the ad and
        // statistics servers both at the local base URL, with the voice server from its own URL.
        assertEquals(869, (int) request.placementId);
        assertEquals(AdType.VOICE, request.adType);
        assertEquals(server.getBaseUrl(), request.server.adServer);
        assertEquals(server.getBaseUrl(), request.server.statServer);
        assertEquals(server.getVoiceUrl(), request.server.voiceServer);
        assertTrue(service.getAdman().findComponent("voice") instanceof VoiceModule);
        assertTrue(server.waitFor("/v6/vast/869?", 1000));
        // The query of a recorded request must carry type=voice.
        assertTrue(server.paths().toString().contains("type=voice"));
    }

    @Test
    public void commandsStartStopPauseResume() throws Exception {
        start();
        command("start");
        // The "start" command makes the service request audio focus with itself as the listener.
        assertSame(service, shadowOf(audio()).getLastAudioFocusRequest().listener);
        // The condition is never true, so this only lets 500 ms of looper time pass before
        // checking that "start" began nothing.
        Device.runUntil(() -> false, 500);
        assertFalse("start plays only an active ad", service.getAdman().isActive());

        service.playAd();
        assertTrue(playerIn(Player.State.PLAYING));
        // From a pause, both "resume" and "start" bring the player back to PLAYING.
        for (String action : new String[]{"resume", "start"}) {
            command("pause");
            assertTrue(playerIn(Player.State.PAUSED));
            command(action);
            assertTrue(action, playerIn(Player.State.PLAYING));
        }
        service.onStartCommand(null, 0, 2); // the system restarting the sticky service
        command("stop");
        // onAdStopped has already been called when the stop command returns, while the Adman goes
        // inactive later, hence the polling on the next line.
        assertFalse(stopped.isEmpty());
        assertTrue(Device.runUntil(() -> !service.getAdman().isActive(), 3000));
        // Stopping gives up audio focus with the same listener that requested it.
        assertSame(service, shadowOf(audio()).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void focusLossStopsTransientLossPausesGainResumesUnlessAfterDuck() throws Exception {
        start();
        service.playAd();
        assertTrue(playerIn(Player.State.PLAYING));
        // A transient loss is logged as a pause that leaves the Adman alone.
        service.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(1, logs("CMD pause, withAdman: false"));
        // The ad is left to Adman's own focus listener (its focus request makes this loss).
        assertTrue(playerIn(Player.State.PLAYING));
        service.onAudioFocusChange(AUDIOFOCUS_GAIN);
        // Gain after a transient loss resumes once.
        assertEquals(1, logs("resume, "));
        service.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        service.onAudioFocusChange(AUDIOFOCUS_GAIN);
        // Gain after a duckable loss adds no resume, so the running count stays at 1.
        assertEquals(1, logs("resume, "));

        // A permanent loss stops the ad as the stop command does.
        service.onAudioFocusChange(AUDIOFOCUS_LOSS);
        assertFalse(stopped.isEmpty());
        assertTrue(Device.runUntil(() -> !service.getAdman().isActive(), 3000));
        service.onAudioFocusChange(AUDIOFOCUS_GAIN);
        // After the stop, a new gain resumes again and the count reaches 2; only a gain that
        // follows ducking is ignored.
        assertEquals(2, logs("resume, "));
    }
}
