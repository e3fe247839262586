/*
 * Checks three things: VastRequest's Parcelable round trip, how ServerConfig resolves a Bundle,
 * and the URL buildUrl produces. full() sets every builder field. roundTrip writes a request to a
 * Parcel, rewinds and reads it back. Requests are compared through ParcelTest.marshall bytes
 * rather than equals.
 */
package com.pelrorio.adman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static app.model.ParcelTest.marshall;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class VastRequestTest {

    /**
     * The fourth argument is the config's name, which toString returns, as the bundle check below
     * shows.
     */
    private static final ServerConfig SERVER = new ServerConfig("http://localhost:1/ad", "http://localhost:1/st", "ws://localhost:1", "unit-test");

    private static VastRequest.Builder full() {
        return new VastRequest.Builder().setPlacementId(869).setAdUnitId(7).setServer(SERVER)
                .setPosition(AdPosition.PREROLL).setAdType(AdType.VOICE).setAdsCount(2).setMaxDuration(30)
                .setPreview(1).setConsentString("consent").setCampaignId(5).setGender(Gender.FEMALE)
                .setAge(new AgeRange(18, 24)).setUsPrivacy("1YNN").setUserId("user");
    }

    private static VastRequest roundTrip(VastRequest request) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(request, 0);
        // The Parcel must be rewound before reading; otherwise reading would start after the
        // written data.
        parcel.setDataPosition(0);
        return parcel.readParcelable(VastRequest.class.getClassLoader());
    }

    // Every field comes back; so must the request as AdmanPlayerService builds it (no gender, no age).
    @Test
    public void requestComesBackEqualFromAParcel() {
        VastRequest request = full().build();
        // Equal marshalled bytes mean no field is lost or misordered on the way back.
        assertArrayEquals(marshall(request), marshall(roundTrip(request)));

        // Gender and age are never set here, so their empty cases must survive the parcel too.
        VastRequest app = new VastRequest.Builder().setPlacementId(869).setServer(SERVER).setAdType(AdType.VOICE).build();
        assertArrayEquals(marshall(app), marshall(roundTrip(app)));
    }

    // A bundle with a registered name resolves to that instance; an unknown name builds one and registers it.
    @Test
    public void serverConfigFromBundle() {
        Bundle europe = ServerConfig.EUROPE.toBundle();
        // The adServer override is ignored: a registered name resolves to the existing EUROPE
        // instance.
        europe.putString("adServer", "http://localhost:2");
        assertSame(ServerConfig.EUROPE, ServerConfig.fromBundle(europe));

        Bundle unknown = new ServerConfig("http://localhost:3", "http://localhost:4", "ws://localhost:5", "unit-fresh").toBundle();
        // With the name changed, the URLs come from the bundle and toString shows the new name.
        unknown.putString("name", "unit-unknown");
        ServerConfig built = ServerConfig.fromBundle(unknown);
        assertEquals("http://localhost:3 http://localhost:4 unit-unknown", built.adServer + " " + built.statServer + " " + built);
        unknown.putString("adServer", "http://localhost:6");
        // The first fromBundle registered "unit-unknown", so a later bundle under that name
        // returns the same instance despite its changed adServer.
        assertSame(built, ServerConfig.fromBundle(unknown));
    }

    // buildUrl: the fields go into the query, unset ones (null, campaign 0, gender NONE, no age) are left out;
    // a vastUrl is used as given with only the extra parameters.
    @Test
    public void buildUrlPutsFieldsInTheQuery() {
        // The third UserId argument is null here, and android_id stays out of the query.
        Uri uri = Uri.parse(full().build().buildUrl(new UserId("adv", "dev", null), Collections.singletonMap("extra", "x")));
        assertEquals("http://localhost:1/ad/v6/vast/869/7", uri.buildUpon().clearQuery().build().toString());
        String[][] expected = {{"device_id", "dev"}, {"advertising_id", "adv"}, {"preview", "1"}, {"slot", "preroll"},
                {"type", "voice"}, {"ads_count", "2"}, {"max_duration", "30"}, {"consent_string", "consent"},
                {"us_privacy", "1YNN"}, {"campaign_id", "5"}, {"gender", "F"}, {"age", "18-24"}, {"user_id", "user"},
                {"extra", "x"}};
        for (String[] pair : expected) {
            assertEquals(pair[0], pair[1], uri.getQueryParameter(pair[0]));
        }
        assertFalse(uri.getQueryParameterNames().contains("android_id"));

        // Campaign 0, gender NONE and age 0-0 are all treated as unset, as is the missing ad unit,
        // which also drops out of the path.
        Uri bare = Uri.parse(new VastRequest.Builder().setPlacementId(869).setServer(SERVER).setCampaignId(0)
                .setGender(Gender.NONE).setAge(new AgeRange(0, 0)).build().buildUrl(new UserId(), null));
        assertEquals("/ad/v6/vast/869", bare.getPath());
        // Only slot and type remain; they are filled from defaults even when the builder never
        // sets them.
        assertEquals(new HashSet<>(Arrays.asList("slot", "type")), bare.getQueryParameterNames());

        // With a vastUrl, none of the request fields or user ids are added, and the extra
        // parameter is appended after "&" to the existing query.
        String tag = full().setVastUrl("http://localhost:1/tag?a=1").build().buildUrl(new UserId("adv", "dev", "and"), Collections.singletonMap("extra", "x"));
        assertEquals("http://localhost:1/tag?a=1&extra=x", tag);
    }
}
