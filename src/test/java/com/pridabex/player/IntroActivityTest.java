/*
 * Starts IntroActivity with the package's launch intent and checks which screen the splash opens,
 * depending on the guide flag and the storage permission. A first run opens Guide. A finished
 * guide with storage granted opens Main. A finished guide without the grant opens Guide again.
 */
package com.pridabex.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;


import com.pridabex.player.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetAppState();
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the app as the launcher does and returns the screen the splash opens. */
    private String launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class, launcher).setup();
        IntroActivity intro = controller.get();
        // The splash does not move on at once, so the looper runs until IntroActivity is
        // finishing.
        TestSupport.waitFor(intro::isFinishing);
        // The short class name is relative to the package, for example ".GuideActivity".
        return shadowOf(intro).getNextStartedActivity().getComponent().getShortClassName();
    }

    /** The README's start command: launch the app and print the screen the splash opens. */
    @Test
    public void firstRunOpensGuide() throws Exception {
        String screen = launch();
        System.out.println("Screen opened after the splash: " + screen);
        assertEquals(".GuideActivity", screen);
    }

    @Test
    public void guideDoneAndPermissionOpensMain() throws Exception {
        PreferenceUtil.getInstance(app).putBoolean(AppInterface.PreferenceKey.IS_GUIDE, true);
        // The grant is made on the shadow application so that permission checks during launch see
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(".MainActivity", launch());
    }

    @Test
    public void guideDoneWithoutPermissionOpensGuideAgain() throws Exception {
        PreferenceUtil.getInstance(app).putBoolean(AppInterface.PreferenceKey.IS_GUIDE, true);
        // Without the storage grant, the stored flag alone does not reach Main.
        assertEquals(".GuideActivity", launch());
    }
}
