/*
 * Tracks the app's currently resumed activity by registering itself for the application's
 * lifecycle callbacks when constructed, and starts intents from that activity when there is one.
 * Only the resume and pause callbacks change state; the others do nothing. release must be given a
 * context of the same application so the callbacks are unregistered and the held activity is
 * dropped.
 */
package app.core.common.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import sdk.app.ui.activity.ActivityHolder;

/**
 * Keeps the app's resumed activity, learned through the activity lifecycle callbacks of the
 * application, so intents can be started from it.
 */
public class Analytics implements ActivityHolder, Application.ActivityLifecycleCallbacks {
    /**
     * Kept for getContext, which works whether or not an activity is resumed.
     */
    private final Context context;
    private Activity activity;

    public Analytics(Context context) {
        // Registration happens here, so the holder starts empty until the next activity resume.
        this.context = context;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    public void release(Context context) {
        ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(this);
        activity = null;
    }

    @Override
    public boolean hasActivity() {
        return activity != null;
    }

    @Override
    public void startActivity(Intent intent) {
        // Read once into a local, so the null check and the call use the same activity.
        final Activity current = activity;
        if (current != null) {
            current.startActivity(intent);
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The last activity to resume replaces any earlier one, even if that one has not paused
        // yet.
        this.activity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clears only if the pausing activity is the held one, so a late pause of an earlier
        // activity does not erase the newer one.
        if (this.activity == activity) {
            this.activity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
