/*
 * Reports whether the default display is upright or upside down, treating that as portrait; a null
 * context also counts as portrait.
 */
package com.pelrorio.adman;

import android.content.Context;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class DisplayUtils {
    public static boolean isPortrait(Context context)
    {
        if (context == null) {
            return true;
        }

        // The rotation is read through the window service and is relative to the display's natural
        // orientation.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        // True only for ROTATION_0 and ROTATION_180; ROTATION_90 and ROTATION_270 give false.
        return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
    }
}
