/*
 * Plays dialog ads end to end through the Ad harness of VoiceModuleTest. Answers are fed by
 * microphone source or by button, and the test counts the tracking hits each dialog step leaves on
 * the test server. The last test then walks a ResponseTracker directly over an inline VAST string.
 * The harness is kept in a field so the teardown can close whatever a test leaves running.
 */
package com.pelrorio.adman.voice2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioRecord;
import android.provider.CalendarContract;

import com.pelrorio.adman.event.ControlEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.loader.XmlLoader;
import app.model.Panel;
import app.model.VastInlineAd;
import app.player.Player;
import app.vast.VastParser;
import testsupport.Device;

/** The dialog tree (dialog.xml) walked one step per answer, through Adman and VoiceModule as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class ResponseTrackerTest {
    private VoiceModuleTest.Ad ad;

    @After
    public void tearDown() throws Exception {
        if (ad != null) ad.close();
    }

    // yes → offer (audio, calendar; listens on) → yes → call (dial, SMS; no transitions: completes).
    @Test
    public void yesYesWalksToTheCallStep() throws Exception {
        // A null voice server makes the harness use the test server's own voice URL.
        ad = new VoiceModuleTest.Ad("dialog.xml", null);
        assertTrue(ad.listening());
        // IntroAudio plays while the ad waits; ResponseDelay -2 then starts listening before the ad's end.
        assertTrue(ad.played.contains("intro.mp3"));
        assertEquals("the ad plays on while listening", Player.State.PLAYING, ad.adman.getPlayer().getState());
        assertTrue(ad.completed(1));
        // Two hits here, against one for VoiceModuleTest's single-answer ad and three in the
        // silence walk below with its three listenings.
        assertEquals(2, ad.hits("/adman/v2?language=en-US"));
        assertEquals(1, ad.hits("/track/dialog/step_offer"));
        assertEquals(1, ad.hits("/track/dialog/step_call"));
        // The two paths are summed, so a hit on either one fails the test.
        assertEquals(0, ad.hits("/track/dialog/step_bye") + ad.hits("/track/dialog/step_goodbye"));
        assertTrue(ad.played.containsAll(Arrays.asList("offer.mp3", "mic_on.mp3", "mic_off.mp3")));
        // The first insert on the content resolver is the calendar event the offer step adds.
        ContentValues event = shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getInsertStatements().get(0).getContentValues();
        assertEquals("Sale", event.getAsString(CalendarContract.Events.TITLE));
        Intent sms = shadowOf(ad.activity).getNextStartedActivity(); // the latest first
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5550100", sms.getDataString());
        assertEquals("Send me the offer", sms.getStringExtra("sms_body"));
        // The dial intent was started before the SMS one, so it comes out second.
        Intent dial = shadowOf(ad.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());
    }

    // yes → offer; silence → the repeat entry keeps the offer step; no (button) → bye, whose media plays.
    @Test
    public void silenceRepeatsTheStepAndNoPlaysTheByeMedia() throws Exception {
        ad = new VoiceModuleTest.Ad("dialog.xml", null);
        // Each listening opens the microphone anew: a tone, then silence, both at once; then a tone at a
        // device's pace, so that the server does not answer before the button.
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sessions = new ConcurrentHashMap<>();
        // computeIfAbsent reads the size before the new record is stored. The first record gets
        // Device.source(true), the second Device.source(false), and every later one an endless
        // tone. A record that asks again keeps its own source.
        ShadowAudioRecord.setSourceProvider(record -> sessions.computeIfAbsent(record, r ->
                sessions.size() < 2 ? Device.source(sessions.isEmpty()) : VoiceModuleTest.tone(Integer.MAX_VALUE)));
        // Three sessions mean the third listening is open, which is when the button must land.
        assertTrue(Device.runUntil(() -> sessions.size() == 3 && ad.adman.isRecording(), 30000));
        ad.adman.getEventDispatcher().dispatch(new ControlEvent(ControlEvent.ControlAction.CLICK_NEGATIVE));
        assertTrue(ad.completed(1));
        assertEquals(3, ad.hits("/adman/v2?language=en-US"));
        // The offer step is tracked twice: once on entering it, and once more when the silence
        // keeps it.
        assertEquals(2, ad.hits("/track/dialog/step_offer"));
        assertEquals(1, ad.hits("/track/dialog/step_bye"));
        assertEquals(0, ad.hits("/track/dialog/step_call"));
        assertTrue(ad.played.contains("bye.mp3"));
    }

    // A second unknown in a row goes back to the step the first one left and takes its unknown2 transition, at the
    // root and past it; a step without ResponseUrl keeps the endpoint of the last one that had it; a transition
    // without a step is passed over when a step is looked up.
    @Test
    public void secondUnknownTakesUnknown2FromTheStepBefore() throws Exception {
        // One root step with a voice ResponseUrl. Its silence transition has no step, and its
        // unknown, unknown2 and positive transitions lead to again, bye and offer.
        String vast = "<VAST version=\"3.0\"><Ad id=\"u\"><InLine><AdSystem>t</AdSystem><AdTitle>t</AdTitle>"
                + "<Creatives><Creative><Linear/></Creative></Creatives><Extensions>"
                + "<Extension type=\"dialog\"><Dialog><Step id=\"root\"><ResponseUrl>ws://voice/root</ResponseUrl><Transitions>"
                + "<Transition action=\"silence\"/>"
                + step("unknown", "again", "<Transitions>" + step("positive", "yes", "") + "</Transitions>")
                + step("unknown2", "bye", "")
                + step("positive", "offer", "<Transitions>" + step("unknown", "again2", "") + step("unknown2", "bye2", "") + "</Transitions>")
                + "</Transitions></Step></Dialog></Extension></Extensions></InLine></Ad></VAST>";
        VastInlineAd session = (VastInlineAd) VastParser.parseAds(XmlLoader.parseXml(
                new ByteArrayInputStream(vast.getBytes(StandardCharsets.UTF_8)))).get(0);
        // Built from the parsed ad alone, with null for the other two arguments.
        ResponseTracker tracker = new ResponseTracker(session, null, null);
        assertEquals("ws://voice/root", tracker.getEndpointUrl());
        Panel again = tracker.getResponse("unknown");
        // The first child is the link Value, which step sets to the step id.
        assertEquals("again", ((Panel.TextChild) again.children[0]).content);
        assertTrue(tracker.shouldContinue(again));
        assertEquals("ws://voice/root", tracker.getEndpointUrl());
        // A second unknown in a row goes back to root, whose unknown2 leads to bye, a step with no
        // transitions, so the walk stops.
        Panel bye = tracker.getResponse("unknown");
        assertEquals("bye", ((Panel.TextChild) bye.children[0]).content);
        assertFalse(tracker.shouldContinue(bye));

        tracker = new ResponseTracker(session, null, null);
        assertTrue(tracker.shouldContinue(tracker.getResponse("positive")));
        // Leaves offer for again2; the next unknown returns to offer and takes its unknown2, which
        // is bye2.
        tracker.getResponse("unknown");
        assertEquals("bye2", ((Panel.TextChild) tracker.getResponse("unknown").children[0]).content);
    }

    /**
     * Wraps a Step in a Transition for the action; the step's id and single link Value are the
     * same text, and the given markup follows Values inside the step.
     */
    private static String step(String action, String id, String transitions) {
        return "<Transition action=\"" + action + "\"><Step id=\"" + id + "\"><Values><Value type=\"link\">" + id
                + "</Value></Values>" + transitions + "</Step></Transition>";
    }
}
