/*
 * Checks that the package's launch intent resolves to MainActivity and that each launch shows
 * StartFragment. Each mode button must start CrackService with its mode and finish the activity.
 * An implicit "MainActivity" action must also resolve to this activity, the intent
 * CrackServiceTest sees the service send when it ends.
 */
package com.talretix.screenfire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsEachModeAndIsReopenedByTheService() {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launcher = packageManager.getLaunchIntentForPackage("com.talretix.screenfire");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // A fresh activity is built for each mode because the click finishes it.
        for (int mode = 1; mode <= 2; mode++) {
            MainActivity activity =
                    Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            assertTrue(activity.getSupportFragmentManager()
                    .findFragmentById(R.id.container) instanceof StartFragment);
            activity.findViewById(mode == 1 ? R.id.mode1 : R.id.mode2).performClick();
            Intent started = shadowOf(activity).getNextStartedService();
            assertEquals(CrackService.class.getName(), started.getComponent().getClassName());
            assertEquals(mode, started.getIntExtra("mode", 0));
            assertTrue(activity.isFinishing());
        }
        assertEquals(MainActivity.class.getName(), packageManager
                .resolveActivity(new Intent("MainActivity"), 0).activityInfo.name);
    }
}
