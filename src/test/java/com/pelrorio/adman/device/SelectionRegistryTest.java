/*
 * Exercises SelectionRegistry on one registry whose entries are put with a rank and an enabled
 * flag: a first selectFirst fixes the states, then a re-put and a removal change what a second
 * selectFirst finds.
 */
package com.pelrorio.adman.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelrorio.adman.device.SelectionRegistry.State;

import org.junit.Test;

public class SelectionRegistryTest {

    // selectFirst: the highest enabled entry becomes TRUE, every entry ranked below it FALSE, entries above it keep
    // their state; with none enabled nothing changes. Putting an id again starts it over at NONE; removed ids are null.
    @Test
    public void selectsTheHighestEnabledEntry() {
        SelectionRegistry registry = new SelectionRegistry();
        registry.put("off", 9, false);
        registry.put("wired", 5, true);
        registry.put("speaker", 1, true);
        registry.put("idle", 0, false);
        // Rank 9 is disabled, so rank 5 is the highest enabled: it becomes TRUE, ranks 1 and 0
        // become FALSE and rank 9 stays NONE.
        registry.selectFirst();
        assertEquals(State.NONE, registry.getState("off"));
        assertEquals(State.TRUE, registry.getState("wired"));
        assertEquals(State.FALSE, registry.getState("speaker"));
        assertEquals(State.FALSE, registry.getState("idle"));

        registry.put("wired", 5, false);
        assertEquals(State.NONE, registry.getState("wired"));
        registry.remove("speaker");
        assertNull(registry.getState("speaker"));
        // No enabled entry is left, so nothing moves: wired keeps the NONE of its re-put and idle
        // keeps its FALSE.
        registry.selectFirst();
        assertEquals(State.NONE, registry.getState("wired"));
        assertEquals(State.FALSE, registry.getState("idle"));
    }
}
