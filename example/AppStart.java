/*
 * The start: does the host's part (Android through Robolectric, Flutter through the stand-in of
 * stubs/) and no more. It starts the stand-in server, points adman.server at it, grants the
 * microphone, gives the media player and the microphone what a device would, registers the service
 * for binding, launches MainActivity, invokes doStartAdman on the channel as the Dart side would and
 * lets the clock run until the ad has ended, printing the app's log. It asserts nothing.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.example.rmg_maximum_flutter.services.AdmanPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import adserver.AdServer;
import io.flutter.plugin.common.MethodChannel;
import rmg.droid.maximum.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        AdServer server = new AdServer();
        System.setProperty("adman.server", server.start());

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        for (String url : server.mediaUrls()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(6000, 100));
        }
        // The microphone hears a 440 Hz tone: someone answering.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = offsetInBytes; i + 1 < offsetInBytes + sizeInBytes; i += 2) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 16000));
                    audioData[i] = (byte) value;
                    audioData[i + 1] = (byte) (value >> 8);
                }
                return sizeInBytes;
            }
        });

        Intent intent = new Intent(app, AdmanPlayerService.class);
        ServiceController<AdmanPlayerService> service = Robolectric.buildService(AdmanPlayerService.class, intent).create();
        IBinder binder = service.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, AdmanPlayerService.class), binder);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().invokeMethod(
                "flutter.native/helper", "doStartAdman", null, new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        System.out.println("doStartAdman answered " + result);
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        System.out.println("doStartAdman failed: " + message);
                    }

                    @Override
                    public void notImplemented() {
                        System.out.println("doStartAdman not implemented");
                    }
                });

        // Until the service logs the ad's end (or two minutes of the app's clock have passed).
        for (int i = 0; i < 1200 && !ended(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        System.out.println("The service's callback is MainActivity: " + (service.get().getCallback() == activity));
        System.out.println("Requests the servers got: " + server.paths());
        System.out.println("Voice frames: " + server.voiceFrames().size());
        server.shutdown();
    }

    private static boolean ended() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DAP_Service")) {
            if (item.msg.matches("onAdmanEvent: (COMPLETED|SKIPPED|FAILED|NONE)")) return true;
        }
        return false;
    }
}
