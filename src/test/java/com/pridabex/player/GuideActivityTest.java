/*
 * Checks the guide slides in GuideActivity: how many show on first and later visits, and that
 * storage permission is requested only at the last slide. It also checks what Done and Close do to
 * the stored guide flag and to the next screen. Buttons are found by their shown labels, so
 * changing a label string breaks these tests.
 */
package com.pridabex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.Button;

import com.pridabex.player.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetAppState();
        app = RuntimeEnvironment.getApplication();
    }

    /** The shown button with that text, or null. */
    private static View button(GuideActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText also returns views that are not buttons but carry the same text, so
        // only a Button is accepted.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button) {
                return view;
            }
        }
        return null;
    }

    /** Presses Next until Done shows, checking that storage is asked only at the last slide. */
    private static int countSlides(GuideActivity activity) {
        // Counting starts at 1 for the slide already shown; two Next presses before Done appears
        // give 3.
        int slides = 1;
        while (button(activity, "완료") == null) {
            assertNull(shadowOf(activity).getLastRequestedPermission());
            button(activity, "다음").performClick();
            slides++;
        }
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        return slides;
    }

    @Test
    public void firstRunShowsIntroThenDoneStoresFlagAndOpensMain() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // A first run shows 3 slides and ends on the storage request.
        assertEquals(3, countSlides(guide));

        button(guide, "완료").performClick();

        // Done stores IS_GUIDE as true, a flag that the later-visit test sets by hand.
        assertTrue(PreferenceUtil.getInstance(app).getBoolean(AppInterface.PreferenceKey.IS_GUIDE, false));
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void laterVisitShowsOnlyPermissionSlides() {
        PreferenceUtil.getInstance(app).putBoolean(AppInterface.PreferenceKey.IS_GUIDE, true);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // With the flag already set, one slide fewer shows (2), still ending on the storage
        // request.
        assertEquals(2, countSlides(guide));
    }

    @Test
    public void skipClosesWithoutStoringTheFlag() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // Close, unlike Done, starts no screen and leaves the flag unset.
        button(guide, "닫기").performClick();

        assertTrue(guide.isFinishing());
        assertFalse(PreferenceUtil.getInstance(app).getBoolean(AppInterface.PreferenceKey.IS_GUIDE, false));
        assertNull(shadowOf(guide).getNextStartedActivity());
    }
}
