/*
 * Wraps Uri.Builder to add query parameters to a base URL and produce the final string.
 */
package app.http;

import android.net.Uri;

/**
 * Builds a URL with an encoded query. Null values are left out.
 */
public class QueryParams {

    private final Uri.Builder builder;

    public QueryParams(String url) {
        builder = Uri.parse(url).buildUpon();
    }

    public void put(String name, Object value) {
        if (value != null) {
            // appendQueryParameter encodes name and value; a repeated name is appended again, not
            // replaced.
            builder.appendQueryParameter(name, value.toString());
        }
    }

    @Override
    public String toString() {
        return builder.build().toString();
    }
}
