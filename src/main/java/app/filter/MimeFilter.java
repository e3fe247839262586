/*
 * Decides whether a string matches one of a fixed list of MIME types, either directly or by the
 * type guessed from the file name in its URL path. Comparison ignores case, and null input is
 * rejected.
 */
package app.filter;

import android.net.Uri;

import java.net.URLConnection;

/**
 * Accepts a MIME type, or a URL whose file extension maps to a MIME type, that is one of its
 * types.
 */
public class MimeFilter {

    private final String[] types;

    public MimeFilter(String[] types) {
        this.types = types;
    }

    public boolean accepts(String mimeOrUrl) {
        if (mimeOrUrl == null) {
            return false;
        }
        String path = Uri.parse(mimeOrUrl).getPath();
        String urlType = path == null ? null : URLConnection.guessContentTypeFromName(path);
        for (String type : types) {
            // equalsIgnoreCase(null) is false, so an unrecognised extension can still match by the
            // direct comparison.
            if (type.equalsIgnoreCase(mimeOrUrl) || type.equalsIgnoreCase(urlType)) {
                return true;
            }
        }
        return false;
    }
}
