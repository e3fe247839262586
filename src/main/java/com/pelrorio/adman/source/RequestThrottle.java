/*
 * Decides whether a new ad request may go out and whether the last received ads are still fresh.
 * Failures are counted in recordAttempt within a sliding window and checked by canRequest. A
 * success clears the count, stamps lastReceived and sets the cache length from the ads' Expires
 * extensions, which isCacheFresh then checks. recordResult is the single entry point that updates
 * both clocks for each outcome.
 */
package com.pelrorio.adman.source;

import app.model.AdElement;
import app.model.VastInlineAd;
import app.vast.VastTrackingNode;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class RequestThrottle {
    /**
     * Time of the last successful response; null before any success and after each failure.
     */
    private Date lastReceived;
    /**
     * Time of the last attempt counted by recordAttempt; null after reset.
     */
    private Date lastAttempt;

    private int maxFails;
    private long failWindowSeconds;
    private long cacheSeconds;
    private int failCount;

    public RequestThrottle() {
        // With these defaults, two failures less than a minute apart block requests until more
        // than a minute has passed since the last one.
        maxFails = 2;
        failWindowSeconds = 60;
        cacheSeconds = 300; //five minutes
        failCount = 0;
    }

    // A failed request counts toward the fail limit; a successful one resets it and starts the cache period
    static void recordResult(RequestThrottle throttle, boolean fail, List<AdElement> ads) {
        if(fail) {
            throttle.recordAttempt(new Date());
            // Clearing lastReceived makes isCacheFresh return true after any failure.
            throttle.setLastReceived(null);
        } else {
            throttle.reset();
            throttle.setLastReceived(new Date());
            // ads must be non-null here, since setCacheFromExpires iterates it.
            throttle.setCacheFromExpires(ads);
        }
    }

    private long timeSinceReceived(final Date date) {
        // Elapsed milliseconds since lastReceived, or 0 when nothing has been received.
        return lastReceived == null ? 0 : date.getTime() - lastReceived.getTime();
    }

    private long timeSinceAttempt(final Date date) {
        return lastAttempt == null ? 0 : date.getTime() - lastAttempt.getTime();
    }

    public void setCacheSeconds(final long seconds) {
        cacheSeconds = seconds;
    }

    public void recordAttempt(final Date date) {
        failCount++;
        // The window is measured from the previous attempt, not the first. Failures at 0 s and 30
        // s give a count of 2, while a failure 90 s after the last one restarts the count at 1.
        // The very first attempt sees a gap of 0 and just increments.
        if(timeSinceAttempt(date) > failWindowSeconds * 1000) {
            failCount = 1;
        }
        lastAttempt = date;
    }

    // Uses the smallest positive "Expires" extension of the inline ads, in seconds
    public void setCacheFromExpires(List<AdElement> ads) {
        // 1000000 marks that no usable value was found, so Expires values of 1000000 or more are
        // ignored as well.
        long minExpires = 1000000;
        for (AdElement ad : ads){
            VastInlineAd inlineAd = null;
            if (ad instanceof VastInlineAd) {
                inlineAd = (VastInlineAd) ad;
            }

            if (inlineAd == null) {
                continue;
            }
            Map<String, VastTrackingNode> adExt = inlineAd.extensions;
            // A missing extension map or key reads as 0 and is skipped; a non-numeric value makes
            // parseLong throw.
            String strExpires = adExt != null && adExt.containsKey("Expires") ? adExt.get("Expires").value : "0";
            long expires = Long.parseLong(strExpires.trim());
            if(expires > 0 && expires < minExpires){
                minExpires = expires;
            }
        }
        // Example: Expires values of 120 and 45 give 45 seconds; with no positive value the cache
        // falls back to 300 seconds.
        long cancelInterval = minExpires == 1000000 ? 300 : minExpires;

        setCacheSeconds(cancelInterval);
    }

    public boolean isCacheFresh() {
        long timeSinceReceive = timeSinceReceived(new Date());
        return lastReceived == null || timeSinceReceive < cacheSeconds * 1000;
    }

    public void setLastReceived(Date lastReceived) {
        this.lastReceived = lastReceived;
    }

    public boolean canRequest() {
        boolean result = true;
        // Blocking applies only once failCount reaches maxFails. It lifts when more than
        // failWindowSeconds have passed since the last attempt, and never applies when the window
        // is zero or negative.
        if(failCount >= maxFails && lastAttempt != null) {
            long gapTime = timeSinceAttempt(new Date());
            result = failWindowSeconds <= 0 || gapTime > failWindowSeconds * 1000;
        }
        return result;
    }

    public void reset(){
        lastAttempt = null;
        failCount = 0;
    }

    @Override
    public String toString() {
        return String.format("%s; %s; %s",
                "fail: " +failCount + " - " + maxFails,
                "intervalFail: " + timeSinceAttempt(new Date()) + " - " + failWindowSeconds * 1000,
                "receiveVAST: " + timeSinceReceived(new Date()) + " - " + cacheSeconds * 1000
        );
    }
}
