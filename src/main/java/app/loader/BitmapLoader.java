/*
 * Decodes an HTTP response body into a Bitmap with BitmapFactory, closing the response before
 * passing the result to the callback.
 */
package app.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.http.Callback;
import app.http.Request;

import okhttp3.Response;

public class BitmapLoader extends Request<Bitmap> {

    @Override
    protected void handleResponse(Response response, Callback<Bitmap> callback) {
        // decodeStream returns null for data it cannot decode, and that null is passed on to
        // onSuccess.
        Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
        response.close();
        callback.onSuccess(bitmap);
    }
}
