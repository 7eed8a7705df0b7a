/*
 * Launches MainActivity from the launcher intent and checks that both home pages are added at
 * once, with the pager on page 0. It then checks that the two tab buttons move the pager between
 * pages 1 and 0, and that the info button starts ActivityMoreInfo, which is then set up with that
 * same intent.
 */
package com.zaldefen.video.slow.fast.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.fenrevel.videoeditornew.ActivityMoreInfo;
import com.fenrevel.videoeditornew.AppFlags;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Before
    public void setUp() {
        // Static flag that outlives a test, reset so that each run starts from false whatever an
        // earlier test in the same process left.
        AppFlags.isVideoConversionProgress = false;
    }

    @Test
    public void launcherOpensBothHomePagesAndTheInfoPage() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs the main looper's pending tasks so that work posted during setup has run before the
        // checks.
        ShadowLooper.idleMainLooper();

        ViewPager pager = home.findViewById(R.id.viewPager);
        List<Class<?>> pages = new ArrayList<>();
        // Each fragment the support manager holds is listed, not only the pager's current page.
        for (Fragment page : home.getSupportFragmentManager().getFragments()) {
            pages.add(page.getClass());
        }
        assertTrue(pages.contains(Fragment_Main1.class));
        assertTrue(pages.contains(Fragment_Main2.class));
        assertEquals(0, pager.getCurrentItem());

        home.findViewById(R.id.btntab2).performClick();
        assertEquals(1, pager.getCurrentItem());
        home.findViewById(R.id.btntab1).performClick();
        assertEquals(0, pager.getCurrentItem());

        home.findViewById(R.id.btnInfo).performClick();
        // The info click starts an activity, not one for a result, so the plain next-started
        // intent is read.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityMoreInfo.class.getName(), next.getComponent().getClassName());
        // Sets up ActivityMoreInfo with the started intent; the test passes only if its create,
        // start and resume do not throw.
        Robolectric.buildActivity(ActivityMoreInfo.class, next).setup();
    }
}
