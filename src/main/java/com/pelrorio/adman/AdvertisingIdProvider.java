package com.pelrorio.adman;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AdvertisingIdProvider {

    private static final String TAG = AdvertisingIdProvider.class.getSimpleName();

    /**
     * The first call starts one background lookup. Callbacks that arrive before it completes are
     * queued, later ones are answered at once. Queued callbacks run on the worker thread, which
     * holds the class lock while it marks the lookup finished and answers the queue.
     */
    public static synchronized void requestUserId(final Context context, final Callback callback) {
        if (userId == null) {
            pendingCallbacks.add(callback);

            userId = new UserId();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Null when the lookup fails or the device limits ad tracking.
                    AdvertisingIdProvider.userId.advertisingId = getAdvertisingId(context);
                    synchronized (AdvertisingIdProvider.class) {
                        // Marks the lookup finished, whatever its outcome.
                        AdvertisingIdProvider.userId.resolved = true;

                        for (Callback callback : AdvertisingIdProvider.pendingCallbacks) {
                            callback.onUserIdReceived(AdvertisingIdProvider.userId);
                        }

                        // Cleared after delivery, so each queued callback is called once.
                        AdvertisingIdProvider.pendingCallbacks.clear();
                    }
                }
            });
            thread.start();
        } else {
            if (userId.resolved) {
                callback.onUserIdReceived(userId);
            } else {
                pendingCallbacks.add(callback);
            }
        }
    }

    private static UserId userId = null;
    private static List<Callback> pendingCallbacks = new ArrayList<Callback>();

    static String getAdvertisingId(Context context) {
        return fetchAdvertisingId(context);
    }

    private static String fetchAdvertisingId(Context context) {
        try {
            AdvertisingClient.AdvertisingInfo adInfo = AdvertisingClient.getInfo(context);
            // Limited tracking is turned into an exception so it takes the same null path as a
            // failed lookup.
            if (adInfo.isLimitAdTracking()) {
                throw new Exception("LimitAdTrackingEnabled");
            }
            Log.d(TAG, "advertisingId: " + adInfo.getId());
            return adInfo.getId();
        } catch (Exception e) {
            Log.e(TAG, "resolveAdvertisingId: " + e.getMessage());
            return null;
        }
    }

    public interface Callback {
        void onUserIdReceived(UserId userId);
    }
}
