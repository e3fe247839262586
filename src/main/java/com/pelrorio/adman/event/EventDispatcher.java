/*
 * Routes events to the listeners registered for their EventType, calling higher priorities first.
 * Each type maps to a listener-to-priority map that addListener creates on first use and
 * removeListener shrinks. dispatch sorts a copy of that map by descending priority and hands each
 * listener to the type's own dispatch method, which makes the typed call.
 */
package com.pelrorio.adman.event;

import android.util.Log;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class EventDispatcher {
    private Map<EventType<?, ?, ?>, Map<Listener, Integer>> listeners = new HashMap<>();
    public EventDispatcher() {}

    // Orders keys by descending value; equal values never compare as equal, so no key is lost.
    private static <K, V extends Comparable<V>> Map<K, V> sortByValue(final Map<K, V> map) {
        Comparator<K> valueComparator = new Comparator<K>() {
            public int compare(K k1, K k2) {
                int compare = map.get(k2).compareTo(map.get(k1));
                // Never returning 0 keeps listeners with equal priority as separate entries; the
                // TreeMap can no longer find keys by lookup, so only its iteration order is used.
                if (compare == 0) return 1;
                else return compare;
            }
        };
        Map<K, V> sortedByValues = new TreeMap<K, V>(valueComparator);
        sortedByValues.putAll(map);
        return sortedByValues;
    }

    public void dispatch(final Event event) {
        Log.i("EventDispatcher", "dispatch " + event.getEventType().name + ":" + event.getType().name() + ":" + event.tag);
        final EventType type = event.getEventType();
        if (listeners.containsKey(type)) {
            Map<Listener, Integer> map = listeners.get(type);
            // Looping over a sorted copy means listeners added or removed inside a callback do not
            // disturb this pass. Example: priorities {A:0, B:1, C:1} deliver to B and C, in
            // hash-map order, then A.
            Set<Listener> listeners = sortByValue(map).keySet();
            for (Listener listener : listeners) {
                Log.d("EventDispatcher", "    dispatch " + type.name + ":" + event.getType().name() + " in " + listener + " (" + map.get(listener) + ")");
                type.dispatch(event, listener);
                // Checked after each call, so an event marked stopped never reaches the
                // lower-priority listeners still waiting.
                if (event.isStopped()) {
                    Log.d("EventDispatcher", "    stopped " + event.getEventType().name + ":" + event.getType().name());
                    return;
                }
            }
        }
    }

    public <T extends Enum, E extends Event<T, L>, L extends Listener> void addListener(final EventType<T, E, L> type, L listener) {
        addListener(type, listener, 0);
    }

    /**
     * Larger priority values run earlier; the two-argument overload registers at 0.
     */
    public <T extends Enum, E extends Event<T, L>, L extends Listener> void addListener(final EventType<T, E, L> type, L listener, int priority) {
        if (!listeners.containsKey(type)) {
            listeners.put(type, new HashMap<Listener, Integer>());
        }
        Map<Listener, Integer> set = listeners.get(type);
        // Adding the same listener again overwrites its priority instead of registering it twice.
        set.put(listener, priority);
    }

    public <T extends Enum, E extends Event<T, L>, L extends Listener> void removeListener(final EventType<T, E, L> type, L listener) {
        if (listeners.containsKey(type)) {
            Map<Listener, Integer> set = listeners.get(type);
            // The type's map stays even when emptied; dispatch then finds nobody to call.
            set.remove(listener);
        }
    }
}
