/*
 * Checks under Robolectric that the app's launcher intent names MainActivity, and that starting
 * MainActivity from that intent brings it to the resumed state.
 */
package com.example.self_care_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsMainActivityToResumed() {
        // If the manifest declares no launcher activity for this package, this returns null and
        // the next line fails with a NullPointerException, not an assertion error.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.example.self_care_flutter");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertTrue(activity.isResumed());
        System.out.println(activity.getClass().getSimpleName() + " reached resumed");
    }
}
