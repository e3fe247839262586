/*
 * Checks the LayoutSet overlay that the Adman of AdmanPlayerService shows over an Activity. play()
 * creates the service against a local AdServer and adds the view as an Adman component. It then
 * records Adman, control and player events in seen, waits for READY, plays and keeps the layout
 * root. Tests click views by their ViewIds and check player state, visibility, tracking hits and
 * recorded events, and finally that the root is detached after a skip or completion. withLink
 * wraps a ViewHolder so that a host-supplied link text view counts as LINK_TEXT.
 */
package com.pelrorio.adman.banner;

import static com.pelrorio.adman.event.AdmanEvent.AdmanState.*;
import static com.pelrorio.adman.event.ControlEvent.ControlAction.*;
import static com.pelrorio.adman.ui.ViewIds.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.rmg_maximum_flutter.services.AdmanPlayerService;
import com.pelrorio.adman.AdmanApi;
import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.ui.ViewHolder;
import com.pelrorio.adman.ui.ViewHolderFactory;
import com.pelrorio.adman.ui.ViewKey;
import com.pelrorio.adman.ui.ViewRef;
import com.pelrorio.adman.ui.layout.LayoutSet;
import com.pelrorio.adman.voice2.VoiceEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import adserver.AdServer;
import app.player.Player;
import testsupport.Device;

@RunWith(RobolectricTestRunner.class)
public class PlayerViewTest {
    /**
     * Holds event types, or the mode of control events that carry one.
     */
    private final List<Object> seen = new CopyOnWriteArrayList<>();
    /**
     * The overlay must attach to this activity's content view, as play() asserts.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private AdServer server;
    private AdmanPlayerService service;
    private AdmanApi adman;
    private View root;

    /** The service builds Adman and loads the ad, the view joins as on bind, the ad plays once READY. */
    private void play(String vast, LayoutSet view) throws Exception {
        // Reuses a server a test created earlier, so media info registered under its base URL
        // still applies.
        if (server == null) server = Device.server(vast);
        service = Robolectric.buildService(AdmanPlayerService.class).create().get();
        adman = service.getAdman();
        adman.addComponent(view);
        adman.addListener(e -> seen.add(e.getType()));
        // A control event with a mode records the mode, such as ADMAN_VOICE, instead of its type.
        adman.getEventDispatcher().addListener(ControlEvent.controlType, e -> seen.add(e.mode != null ? e.mode : e.getType()));
        adman.getEventDispatcher().addListener(PlayerEvent.playerType, e -> seen.add(e.getType()));
        assertTrue(Device.runUntil(() -> seen.contains(READY), 20000));
        service.playAd();
        assertTrue(Device.runUntil(() -> seen.contains(STARTED), 5000));
        root = view.getLayoutView();
        // The root hangs directly under android.R.id.content.
        assertSame(activity.findViewById(android.R.id.content), root.getParent());
    }

