/*
 * Contract for one recognition session: configure it through loadFromBundle and setCallback, call
 * start, and end it with stop, whose flag chooses between finishing and aborting.
 */
package com.pelrorio.adman.voice;

import android.os.Bundle;

import java.io.InputStream;

public interface VoiceRecognizer {
    void start();
    void stop(boolean finish);
    void setCallback(VoiceRecognizerCallback callback);
    InputStream getStream();
    void loadFromBundle(Bundle args);
}
