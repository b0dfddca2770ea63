package com.fenvator.app.sharyshop;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/** Test helper: steps on the list screens that several tests take. */
public final class ScreenSteps {
    private ScreenSteps() {
    }

    /** Waits until no background task of the app runs and their results are shown. */
    public static void settle() throws Exception {
        AppHost.waitFor(() -> AppHost.TASKS.get() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a screen of the drawer and gives its fragment once it is shown. */
    @SuppressWarnings("unchecked")
    public static <T> T open(MainActivity main, int screen) {
        main.openScreen(screen, null);
        shadowOf(Looper.getMainLooper()).idle();
        return (T) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The window of the dialog fragment shown under the tag, laid out. */
    public static View dialog(FragmentManager fragments, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) fragments.findFragmentByTag(tag);
        View root = dialog.getDialog().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return root;
    }

    /** Answers "yes" to the question asked last. */
    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lifts a row by a long press and drags it onto the row below. */
    public static void dragDown(ListView list, int from) {
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        View row = list.getChildAt(from - list.getFirstVisiblePosition());
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(2 * ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
        t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + row.getHeight(), 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + row.getHeight(), 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
