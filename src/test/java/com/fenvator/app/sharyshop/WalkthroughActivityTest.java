/*
 * Checks that a signed-up user whose stored walkthrough version is 0 is sent from MainActivity to
 * WalkthroughActivity. Each tap on the pager must move one page, and the next button must stay
 * invisible until the last page. Pressing it must lead back to MainActivity, which then asks
 * nothing. The tap helper feeds a raw touch pair to a view and lets the main looper run, so each
 * assertion sees the tap's effect.
 */
package com.fenvator.app.sharyshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.fenvator.app.sharyshop.globals.PreferenceConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WalkthroughActivityTest {
    /**
     * Down and up share the down time t, and the up comes 50 ms later at the same point (10, 10),
     * so the pair reads as a short tap rather than a drag. Idling the main looper for a second
     * lets posted work such as the page scroll finish before the caller asserts.
     */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void tapsPageToNextWhichOpensTheListForGood() throws Exception {
        AppHost.signUp("walk@example.org", "secret1", "Walk");
        // The test relies on a stored version of 0 making MainActivity open the walkthrough;
        // commit writes it before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(PreferenceConstants.PREF_SEEN_WALKTHROUGH_VERSION, 0).commit();
        Activity intro = AppHost.next(AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)));
        assertEquals(WalkthroughActivity.class, intro.getClass());

        ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
        View next = intro.findViewById(R.id.button_next);
        // With n pages, n - 1 taps reach the last index; for 3 pages the taps land on 1 and 2, and
        // only then may the button show.
        int pages = pager.getAdapter().getCount();
        for (int i = 1; i < pages; i++) {
            assertEquals(View.INVISIBLE, next.getVisibility());
            tap(pager);
            assertEquals(i, pager.getCurrentItem());
        }
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();

        Activity main = AppHost.next(intro);
        assertEquals(MainActivity.class, main.getClass());
        // MainActivityTest.asked must give null for the activity the button opened.
        assertNull(MainActivityTest.asked(main));
    }
}
