/*
 * Hosts the Flutter app in a fragment-capable activity, adding no behaviour.
 */
package com.example.self_care_flutter;

import io.flutter.embedding.android.FlutterFragmentActivity;

public class MainActivity extends FlutterFragmentActivity {
}
