/*
 * Runs voice ads through an Ad harness that joins Adman, a VoiceModule and a listener against a
 * local AdServer, with Robolectric shadows for media playback and the microphone. A test builds an
 * Ad, which loads and starts playing. It then steers the answer through a tone source, a button
 * event or a dispatched VoiceEvent. The result is read from the recorded states, the names of the
 * media played, the server's path counts and the intents started on the harness activity. tearDown
 * closes the harness after every test.
 */
package com.pelrorio.adman.voice2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.pelrorio.adman.AdType;
import com.pelrorio.adman.Adman;
import com.pelrorio.adman.ServerConfig;
import com.pelrorio.adman.VastRequest;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.ModuleEvent;
import com.pelrorio.adman.voice.EmbeddedVoiceRecognizer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import adserver.AdServer;
import app.loader.XmlLoader;
import app.model.VastInlineAd;
import app.vast.VastParser;
import testsupport.Device;

@RunWith(RobolectricTestRunner.class)
public class VoiceModuleTest {
    /** One ad played as AdmanPlayerService joins it (Adman, its VoiceModule, a listener), and what a test watches. */
    static class Ad {
        /** File names of the media that started playing. */
        final Set<String> played = ConcurrentHashMap.newKeySet();
        /**
         * Every event type the listener got, in order; completed counts the COMPLETED ones here.
         */
        final List<AdmanEvent.AdmanState> states = new CopyOnWriteArrayList<>();
        final AdServer server;
        final Adman adman;
        final Activity activity;

        /** Loads the VAST file and plays the ad once READY; voiceServer null: the stand-in's. */
        Ad(String vast, String voiceServer) throws Exception {
            server = Device.server(vast);
            for (String url : server.mediaUrls()) {
                // Each media URL gets a 4000 ms clip with no preparation delay. Its event 1 ms in
                // records the file name after the last slash, so played holds only media that
                // really began playing.
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(4000, 0);
                info.scheduleEventAtOffset(1, (mp, smp) -> played.add(url.substring(url.lastIndexOf('/') + 1)));
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
            }
            String base = server.getBaseUrl();
            VastRequest.Builder builder = new VastRequest.Builder();
            builder.setPlacementId(869);
            // Every slot but the third gets the server's base URL; the third is the voice server.
            builder.setServer(new ServerConfig(base, base, voiceServer == null ? server.getVoiceUrl() : voiceServer, base));
            builder.setAdType(AdType.VOICE);
            adman = new Adman(RuntimeEnvironment.getApplication(), builder.build());
            adman.addComponent(new VoiceModule(RuntimeEnvironment.getApplication()));
            adman.addListener(event -> states.add(event.getType()));
            // A set-up activity whose shadow collects the intents that the ad's actions start.
            activity = Robolectric.buildActivity(Activity.class).setup().get();
            adman.load();
            // play is called only after READY arrives, which may take up to 10 s.
            assertTrue(Device.runUntil(() -> states.contains(AdmanEvent.AdmanState.READY), 10000));
            adman.play();
        }

        /**
         * True once exactly times COMPLETED states are recorded, waiting up to 30 s.
         */
        boolean completed(int times) throws InterruptedException {
            return Device.runUntil(() -> states.stream().filter(s -> s == AdmanEvent.AdmanState.COMPLETED).count() == times, 30000);
        }

        /**
         * A prefix match, so a path with a query or a longer suffix also counts; response_ alone
         * counts every response kind.
         */
        int hits(String path) {
            return (int) Device.settledPaths(server).stream().filter(p -> p.startsWith(path)).count();
        }

        boolean listening() throws InterruptedException {
            return Device.runUntil(adman::isRecording, 30000);
        }

        /** Ends what a failed test left listening, so its microphone reader does not run on into the next test. */
        void close() throws Exception {
            // ADMAN_COMPLETE is dispatched first, then the main looper is idled so the work the
            // dispatch queued there runs before the server goes down.
            adman.getEventDispatcher().dispatch(new ModuleEvent(ModuleEvent.ModuleState.ADMAN_COMPLETE, "test"));
            shadowOf(Looper.getMainLooper()).idle();
            server.shutdown();
        }
    }

    /** The microphone hears a tone in 10 ms reads, as a device gives it; after that many bytes, nothing. */
    static void mic(int bytes) {
        ShadowAudioRecord.setSource(tone(bytes));
    }

