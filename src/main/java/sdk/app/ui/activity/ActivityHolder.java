/*
 * Lets callers check for a current activity before starting an intent through it.
 */
package sdk.app.ui.activity;

import android.content.Context;
import android.content.Intent;

/**
 * Gives access to the app's current activity, for starting intents from it.
 */
public interface ActivityHolder {
    boolean hasActivity();
    void startActivity(Intent intent);
    Context getContext();
}
