/*
 * Holds the settings a WebSocket client is built from, copied once from a SpeechClient.Builder by
 * fromOptions and read back through getters. WebSocketClientImpl reads the URI, the start request
 * and the compression flag.
 */
package app.speech.websocket;

import android.net.Uri;

import app.speech.SpeechClient;
import app.speech.messages.StartMessage;

public class WebSocketConfig {
    private Uri uri;
    private StartMessage request;
    private int serverVadWindowMillis;
    private int searchingMaxDuration;
    private boolean compressAudio;

    public static WebSocketConfig fromOptions(SpeechClient.Builder options) {
        WebSocketConfig self = new WebSocketConfig();
        // The endpoint is turned into an android Uri through its string form, and the VAD window
        // below is narrowed with an int cast.
        self.uri = Uri.parse(options.endpoint.toString());
        self.request = options.requestInfo;
        self.serverVadWindowMillis = (int) options.serverVadWindowMillis;
        self.searchingMaxDuration = options.searchingMaxDurationMillis;
        self.compressAudio = options.compressAudio;
        return self;
    }

    public Uri getUri() {
        return uri;
    }

    public int getServerVadWindowMillis() {
        return serverVadWindowMillis;
    }

    public int getSearchingMaxDuration() {
        return searchingMaxDuration;
    }

    public StartMessage getRequest() {
        return request;
    }

    public boolean isCompressAudio() { return compressAudio; }
}
