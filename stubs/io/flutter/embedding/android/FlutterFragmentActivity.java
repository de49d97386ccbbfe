package io.flutter.embedding.android;

import android.app.Activity;

/**
 * Stand-in for Flutter's FlutterFragmentActivity, whose embedding no registry here serves: a plain
 * Activity, so that the app's launcher activity starts. It draws no Flutter screens.
 */
public class FlutterFragmentActivity extends Activity {
}
