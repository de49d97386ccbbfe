/*
 * Writes debug messages to the Android log, all under the SDK's one tag.
 */
package com.qualevia.tapngosdk.utils;

import android.util.Log;

import com.qualevia.tapngosdk.constants.Constants;

public class Logger {
    public static void d(String message) {
        Log.d(Constants.LOG_TAG, message);
    }
}
