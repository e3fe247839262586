/*
 * Builds the suffix per call, so each log line shows the thread and uptime at that moment.
 */
package app.speech.debug;

import android.os.SystemClock;

/**
 * Context appended to debug log lines: the calling thread and the time since boot.
 */
public class DebugInfo {

    public static String describe() {
        return "[thread " + Thread.currentThread().getName() + ", " + SystemClock.elapsedRealtime() + " ms]";
    }
}
