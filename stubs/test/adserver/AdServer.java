/*
 * Stand-in for the ad, statistics and voice servers (ad services, not rebuilt): one plain server on
 * 127.0.0.1 over okhttp3 MockWebServer. It answers the ad request (/v6/vast/...) with the VAST file a
 * test picks from /vast/ on the class path (stubs/resources/vast), with {base} in it replaced by this
 * server's own URL; serves /vast/NAME (wrapper targets), the media and companion image under /media/,
 * answers /live/... statistics and every tracking or click hit with 200, records every request, and
 * hands each WebSocket upgrade (the voice path) to VoiceSocket.
 */
package adserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class AdServer {
    /** The VAST files under /vast/ on the class path. */
    private static final String[] VAST_FILES = {"voice.xml", "dialog.xml", "video.xml", "wrapper.xml", "two_ads.xml"};

    private static final String EMPTY_VAST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"3.0\"/>";

    private final MockWebServer server = new MockWebServer();
    private final List<RecordedRequest> requests = new ArrayList<>();
    private final List<String> voiceFrames = new CopyOnWriteArrayList<>();
    private volatile String vast = "voice.xml";
    private volatile int status = 200;
    private volatile String base;

    /** Starts on 127.0.0.1 at a free port and returns the base URL http://127.0.0.1:PORT. */
    public String start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        base = "http://127.0.0.1:" + server.getPort();
        return base;
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    public String getBaseUrl() {
        return base;
    }

    /** The voice server: the base with the ws scheme. */
    public String getVoiceUrl() {
        return "ws://127.0.0.1:" + server.getPort();
    }

    /** The VAST file answered to the following ad requests; a missing name answers an empty VAST (no ad). */
    public void setVast(String name) {
        vast = name;
    }

    /** The status of the following ad requests; anything but 200 answers that status with no body. */
    public void setStatus(int code) {
        status = code;
    }

    public List<RecordedRequest> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Path and query of every request so far, in order. */
    public List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (RecordedRequest request : requests()) {
            paths.add(request.getPath());
        }
        return paths;
    }

    /** The frames the voice sockets got, as VoiceSocket lists them ("audio N", "end", text frames). */
    public List<String> voiceFrames() {
        return voiceFrames;
    }

    /** Waits until a request whose path and query contain the text has come; false on timeout. */
    public boolean waitFor(String text, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (requests) {
            while (true) {
                for (RecordedRequest request : requests) {
                    if (request.getPath().contains(text)) return true;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                requests.wait(left);
            }
        }
    }

    /** The audio and video URLs the VAST files name, for the media player's media info. */
    public List<String> mediaUrls() {
        List<String> urls = new ArrayList<>();
        for (String name : VAST_FILES) {
            Matcher m = Pattern.compile("\\{base\\}(/media/[^<\\s]+\\.(mp3|m3u8))").matcher(read(name));
            while (m.find()) {
                if (!urls.contains(base + m.group(1))) urls.add(base + m.group(1));
            }
        }
        return urls;
    }

    private MockResponse answer(RecordedRequest request) {
        synchronized (requests) {
            requests.add(request);
            requests.notifyAll();
        }
        String path = request.getPath();
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            return new MockResponse().withWebSocketUpgrade(new VoiceSocket(voiceFrames));
        }
        if (path.startsWith("/v6/vast/")) {
            return status != 200 ? new MockResponse().setResponseCode(status) : xml(vast);
        }
        if (path.startsWith("/vast/")) {
            return xml(path.substring("/vast/".length()));
        }
        if (path.startsWith("/media/")) {
            boolean image = path.endsWith(".png");
            // Any media other than .png is answered with 2048 zero bytes rather than with playable
            // audio or video.
            byte[] body = image ? bytes("banner.png") : new byte[2048];
            return new MockResponse().setHeader("Content-Type", image ? "image/png" : "application/octet-stream")
                    .setBody(new Buffer().write(body));
        }
        return new MockResponse();
    }

    private MockResponse xml(String name) {
        String text = read(name);
        return new MockResponse().setHeader("Content-Type", "application/xml; charset=utf-8")
                .setBody((text == null ? EMPTY_VAST : text).replace("{base}", base));
    }

    private static String read(String name) {
        byte[] data = bytes(name);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String name) {
        try (InputStream in = AdServer.class.getResourceAsStream("/vast/" + name)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
