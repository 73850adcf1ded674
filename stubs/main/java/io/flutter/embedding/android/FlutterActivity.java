/*
 * STAND-IN for the Flutter engine's FlutterActivity (Flutter is not served): only the members
 * this app calls. onCreate creates the engine and hands it to configureFlutterEngine, where the
 * app registers its channels. No Dart runs here; the host plays the Dart side through the
 * engine's messenger.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {}

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
