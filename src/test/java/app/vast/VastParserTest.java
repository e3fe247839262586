/*
 * Parses VAST XML test resources directly and loads them over HTTP through VastLoader, checking
 * the parsed model and how wrappers merge into the inline ad. parse reads a classpath file under
 * /vast/, builds a DOM with XmlLoader and takes the first ad. load turns VastLoader's callback
 * into a CompletableFuture, so a test can block on it with a timeout. urls picks the tracking URLs
 * of one event name out of an ad's list.
 */
package app.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import adserver.AdServer;
import app.http.Callback;
import app.loader.XmlLoader;
import app.model.AdChain;
import app.model.AdEntry;
import app.model.AdNode;
import app.model.Panel;
import app.model.TrackingEvent;
import app.model.VastEventUrl;
import app.model.VastInlineAd;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class VastParserTest {

    /**
     * Only the first ad of the file is used, and it must be inline; a wrapper there would fail the
     * cast. try-with-resources closes the stream even when parsing throws.
     */
    private static VastInlineAd parse(String name) throws Exception {
        try (InputStream in = VastParserTest.class.getResourceAsStream("/vast/" + name)) {
            return (VastInlineAd) VastParser.parseAds(XmlLoader.parseXml(in)).get(0);
        }
    }

    /**
     * The future completes once, on either callback; get then returns the chain or throws
     * ExecutionException wrapping the loader's error, which the wrapper-loop check below relies
     * on.
     */
    private static CompletableFuture<AdChain> load(VastLoader loader, String url) {
        CompletableFuture<AdChain> result = new CompletableFuture<>();
        loader.getAsync(url, new Callback<AdChain>() {
            public void onSuccess(AdChain chain) { result.complete(chain); }
            public void onError(Throwable error) { result.completeExceptionally(error); }
        });
        return result;
    }

    /**
     * List order is kept, so assertions on the result also check that the inline ad's URLs come
     * before those merged in from the wrapper.
     */
    private static List<String> urls(List<VastEventUrl> events, String name) {
        List<String> urls = new ArrayList<>();
        for (VastEventUrl e : events) if (e.event.equals(name)) urls.add(e.url);
        return urls;
    }

    // What the player and the voice module read: skip offset, duration, media file, companion click-through,
    // extensions, click-through; the dialog tree breadth first with each transition's action, priority (missing: 0),
    // expression and target step, and each step's typed children.
    @Test
    public void parsesInlineAdsAndTheDialogTree() throws Exception {
        VastInlineAd voice = parse("voice.xml");
        // Three values are joined into one string so that a single assertion checks them all.
        assertEquals("5000 10000 128", voice.skipOffset.offset + " " + voice.durationMillis + " " + voice.mediaFiles.get(0).bitrate);
        // Read straight from the resource, URLs keep the literal {base} text; the loaded ads
        // further down carry the server's real address instead.
        assertEquals("{base}/click/companion", voice.companions.get(0).clickThrough);
        assertEquals("120", voice.extensions.get("Expires").value);
        assertEquals("{base}/click/voice", voice.videoClicks.clickThroughUrl);
        // voice.xml has no dialog tree, so adTree stays null.
        assertNull(voice.adTree);

        AdNode root = parse("dialog.xml").adTree;
        AdEntry yes = root.entries.get(0), no = root.entries.get(1);
        assertEquals("positive 3 yes offer", yes.name + " " + yes.sequence + " " + yes.text + " " + yes.nestedNode.id);
        assertEquals("negative 2 no goodbye", no.name + " " + no.sequence + " " + no.text + " " + no.nestedNode.id);
        AdEntry silence = yes.nestedNode.entries.get(2);
        // The double space stands for the empty text of the silence transition; its priority is
        // missing in the file and reads as 0.
        assertEquals("silence 0  offer_repeat", silence.name + " " + silence.sequence + " " + silence.text + " " + silence.nestedNode.id);
        // findMediaDuration scans the root step's children and yields 8000 for the media it finds.
        assertEquals(8000, Panel.findMediaDuration(root.panel.children));
        assertTrue(root.panel.children[1] instanceof Panel.TrackingEventsChild);
        Panel.Child[] offer = yes.nestedNode.panel.children;
        // The children of the "offer" step keep their document order: tracking events, audio,
        // calendar.
        assertEquals("tracking_events audio calendar", offer[0].type + " " + offer[1].type + " " + offer[2].type);
        assertEquals("2030-01-10 10:00:00", ((Panel.CalendarChild) offer[2]).content.startTime);
        assertTrue(silence.nestedNode.panel.hasRepeat());
    }

    // VastLoader follows wrapper.xml to voice.xml and appends the wrapper's tracking, click tracking, impression and
    // error URLs to the inline ad, whose error event hits both error URLs; the same loader then loads voice.xml alone;
    // a chain of wrappers stops with VastException after ten hops.
    @Test
    public void wrapperChainMergesTrackingAndStopsAfterTenHops() throws Exception {
        // start returns the base URL that the served files carry in place of {base}.
        AdServer server = new AdServer();
        String base = server.start();
        try {
            VastLoader loader = new VastLoader();
            AdChain chain = load(loader, base + "/vast/wrapper.xml").get(10, TimeUnit.SECONDS);
            VastInlineAd ad = chain.getInlineAd();
            assertEquals("voice-1", ad.id);
            assertEquals("[" + base + "/track/voice/start, " + base + "/track/wrapper/start]", urls(ad.trackingEvents, "start").toString());
            // subList(1, 2) takes the second "complete" URL, the wrapper's, which follows the
            // inline ad's own one.
            assertEquals("[" + base + "/track/wrapper/complete]", urls(ad.trackingEvents, "complete").subList(1, 2).toString());
            assertEquals("[" + base + "/track/voice/click, " + base + "/track/wrapper/click]", ad.videoClicks.clickTrackingUrls.toString());
            assertTrue(ad.impressionUrls.contains(base + "/track/wrapper/impression"));
            // A bare VastAdSource with its ad field set directly is enough for the dispatcher to
            // send the error event to both the inline and the merged wrapper error URLs.
            VastAdSource source = new VastAdSource();
            source.ad = ad;
            new VastEventDispatcher(source).dispatch(TrackingEvent.error);
            assertTrue(server.waitFor("/track/voice/error", 3000));
            assertTrue(server.waitFor("/track/wrapper/error", 3000));

            // Loading voice.xml on the same loader yields only its own click URL, so merged
            // wrapper URLs do not carry over from the previous load.
            ad = load(loader, base + "/vast/voice.xml").get(10, TimeUnit.SECONDS).getInlineAd();
            assertEquals("[" + base + "/track/voice/click]", ad.videoClicks.clickTrackingUrls.toString());
        } finally {
            server.shutdown();
        }

        // Every request, whatever its path, gets a wrapper pointing at /next, so the chain never
        // reaches an inline ad.
        MockWebServer loop = new MockWebServer();
        loop.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("<VAST><Ad id=\"w\"><Wrapper><VASTAdTagURI>" + loop.url("/next")
                        + "</VASTAdTagURI></Wrapper></Ad></VAST>");
            }
        });
        loop.start();
        try {
            // If get returns normally the AssertionError is thrown; the catch below does not take
            // it, so it fails the test.
            load(new VastLoader(), loop.url("/first").toString()).get(10, TimeUnit.SECONDS);
            throw new AssertionError("a wrapper loop must fail");
        } catch (java.util.concurrent.ExecutionException e) {
            assertTrue(e.getCause() instanceof VastException);
            assertEquals("Depth limit exceeded", e.getCause().getMessage());
            // Eleven requests reach the server, one for /first and ten for /next, before the
            // loader gives up.
            assertEquals(11, loop.getRequestCount());
        } finally {
            loop.shutdown();
        }
    }
}
