/*
 * Groups the ad, statistics and voice server addresses under a name, and keeps every instance in a
 * static registry keyed by that name. Each constructor call registers itself, so the static block
 * only has to construct the named presets to make them reachable through fromBundle. toBundle and
 * fromBundle let VastRequest carry a config through a Parcel. A bundle with a registered name
 * resolves to the shared instance; otherwise a new config is built from its fields and registered
 * as well.
 */
package com.pelrorio.adman;

import android.os.Bundle;

import java.util.Map;
import java.util.TreeMap;

public final class ServerConfig {

    public final String adServer;
    public final String statServer;
    public final String voiceServer;

    /**
     * Declared before EUROPE and the static block because static initializers run in text order
     * and every constructor puts into this map. A later config with the same name replaces the
     * earlier entry.
     */
    private static final Map<String, ServerConfig> registry = new TreeMap<String, ServerConfig>();

    private final String name;

    /**
     * EUROPE is created before the presets in the static block, and DEFAULT reuses this same
     * instance.
     */
    public static final ServerConfig EUROPE = new ServerConfig("https://x.pelrorio.com", "https://xs.pelrorio.com", "wss://v.pelrorio.com", "EUROPE");

    // The remaining servers are only registered by name
    static {
        new ServerConfig("https://x3.pelrorio.com", "https://xs3.pelrorio.com", "wss://v3.pelrorio.com", "GLOBAL");
        new ServerConfig("https://x-india.pelrorio.com", "https://xs-india.pelrorio.com", "wss://v.pelrorio.com", "INDIA");

        new ServerConfig("https://d3x.pelrorio.com", "https://d3xs.pelrorio.com", "wss://v3.pelrorio.com", "DEMO");
        new ServerConfig("https://test.pelrorio.com/x", "https://test.pelrorio.com/xs", "wss://v.pelrorio.com", "TEST");

        new ServerConfig("http://x.un.local", "http://xs.un.local", "ws://192.168.0.196:8081", "DEVELOP");
    }

    public static final ServerConfig DEFAULT = EUROPE;

    public ServerConfig(final String adServer, final String statServer, final String voiceServer, final String name) {
        this.adServer = adServer;
        this.statServer = statServer;
        this.voiceServer = voiceServer;
        this.name = name;
        // Because of this, fromBundle with an unknown name also registers that config, and later
        // lookups by the same name return it.
        registry.put(getName(), this);
    }

    public static final ServerConfig fromBundle(final Bundle bundle) {
        String name = bundle.getString("name");
        // For a known name, the registered addresses win and the bundle's address fields are
        // ignored.
        if (registry.containsKey(name)) {
            return registry.get(name);
        }

        return new ServerConfig(
                bundle.getString("adServer"),
                bundle.getString("statServer"),
                bundle.getString("voiceServer"),
                name
        );
    }

    public final String getName() {
        return this.name;
    }

    public final Bundle toBundle() {
        Bundle param = new Bundle();

        param.putString("adServer", this.adServer);
        param.putString("statServer", this.statServer);
        param.putString("voiceServer", this.voiceServer);

        param.putString("name", this.getName());
        return param;
    }

    @Override
    public final String toString() {
        return this.getName();
    }
}
