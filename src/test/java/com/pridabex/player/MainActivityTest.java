/*
 * Checks that Settings, opened from the home button, is still shown after the activity is
 * recreated as on rotation. It also checks that the first Back closes Settings and shows home, and
 * the second Back finishes the activity.
 */
package com.pridabex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.pridabex.player.fragments.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetAppState();
    }

    @Test
    public void settingsSurviveRotationAndBackReturnsHome() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        controller.get().findViewById(R.id.btn_settings).performClick();
        // The fragment transaction commits on the main looper, so the looper must run before
        // recreating or there is nothing to restore.
        shadowOf(Looper.getMainLooper()).idle();
        // recreate goes through a configuration change, so the returned activity is a new instance
        // with the fragment restored from saved state.
        MainActivity main = controller.recreate().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_fragment) instanceof SettingsFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_fragment).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_home).getVisibility());

        // The first Back pops Settings rather than finishing.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.layout_fragment));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_home).getVisibility());
        assertTrue(!main.isFinishing());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
