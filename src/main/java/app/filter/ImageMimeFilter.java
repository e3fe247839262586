/*
 * Accepts JPEG, PNG and GIF by MIME type or by URL extension through MimeFilter, and carries a
 * maximum width and height that it does not check itself.
 */
package app.filter;

/**
 * Image types with a target size.
 */
public class ImageMimeFilter extends MimeFilter {

    public final int maxWidth;
    public final int maxHeight;

    public ImageMimeFilter(int maxWidth, int maxHeight) {
        super(new String[] {"image/jpeg", "image/png", "image/gif"});
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }
}
