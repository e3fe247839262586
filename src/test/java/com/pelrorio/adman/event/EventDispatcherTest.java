/*
 * Checks EventDispatcher ordering with four listeners on the ad event type and one on the player
 * type, then a re-add and a removal before a second dispatch.
 */
package com.pelrorio.adman.event;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventDispatcherTest {

    // Listeners of the event's type run higher priority first (equal priorities all run); adding a listener again
    // changes its priority; removed listeners and listeners of other types get nothing.
    @Test
    public void dispatchesByPriorityAndRemoves() {
        EventDispatcher dispatcher = new EventDispatcher();
        List<String> calls = new ArrayList<>();
        AdmanEvent.AdmanListener low = e -> calls.add("low"), mid = e -> calls.add("mid"),
                high = e -> calls.add("high"), twin = e -> calls.add("twin");
        dispatcher.addListener(AdmanEvent.adType, low, -1);
        // Added without a priority; the asserts place it after priority 5 and before -1.
        dispatcher.addListener(AdmanEvent.adType, mid);
        dispatcher.addListener(AdmanEvent.adType, high, 5);
        dispatcher.addListener(AdmanEvent.adType, twin, 5);
        dispatcher.addListener(PlayerEvent.playerType, e -> calls.add("player"));
        dispatcher.dispatch(new AdmanEvent(AdmanEvent.AdmanState.READY));
        // high and twin share priority 5, so only their set is compared, not their order.
        assertEquals(new HashSet<>(Arrays.asList("high", "twin")), new HashSet<>(calls.subList(0, 2)));
        assertEquals(Arrays.asList("mid", "low"), calls.subList(2, calls.size()));

        calls.clear();
        // Re-adding low with 10 moves it from last to first.
        dispatcher.addListener(AdmanEvent.adType, low, 10);
        dispatcher.removeListener(AdmanEvent.adType, high);
        dispatcher.dispatch(new AdmanEvent(AdmanEvent.AdmanState.STARTED));
        // Trace: low at 10, twin at 5, then mid; high is gone and the player listener never sees
        // an ad event.
        assertEquals(Arrays.asList("low", "twin", "mid"), calls);
    }
}
