/*
 * Tracks entries by string id, each with a priority, a fixed enabled flag and a State, and picks
 * at most one as selected. put adds or replaces an entry in state NONE. selectFirst walks entries
 * from highest priority down, marks the first enabled one TRUE and every entry after it FALSE.
 * getState reads the outcome, or null for an unknown id.
 */
package com.pelrorio.adman.device;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class SelectionRegistry {
    protected Map<String,Entry> entries;

    public SelectionRegistry() {
        this.entries = new HashMap<>();
    }

    public State getState(String id) {
        return entries.containsKey(id) ? entries.get(id).state : null;
    }

    public void clear() {
        this.entries.clear();
    }

    public void put(String id, int priority, boolean enabled) {
        if(this.entries.containsKey(id)) {
            remove(id);
        }

        this.entries.put(id, new Entry(priority, enabled));
    }

    public void selectFirst() {
        boolean hasSelection = false;

        // Only the copy's key order is used; entries are read from this.entries because a
        // comparator that never returns 0 makes TreeMap lookups return null.
        Map<String, Entry> entriesCopy = sortByPriority(entries);
        for (String key: entriesCopy.keySet()) {
            Entry entry = this.entries.get(key);
            // Disabled entries ranked above the selected one keep their old state: A=5 disabled,
            // B=3 enabled, C=1 enabled gives A unchanged, B TRUE, C FALSE. With no enabled entry,
            // no state changes.
            if (hasSelection) {
                entry.state = SelectionRegistry.State.FALSE;
            } else if (entry.enabled) {
                entry.state = SelectionRegistry.State.TRUE;
                hasSelection = true;
            }
        }
    }

    public void remove(String id) {
        entries.remove(id);
    }

    /*
        Inner classes
     */
    private static class Entry {
        public int priority;
        public final boolean enabled;
        public State state;

        public Entry(int priority, boolean enabled) {
            this(priority, enabled, State.NONE);
        }

        public Entry(int priority, boolean enabled, State state) {
            this.priority = priority;
            this.enabled = enabled;
            this.state = state;
        }

        public int comparePriority(Entry entry) {
            return Integer.compare(this.priority, entry.priority);
        }
    }

    public enum State {
        NONE,
        TRUE,
        FALSE
    }

    private static Map<String, Entry> sortByPriority(Map<String, Entry> unsorted) {
        Comparator<String> comparator = new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                int result = unsorted.get(s2).comparePriority(unsorted.get(s1));
                // Swapped arguments sort higher priority first. Ties return 1 so the TreeMap keeps
                // equal-priority entries instead of merging them, placing them in HashMap
                // iteration order.
                return result == 0 ? 1 : result;
            }
        };

        Map<String, Entry> sortedCopy = new TreeMap<>(comparator);
        sortedCopy.putAll(unsorted);
        return sortedCopy;
    }
}
