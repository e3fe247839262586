/*
 * Shows a banner picture that fills its parent and is scaled to fit and centred. The picture is
 * fetched from a URL only when asked. The constructor stores the URL and an optional click
 * listener. loadImage asks BitmapLoader for the bitmap, keeps it in the field that getBitmap
 * returns, and posts the display step to the main looper. Clicks reach the supplied listener only
 * when one was given.
 */
package com.pelrorio.adman.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.http.Callback;
import app.loader.BitmapLoader;

public class BannerImageView extends ImageView implements View.OnClickListener {
    private static final String TAG = "Adman." + BannerImageView.class.getSimpleName();

    private View.OnClickListener clickListener;
    private String imageUrl;
    private Bitmap bitmap;

    public BannerImageView(Context context, String imageUrl, View.OnClickListener clickListener) {
        super(context);

        this.imageUrl = imageUrl;
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        setScaleType(ScaleType.FIT_CENTER);

        // With a null listener, setOnClickListener is never called, so this view does not make
        // itself clickable.
        if (clickListener != null) {
            this.clickListener = clickListener;
            setOnClickListener(this);
        }
    }

    static String getLogTag() {
        return TAG;
    }

    // The given runnable is called once loading ends, whether it succeeded, failed or there was nothing to load.
    public void loadImage(final Runnable r) {
        // A null or zero-length URL skips the loader entirely.
        if (isUrlEmpty()) {
            if (r != null) r.run();
            return;
        }

        new BitmapLoader().getAsync(imageUrl, new Callback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap response) {
                Log.d(getLogTag(), "Load banner image success");
                bitmap = response;
                // The bitmap field is set on whatever thread delivers the callback, but
                // setImageBitmap is posted to the main looper because views may only be changed on
                // the UI thread. The runnable r runs right after posting, so getBitmap can already
                // be non-null before the picture is on screen.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        setImageBitmap(bitmap);
                    }
                });

                if (r != null) r.run();
            }

            @Override
            public void onError(Throwable t) {
                Log.e(getLogTag(), "Load banner image failed", t);
                if (r != null) r.run();
            }
        });
    }

    public boolean isUrlEmpty() {
        return imageUrl == null || imageUrl.length() == 0;
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public void onClick(View view) {
        // The view passed on is this banner view itself.
        if (clickListener != null) {
            clickListener.onClick(view);
        }
    }
}
