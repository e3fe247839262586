// Stands in for the Flutter embedding's FlutterActivity (the Flutter engine is a host program, not rebuilt here).
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /**
     * The engine made in onCreate, through which the host reaches the Dart side's channels.
     */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
