/*
 * Builds a WebSocketClientImpl, but only for ws or wss endpoints.
 */
package app.speech.websocket;

public class WebSocketFactory {

    public static WebSocketClient create(WebSocketConfig config) {
        // The match is case-sensitive, and a Uri with no scheme returns null here and throws
        // NullPointerException.
        if(!config.getUri().getScheme().equals("wss") && !config.getUri().getScheme().equals("ws"))
            throw new UnsupportedOperationException("Unsupported endpoint scheme " + config.getUri().getScheme());

        return new WebSocketClientImpl(config);
    }
}
