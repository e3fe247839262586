/*
 * Round-trips parsed ads through a Parcel and compares the marshalled bytes. Any field that a
 * writeToParcel writes but the matching CREATOR skips, or reads in another order, shows up as a
 * byte mismatch.
 */
package app.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

import app.loader.XmlLoader;
import app.vast.VastParser;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    /**
     * writeParcelable also writes the class name, so the bytes cover the type as well as the
     * fields.
     */
    public static byte[] marshall(Parcelable value) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(value, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    // An inline ad as VastParser builds it (media files, companions, extensions, skip offset; dialog.xml adds the
    // dialog tree with media, tracking, calendar and text children) is read back through the CREATORs the Parcel looks up.
    @Test
    public void parsedInlineAdsComeBackEqualFromAParcel() throws Exception {
        for (String name : new String[]{"voice.xml", "dialog.xml"}) {
            VastInlineAd ad;
            try (InputStream in = getClass().getResourceAsStream("/vast/" + name)) {
                ad = (VastInlineAd) VastParser.parseAds(XmlLoader.parseXml(in)).get(0);
            }
            Parcel parcel = Parcel.obtain();
            parcel.writeParcelable(ad, 0);
            // Rewinds to the start, or readParcelable would begin after the written data.
            parcel.setDataPosition(0);
            VastInlineAd copy = parcel.readParcelable(VastInlineAd.class.getClassLoader());
            // Comparing marshalled bytes checks every field at once without relying on equals.
            assertArrayEquals(name, marshall(ad), marshall(copy));
            // Steps without transitions come back with no entry list; the search passes over them.
            if (copy.hasAdTree()) assertEquals("goodbye", AdNode.findNodeById(copy.adTree, "goodbye").id);
        }
    }
}
