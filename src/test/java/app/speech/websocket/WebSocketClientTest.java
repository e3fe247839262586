/*
 * Runs WebSocketClientImpl twice against a local test server to check that one client can be
 * started again after stopping. The server records the frames it receives as strings such as
 * "audio 320" and "close". The test polls that list and an audio-stop counter.
 */
package app.speech.websocket;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.function.BooleanSupplier;

import adserver.AdServer;
import app.speech.SpeechClient;
import app.speech.messages.ResultMessage;
import app.speech.messages.StartMessage;
import app.speech.messages.TranscriptMessage;

@RunWith(RobolectricTestRunner.class)
public class WebSocketClientTest {

    /**
     * Polls every 20 ms for up to 5 s, then checks once more, so a condition met right at the
     * deadline still counts.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    // A client started again after the server's audio.stop streams its audio anew; stop() while the send task waits
    // for audio ends the task and closes the socket.
    @Test
    public void restartSendsAudioAndStopClosesTheSocket() throws Exception {
        AdServer server = new AdServer();
        server.start();
        SpeechClient.Builder options = new SpeechClient.Builder().setEndpoint(server.getVoiceUrl())
                .setRequestInfo(new StartMessage(1, 869, "voice-1", 2.0, "device", null, true)).setCompressAudio(false);
        WebSocketClientImpl client = new WebSocketClientImpl(WebSocketConfig.fromOptions(options));
        // An array, because the anonymous listener cannot assign a local variable.
        int[] audioStops = new int[1];
        client.setListener(new WebSocketClient.Listener() {
            public void onAudioStop() { audioStops[0]++; }
            public void onResult(ResultMessage result, String info) {}
            public void onTranscript(TranscriptMessage message) {}
            public void onError(String error, Throwable err) {}
            public void onTimeout() {}
        });
        // The list the server appends to; it is cleared between rounds.
        List<String> frames = server.voiceFrames();
        client.start();
        // 32000 bytes of audio, after which the test waits for exactly one audio.stop.
        client.getAudioQueue().put(ByteBuffer.wrap(new byte[32000]));
        assertTrue(waitFor(() -> audioStops[0] == 1));
        client.stop();
        assertTrue(waitFor(() -> frames.contains("close")));

        // Clearing drops the first round's close, so the next check sees only the second one.
        frames.clear();
        client.start();
        // After the restart these 320 bytes must arrive as a new audio frame.
        client.getAudioQueue().put(ByteBuffer.wrap(new byte[320]));
        assertTrue(waitFor(() -> frames.contains("audio 320")));
        client.stop();
        assertTrue(waitFor(() -> frames.contains("close")));
        server.shutdown();
    }
}