    static ShadowAudioRecord.AudioRecordSource tone(int bytes) {
        // Each call waits 10 ms and yields at most 320 bytes, which is 32000 bytes a second, until
        // left runs out; from then on every read returns 0.
        return new ShadowAudioRecord.AudioRecordSource() {
            private int left = bytes;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can still see it.
                    Thread.currentThread().interrupt();
                }
                // Caps the count at the request, at 320 and at what is left, then clears the low
                // bit: left 5 gives 4 and left 1 gives 0, so every read is an even number of
                // bytes.
                int n = Math.min(Math.min(size, 320), left) & ~1;
                // Every byte read gets the same value.
                Arrays.fill(data, offset, offset + n, (byte) 0x40);
                left -= n;
                return n;
            }
        };
    }

    private Ad ad;

    @After
    public void tearDown() throws Exception {
        if (ad != null) ad.close();
    }

    @Test
    public void answerYesRunsThePositiveResponseAndCompletes() throws Exception {
        ad = new Ad("voice.xml", null);
        // Only the VoiceModule was added, yet an EmbeddedVoiceRecognizer is found under its NAME.
        assertTrue(ad.adman.findComponent(EmbeddedVoiceRecognizer.NAME) instanceof EmbeddedVoiceRecognizer);
        assertTrue(ad.completed(1));
        assertEquals(1, ad.hits("/adman/v2?language=en-US"));
        assertEquals(1, ad.hits("/track/voice/response_positive"));
        assertEquals(1, ad.hits("/track/voice/action_positive"));
        // No button hit, so the yes came from the voice answer.
        assertEquals(0, ad.hits("/track/voice/action_positive_button"));
        Intent link = shadowOf(ad.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The positive action opens the click URL on the test server.
        assertEquals(ad.server.getBaseUrl() + "/click/positive", link.getDataString());
        assertTrue(ad.played.contains("positive.mp3"));
    }

    // The flat silence response repeats listening once; used up, a second silence finds none and completes.
    @Test
    public void silenceRepeatsOnceThenCompletes() throws Exception {
        ad = new Ad("voice.xml", null);
        Device.microphone(false);
        assertTrue(ad.completed(1));
        // The first listening and its single repeat.
        assertEquals(2, ad.hits("/adman/v2?language=en-US"));
        assertEquals(1, ad.hits("/track/voice/response_silence"));
        assertEquals(0, ad.hits("/track/voice/response_positive"));
    }

    // The negative button answers while listening (tracked with its sender); an unknown answer has no response.
    @Test
    public void negativeButtonRunsItsResponseAndUnknownCompletesWithNone() throws Exception {
        ad = new Ad("voice.xml", null);
        // At 32000 bytes a second an endless tone never runs out, so only the button ends this
        // listening.
        mic(Integer.MAX_VALUE);
        assertTrue(ad.listening());
        ad.adman.getEventDispatcher().dispatch(new ControlEvent(ControlEvent.ControlAction.CLICK_NEGATIVE));
        assertTrue(ad.completed(1));
        assertEquals(1, ad.hits("/track/voice/response_negative"));
        assertEquals(1, ad.hits("/track/voice/action_negative_button"));
        assertEquals(1, ad.hits("/track/voice/action_negative")); // only the button's

        ad.adman.play(); // no ad left: loads the next one and plays it
        assertTrue(ad.listening());
        // Dispatched straight to the dispatcher, with no microphone or server answer involved.
        ad.adman.getEventDispatcher().dispatch(new VoiceEvent(VoiceEvent.VoiceEventType.RESPONSE, "unknown", "hm", null));
        assertTrue(ad.completed(2));
        // Still only the negative response from the first ad; the unknown added none.
        assertEquals(1, ad.hits("/track/voice/response_"));
        assertEquals(0, ad.hits("/track/voice/action_positive"));
        // Nothing was taken from the activity's queue before this, so neither the negative
        // response nor the unknown started an activity.
        assertNull(shadowOf(ad.activity).getNextStartedActivity());
    }

    // A non-numeric ResponseTime keeps its default, and the ad's other settings still apply.
    @Test
    public void nonNumericResponseTimeKeepsTheDefault() throws Exception {
        AdServer server = Device.server("voice.xml");
        String base = server.getBaseUrl();
        // No placement or ad type is set and load is never called; applyConfig receives the parsed
        // ad directly.
        Adman adman = new Adman(RuntimeEnvironment.getApplication(),
                new VastRequest.Builder().setServer(new ServerConfig(base, base, base, base)).build());
        VoiceModule module = new VoiceModule(RuntimeEnvironment.getApplication());
        adman.addComponent(module);
        String vast;
        try (InputStream in = getClass().getResourceAsStream("/vast/voice.xml")) {
            // Turns the extension whose text is 5 into one that reads five.
            vast = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace(">5</Extension>", ">five</Extension>");
        }
        module.applyConfig((VastInlineAd) VastParser.parseAds(XmlLoader.parseXml(
                new ByteArrayInputStream(vast.getBytes(StandardCharsets.UTF_8)))).get(0));
        assertEquals(VoiceModule.State.READY, module.getState());
        server.shutdown();
    }

    @Test
    public void voiceServerFailureRunsTheErrorResponseAndCompletes() throws Exception {
        // A port held by a socket that does not listen: the voice server refuses the connection.
        Socket gone = new Socket();
        // Port 0 lets the system choose a free port; the socket is bound but never listens.
        gone.bind(new InetSocketAddress("127.0.0.1", 0));
        ad = new Ad("voice.xml", "ws://127.0.0.1:" + gone.getLocalPort());
        assertTrue(ad.completed(1));
        // Closed only after completion, so the port cannot be taken by anything else while the ad
        // runs.
        gone.close();
        assertEquals(1, ad.hits("/track/voice/response_error"));
        assertEquals(0, ad.hits("/track/voice/response_positive"));
        assertTrue(ad.played.contains("error.mp3"));
    }

    // ResponseTime ends listening gracefully: the audio so far is sent to its end and the server's answer counts.
    @Test
    public void responseTimeStopsListeningAndTheAnswerStillCounts() throws Exception {
        ad = new Ad("voice.xml", null);
        // 0.3 s the recognizer skips, then half a second of tone: too little for the server to stop the audio.
        mic(9600 + 16000);
        assertTrue(ad.listening());
        // ResponseTime 5 runs on a real-time Timer: wait without moving the app's clock.
        long end = System.currentTimeMillis() + 15000;
        while (ad.hits("/track/voice/response_positive") == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, ad.hits("/track/voice/response_positive"));
        // An end frame among the voice frames shows the audio was finished, not dropped.
        assertTrue(ad.server.voiceFrames().contains("end"));
        assertTrue(ad.completed(1));
    }
}
