/*
 * Checks which media file and which companion CreativeSelector picks from small hand-built lists.
 * The checks use assertSame, so the exact list element must come back, not just an equal one. The
 * helpers put every item under a localhost URL and fill only the fields the selector is checked
 * on. Media files default to audio/mpeg with progressive delivery.
 */
package app.vast;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import app.filter.AudioFilter;
import app.model.VastCompanion;
import app.model.VastMediaFile;

@RunWith(RobolectricTestRunner.class)
public class CreativeSelectorTest {

    /**
     * The zero sizes and null fields are not part of any check here; only type, bitrate and
     * orientation vary between files.
     */
    private static VastMediaFile media(String file, String type, int bitrate, String orientation) {
        return new VastMediaFile("http://localhost/" + file, type, bitrate, 0, 0, null, orientation, "progressive", null, null);
    }

    private static VastMediaFile media(String file, int bitrate, String orientation) {
        return media(file, "audio/mpeg", bitrate, orientation);
    }

    private static VastCompanion companion(String file, String type, int width, int height) {
        return new VastCompanion("http://localhost/" + file, type, width, height, "http://localhost/click");
    }

    // Media files: the last one of the asked orientation wins; otherwise, among files of an accepted audio type, the
    // bitrate nearest 128 (the earlier on a tie); with none accepted a non-strict filter scores them all and a strict
    // one gives none.
    @Test
    public void selectsMediaFileByOrientationThenBitrateAndType() {
        CreativeSelector selector = new CreativeSelector();
        // Worked trace: for "portrait", low (index 0) and tall (index 3) match, and the later one,
        // tall, wins despite its lower bitrate. For "square" nothing matches, so bitrate decides
        // among the audio/mpeg files. Their distances from 128 are low 64, near 16, tall 96 and
        // tie 16; near and tie tie, and near comes first. The exact-128 ogg file is passed over
        // because its type is not accepted, and near wins though its name has no extension.
        VastMediaFile low = media("low.mp3", 64, "portrait"), tall = media("tall.mp3", 32, "portrait"),
                near = media("near", 112, null), tie = media("tie.mp3", 144, "landscape"),
                other = media("exact.ogg", "audio/ogg", 128, null);
        List<VastMediaFile> files = Arrays.asList(low, other, near, tall, tie);
        assertSame(tall, selector.selectMediaFile(files, "portrait"));
        assertSame(near, selector.selectMediaFile(files, "square"));

        // Neither wav nor ogg is accepted, so the default non-strict selector scores both: wav is
        // off by 64 and ogg by 0, so other wins.
        List<VastMediaFile> unaccepted = Arrays.asList(media("a.wav", "audio/wav", 64, null), other);
        assertSame(other, selector.selectMediaFile(unaccepted, null));
        // A filter accepting only audio/mpeg, made strict by setting the public field, finds no
        // acceptable file in the same list and yields null instead of falling back.
        AudioFilter strict = new AudioFilter(new String[]{"audio/mpeg"});
        strict.strict = true;
        assertNull(new CreativeSelector(strict, null).selectMediaFile(unaccepted, null));
    }

    // Companions: among images the size nearest 640x640 wins (width and height off alike count; the earlier on a
    // tie); with no image the non-strict fallback scores all.
    @Test
    public void selectsCompanionBySizeAndImageType() {
        // Of the images, small is far from 640x640, even is 60 off in both width and height, and
        // fit is exact, so fit wins. The text/html page is also exact but is not an image.
        VastCompanion page = companion("page.html", "text/html", 640, 640), small = companion("small.png", "image/png", 300, 250),
                fit = companion("fit.jpg", "image/jpeg", 640, 640), even = companion("even.png", "image/png", 700, 580);
        CreativeSelector selector = new CreativeSelector();
        assertSame(fit, selector.selectCompanion(Arrays.asList(page, small, even, fit)));
        // With only html companions the fallback scores both: 100x100 is 540 off each way and page
        // is exact, so page wins.
        assertSame(page, selector.selectCompanion(Arrays.asList(companion("x.html", "text/html", 100, 100), page)));
    }
}