    private View v(int id) {
        return root.findViewById(id);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void voiceAdOverlayShowsControlsBannerLinkTimeAndSkips() throws Exception {
        TextView link = new TextView(activity);
        LayoutSet view = new LayoutSet(activity) {
            @Override
            public ViewHolderFactory getViewHolderFactory() {
                // Every holder the default factory creates is wrapped to add the link.
                return (mode, a) -> withLink(super.getViewHolderFactory().create(mode, a), link);
            }
        };
        play("voice.xml", view);
        // While playing, play is hidden and pause is shown; a pause click swaps them.
        assertEquals(View.GONE, v(adman_play).getVisibility());
        v(adman_pause).performClick();
        assertEquals(Player.State.PAUSED, adman.getPlayer().getState());
        assertEquals(View.VISIBLE, v(adman_play).getVisibility());
        assertEquals(View.GONE, v(adman_pause).getVisibility());

        assertTrue(server.waitFor("/media/banner.png", 5000));
        // The banner image is fetched from the server, and the check waits until its bitmap is
        // set.
        assertTrue(Device.runUntil(() -> view.banner.getBitmap() != null, 3000));
        assertSame(v(adman_banner), view.banner.getParent());
        assertEquals(View.VISIBLE, v(adman_banner).getVisibility());
        view.banner.performClick();
        v(adman_response_positive).performClick();
        v(adman_response_negative).performClick();
        // Clicking the banner gives the ADMAN_VOICE control mode, and the two response buttons
        // give the positive and negative click actions.
        assertTrue(seen.containsAll(List.of(ControlEvent.ControlType.ADMAN_VOICE, CLICK_POSITIVE, CLICK_NEGATIVE)));

        // The link view shows the ad's text and opens an ACTION_VIEW intent for the click-through,
        // whose {base} now holds the server address, and it also hits click tracking.
        assertEquals("Visit the shop", link.getText().toString());
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(server.getBaseUrl() + "/click/voice", intent.getDataString());
        assertTrue(server.waitFor("/track/voice/click", 3000));

        v(adman_play).performClick();
        assertEquals(Player.State.PLAYING, adman.getPlayer().getState());
        assertEquals(View.VISIBLE, v(adman_pause).getVisibility());
        TextView left = (TextView) v(adman_left);
        // The remaining-time text must count down to 00:02, which shows playback has advanced.
        assertTrue(Device.runUntil(() -> "00:02".equals(left.getText().toString()), 3000));
        int position = adman.getPlayer().getCurrentPosition();
        v(adman_restart).performClick();
        // Restart must move the position back below the value read just before, within 300 ms.
        assertTrue(Device.runUntil(() -> adman.getPlayer().getCurrentPosition() < position, 300));

        // On this skippable voice ad, close skips: SKIPPED fires, the skip URL is hit and the
        // overlay detaches.
        v(adman_close).performClick();
        assertTrue(Device.runUntil(() -> seen.contains(SKIPPED), 5000));
        assertTrue(server.waitFor("/track/voice/skip", 3000));
        assertNull(root.getParent());
    }

    /** The holder plus a link text view, as a host layout may have. */
    private static ViewHolder withLink(ViewHolder holder, TextView link) {
        // A generated id lets getViewRef recognise clicks on the link.
        link.setId(View.generateViewId());
        // The link is put inside the holder's container, so it is part of the overlay hierarchy.
        holder.findView(ViewKey.CONTAINER).addView(link);
        return new ViewHolder() {
            public <T extends View> T findView(ViewKey<T> key) {
                // The unchecked cast only ever returns the link for LINK_TEXT; every other key
                // goes to the wrapped holder.
                return key == ViewKey.LINK_TEXT ? (T) link : holder.findView(key);
            }

            public <T extends View> boolean hasView(ViewKey<T> key) {
                return key == ViewKey.LINK_TEXT || holder.hasView(key);
            }

            public ViewRef getViewRef(int id) {
                // Maps the link's id back to a LINK_TEXT reference, so the view routes its clicks;
                // other ids go to the wrapped holder.
                return id == link.getId() ? new ViewRef<>(ViewKey.LINK_TEXT, link) : holder.getViewRef(id);
            }
        };
    }

    @Test
    @Config(qualifiers = "land")
    public void listeningShowsMicThenProcessingInTheVoiceLayout() throws Exception {
        List<String> shown = new CopyOnWriteArrayList<>();
        play("voice.xml", new LayoutSet(activity));
        // Each entry is the voice event type, then the visibility constants of mic, progress and
        // response container, then whether the root is attached. The constants are VISIBLE 0,
        // INVISIBLE 4 and GONE 8.
        adman.getEventDispatcher().addListener(VoiceEvent.VOICE, e -> shown.add(e.getType() + " " + v(adman_mic_active).getVisibility()
                + v(adman_voice_progress).getVisibility() + v(adman_response_container).getVisibility() + (root.getParent() != null)));
        // In landscape the voice layout is still vertical.
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) root).getOrientation());
        // Waits up to 90 s for the voice dialog and the ad to finish.
        assertTrue(Device.runUntil(() -> seen.contains(COMPLETED), 90000));
        // START shows the mic, hides the progress and shows the responses. STOP swaps the mic for
        // the progress, and RESPONSE hides all three while the overlay stays attached.
        assertEquals("START 040true", shown.get(0));
        assertTrue(shown.contains("STOP 404true") && shown.contains("RESPONSE 444true"));
        assertNull(root.getParent());
    }

    @Test
    @Config(qualifiers = "land")
    public void plainAdHidesControlsAndCloseableCloseResumes() throws Exception {
        // The server is created before play so first.mp3 can be given 9000 ms under its base URL;
        // play then reuses it.
        server = Device.server("two_ads.xml");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.getBaseUrl() + "/media/first.mp3"),
                new ShadowMediaPlayer.MediaInfo(9000, 0));
        play("two_ads.xml", new LayoutSet(activity));
        // A plain ad in landscape gets a horizontal layout.
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) root).getOrientation());
        for (int id : new int[]{adman_play, adman_pause, adman_restart, adman_response_positive, adman_response_negative}) {
            assertEquals(View.GONE, v(id).getVisibility());
        }
        // The first ad becomes CLOSEABLE within 8 s of its 9 s run.
        assertTrue(Device.runUntil(() -> seen.contains(PlayerEvent.PlayerState.CLOSEABLE), 8000));
        service.pauseAdman();
        assertEquals(Player.State.PAUSED, adman.getPlayer().getState());
        // Closing while paused on a closeable ad detaches the overlay and resumes playback without
        // a SKIP action.
        v(adman_close).performClick();
        assertNull(root.getParent());
        assertEquals(Player.State.PLAYING, adman.getPlayer().getState());
        assertFalse(seen.contains(SKIP));
    }
}
