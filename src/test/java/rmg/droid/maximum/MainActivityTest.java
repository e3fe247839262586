/*
 * Tests MainActivity with the AdmanPlayerService it binds. Robolectric builds the service against
 * a local AdServer serving voice.xml, its binder is registered so the activity's bind reaches that
 * instance, and a listener records every Adman state. The tests cover the microphone permission
 * prompt, the player view added and released with the binding, unbinding on destroy, the timed
 * start through the Flutter method channel, and what closing an ad clears.
 */
package rmg.droid.maximum;

import static android.Manifest.permission.RECORD_AUDIO;
import static com.pelrorio.adman.event.AdmanEvent.AdmanState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import com.example.rmg_maximum_flutter.services.AdmanPlayerService;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.ui.layout.LayoutSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import adserver.AdServer;
import io.flutter.plugin.common.MethodChannel;
import testsupport.Device;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the listener that startService adds; tests poll it through Device.runUntil.
     */
    private final List<AdmanEvent.AdmanState> states = new CopyOnWriteArrayList<>();
    private AdServer server;
    private AdmanPlayerService service;

    @After
    public void shutdown() throws Exception {
        // server is null when a test never called startService, as in the permission test.
        if (server != null) server.shutdown();
    }

    /** The service is created (it loads voice.xml), its binder registered for binding; waits for READY. */
    private void startService() throws Exception {
        server = Device.server("voice.xml");
        Intent intent = new Intent(app, AdmanPlayerService.class);
        service = Robolectric.buildService(AdmanPlayerService.class, intent).create().get();
        // Without this mapping the activity's bindService would not reach the service built above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, AdmanPlayerService.class), service.onBind(intent));
        service.getAdman().addListener(e -> states.add(e.getType()));
        assertTrue(Device.runUntil(() -> states.contains(READY), 10000));
    }

    /**
     * Returns the first view under the decor view that shows the string resource's text, or null
     * when none does.
     */
    private static View withText(MainActivity activity, int resId) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(resId), View.FIND_VIEWS_WITH_TEXT);
        return views.isEmpty() ? null : views.get(0);
    }

    /**
     * Reads the private adActive field by reflection; a missing field or an access failure fails
     * the test as an AssertionError.
     */
    private static boolean adActive(MainActivity activity) {
        try {
            java.lang.reflect.Field field = MainActivity.class.getDeclaredField("adActive");
            field.setAccessible(true);
            return field.getBoolean(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void idle(long millis) {
        // Moves the main looper clock forward by millis and runs the tasks that come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void withoutMicrophoneAsksOrShowsRationaleWhoseOkAsks() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // With no rationale flag, creating the activity requests RECORD_AUDIO at once and shows no
        // rationale.
        assertArrayEquals(new String[]{RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(withText(activity, R.string.permission_record_audio_rationale));

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // Each activity has its own shadow, so null here means this new one has not asked yet.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNotNull(withText(activity, R.string.permission_record_audio_rationale));
        // The rationale's OK button makes the request.
        withText(activity, R.string.ok).performClick();
        assertArrayEquals(new String[]{RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void bindAddsPlayerViewShowsActiveAdAndDisconnectReleasesAll() throws Exception {
        startService();
        service.playAd();
        assertTrue(Device.runUntil(() -> states.contains(STARTED), 5000));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup binds the service, which adds the banner; this is polled for up to 1 s.
        assertTrue(Device.runUntil(() -> activity.findViewById(R.id.adman_banner) != null, 1000));
        assertTrue(service.getAdman().getComponent(LayoutSet.simpleName, LayoutSet.class) instanceof LayoutSet);
        assertSame(activity, service.getCallback());

        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        // Calls the disconnect callback directly rather than having the activity unbind.
        connection.onServiceDisconnected(new ComponentName(app, AdmanPlayerService.class));
        // 100 ms on the main looper lets the work that came due run before the checks.
        idle(100);
        assertNull(service.getCallback());
        assertNull(service.getAdman().findComponent(LayoutSet.simpleName));
        assertNull(activity.findViewById(R.id.adman_banner));
        // The activity still unbinds the dropped connection.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
    }

    @Test
    public void destroyUnbindsTheService() throws Exception {
        startService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
        // After 100 ms of looper time the binding is up and the activity is the callback.
        assertSame(controller.get(), service.getCallback());
        controller.pause().stop().destroy();
        assertNull(service.getCallback());
        // Exactly one unbind: the connection from setup.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void doStartAdmanAnnouncesAfter15sAndPlaysASecondLater() throws Exception {
        startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(activity, service.getCallback());
        List<String> calls = new CopyOnWriteArrayList<>();
        // Records the calls on their way to the activity.
        service.setCallback(new AdmanPlayerService.AdmanCallback() {
            public void onLog(String log) { activity.onLog(log); }
            public void onAdStarted() { calls.add("started"); activity.onAdStarted(); }
            public void onAdReady() { calls.add("ready"); activity.onAdReady(); }
            public void onAdStopped() { calls.add("stopped"); activity.onAdStopped(); }
        });
        // The channel call answers before invokeMethod returns, since answers is checked right
        // after it.
        List<Object> answers = new ArrayList<>();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().invokeMethod(
                "flutter.native/helper", "doStartAdman", null, new MethodChannel.Result() {
                    public void success(Object result) { answers.add(result); }
                    public void error(String code, String message, Object details) { answers.add(message); }
                    public void notImplemented() { answers.add("notImplemented"); }
                });
        assertEquals(Arrays.asList(true), answers);

        // Trace: nothing by 14.9 s, ready by 15.1 s with no can_show request yet, and by 16.1 s
        // the ad plays.
        idle(14900);
        assertTrue(calls.isEmpty());
        idle(200);
        assertEquals(Arrays.asList("ready"), calls);
        assertFalse(server.paths().toString().contains("/live/can_show"));
        idle(1000);
        assertTrue(server.waitFor("/live/can_show", 5000));
        // One from the service's play, one from the STARTED event.
        assertTrue(Device.runUntil(() -> calls.size() == 3, 5000));
        assertEquals(Arrays.asList("ready", "started", "started"), calls);
        assertTrue(states.contains(STARTED));
        assertTrue(adActive(activity));
    }

    @Test
    public void adEndDropsFocusAndClearsActivityFlags() throws Exception {
        startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // showAd puts the ad on screen, and its close button shows up within 5 s.
        service.showAd();
        assertTrue(Device.runUntil(() -> activity.findViewById(R.id.adman_close) != null, 5000));
        assertTrue(adActive(activity));
        AudioManager audio = app.getSystemService(AudioManager.class);

        // Closing skips the ad; the SKIPPED state is awaited before the focus and flag checks.
        activity.findViewById(R.id.adman_close).performClick();
        assertTrue(Device.runUntil(() -> states.contains(SKIPPED), 5000));
        // The service itself was the last audio focus listener given up.
        assertSame(service, shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertFalse(adActive(activity));
    }
}
