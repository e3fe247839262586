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

    private static VastMediaFile media(String file, int bitrate, String orientation) {
        return new VastMediaFile("http://localhost/" + file, "audio/mpeg", bitrate, 0, 0, null, orientation, "progressive", null, null);
    }

    private static VastCompanion companion(String file, int width, int height) {
        return new VastCompanion("http://localhost/" + file, "image/png", width, height, "http://localhost/click");
    }

    // Media files: the last one of the asked orientation wins; otherwise, among files whose URL is an accepted audio
    // type, the bitrate nearest 128 (the earlier on a tie); with none accepted a non-strict filter scores them all and
    // a strict one gives none.
    @Test
    public void selectsMediaFileByOrientationThenBitrateAndType() {
        CreativeSelector selector = new CreativeSelector();
        VastMediaFile low = media("low.mp3", 64, "portrait"), tall = media("tall.mp3", 32, "portrait"),
                near = media("near.mp3", 112, null), tie = media("tie.mp3", 144, "landscape"),
                other = media("exact.ogg", 128, null);
        List<VastMediaFile> files = Arrays.asList(low, other, near, tall, tie);
        assertSame(tall, selector.selectMediaFile(files, "portrait"));
        assertSame(near, selector.selectMediaFile(files, "square"));

        List<VastMediaFile> unaccepted = Arrays.asList(media("a.wav", 64, null), other);
        assertSame(other, selector.selectMediaFile(unaccepted, null));
        AudioFilter strict = new AudioFilter(new String[]{"audio/mpeg"});
        strict.strict = true;
        assertNull(new CreativeSelector(strict, null).selectMediaFile(unaccepted, null));
    }

    // Companions: among image URLs the size nearest 640x640 wins (the earlier on a tie); with no image URL the
    // non-strict fallback scores all.
    @Test
    public void selectsCompanionBySizeAndImageType() {
        VastCompanion page = companion("page.html", 640, 640), small = companion("small.png", 300, 250),
                fit = companion("fit.jpg", 640, 640), even = companion("even.png", 700, 580);
        CreativeSelector selector = new CreativeSelector();
        assertSame(fit, selector.selectCompanion(Arrays.asList(page, small, fit, even)));
        assertSame(page, selector.selectCompanion(Arrays.asList(companion("x.html", 100, 100), page)));
    }
}
