/*
 * Drives RequestThrottle with attempt and receive times set in the past, so each rule is checked
 * against the real clock without waiting. The first test covers the failure window, and the second
 * covers the cache period drawn from the Expires extensions of a list of ads.
 */
package com.pelrorio.adman.source;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Element;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import app.model.AdElement;
import app.model.VastInlineAd;
import app.model.WrappedPanel;
import app.vast.VastTrackingNode;

public class RequestThrottleTest {

    /**
     * 1000L keeps the product in long arithmetic.
     */
    private static Date ago(int seconds) {
        return new Date(System.currentTimeMillis() - seconds * 1000L);
    }

    /**
     * Builds an inline ad whose extension map holds an Expires node with the given text, or no
     * Expires at all when the text is null.
     */
    private static AdElement ad(String expires) throws Exception {
        Map<String, VastTrackingNode> extensions = new HashMap<>();
        if (expires != null) {
            Element node = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Extension");
            node.setAttribute("type", "Expires");
            node.setTextContent(expires);
            extensions.put("Expires", new VastTrackingNode(node));
        }
        return new VastInlineAd("id", null, null, null, null, null, null, null, extensions, null, null, null, 0, "inline");
    }

    // Two failures within 60 s block requests until 60 s after the second; failures further apart restart the count;
    // a success clears it.
    @Test
    public void failuresThrottleWithinTheWindow() throws Exception {
        RequestThrottle throttle = new RequestThrottle();
        throttle.recordAttempt(ago(130));
        throttle.recordAttempt(ago(20));
        // The attempts 130 s and 20 s ago are 110 s apart, so the second one starts the count
        // over.
        assertTrue(throttle.canRequest());
        throttle.recordAttempt(ago(10));
        // The attempts 20 s and 10 s ago fall within 60 s, so requests stay blocked for 50 s more.
        assertFalse(throttle.canRequest());
        // recordResult with false and an empty list lifts the block at once.
        RequestThrottle.recordResult(throttle, false, Collections.<AdElement>emptyList());
        assertTrue(throttle.canRequest());

        throttle.recordAttempt(ago(100));
        throttle.recordAttempt(ago(61));
        // These two are 39 s apart, but the block ended 60 s after the one 61 s ago, one second
        // back.
        assertTrue(throttle.canRequest());
    }

    // The cache lasts the smallest positive Expires of the inline ads (wrappers and 0 ignored), else 300 s;
    // a failure clears the received time.
    @Test
    public void cachePeriodFromTheSmallestExpires() throws Exception {
        RequestThrottle throttle = new RequestThrottle();
        WrappedPanel wrapper = new WrappedPanel("w", null, null, null, null, null, null, null);
        // The wrapper, the 0 and the missing Expires drop out, leaving 600 and 150, so the period
        // is 150 s: 140 s old is fresh and 160 s is not.
        throttle.setCacheFromExpires(Arrays.asList(wrapper, ad("600"), ad("150"), ad("0"), ad(null)));
        throttle.setLastReceived(ago(140));
        assertTrue(throttle.isCacheFresh());
        throttle.setLastReceived(ago(160));
        assertFalse(throttle.isCacheFresh());

        throttle.setCacheFromExpires(Arrays.asList(ad(null), ad("0")));
        // No positive Expires gives 300 s, and the receive time, still 160 s back, lies inside it.
        assertTrue(throttle.isCacheFresh());
        throttle.setLastReceived(ago(310));
        assertFalse(throttle.isCacheFresh());

        // Once the received time is cleared, isCacheFresh reports true again.
        RequestThrottle.recordResult(throttle, true, null);
        assertTrue(throttle.isCacheFresh());
    }
}
