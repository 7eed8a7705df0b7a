/*
 * Tests the generic RangeSeekBar on a 0 to 10000 range, laid out full width in a vertical
 * LinearLayout as the trimmer screens add it. Each test starts from a fresh bar whose listener
 * records every reported {min, max} pair in calls. Drags are sent as down, move and up events at
 * mid height. x() turns a value into the screen x of a thumb centre, so the recorded pairs can be
 * checked against exact positions.
 */
package com.zaldefen.video.slow.fast.motion.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RangeSeekBarTest {

    private RangeSeekBar<Integer> bar;
    /**
     * One entry per listener call, in order, so calls.size() counts the reports.
     */
    private final List<int[]> calls = new ArrayList<>();

    @Before
    public void addBarAsTheTrimmersDo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout seekLayout = new LinearLayout(activity);
        seekLayout.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(seekLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        bar = new RangeSeekBar<Integer>(0, 10000, activity);
        bar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> b, Integer min, Integer max) {
                calls.add(new int[] { min, max });
            }
        });
        seekLayout.addView(bar);
        // Runs the pending layout pass so the bar has a width and height before x() reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void drag(float fromX, float toX) {
        float y = bar.getHeight() / 2f;
        // The events use times 0, 10 and 20 ms so they read as one short gesture.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** The screen x of a value: the thumbs' centres run from one thumb radius (half the height) to width minus it. */
    private float x(int value) {
        float r = bar.getHeight() / 2f;
        // With width 1000 and height 40, r is 20 and value 2500 lands at 20 + 0.25 × 960 = 260.
        return r + value / 10000f * (bar.getWidth() - 2 * r);
    }

    @Test
    public void draggingAThumbReportsTheNewRangeAndTheLeftNeverPassesTheRight() {
        assertTrue(bar.getHeight() > 0);
        // The bar must fill its parent's width, or the x() positions would not match where it
        // draws.
        assertEquals(((ViewGroup) bar.getParent()).getWidth(), bar.getWidth());

        drag(x(0), x(2500));
        assertArrayEquals(new int[] { 2500, 10000 }, calls.get(0));

        // Drags the right thumb to x 0, past the left one; it stops at the left's 2500 rather than
        // crossing it.
        drag(x(10000), 0);
        assertArrayEquals(new int[] { 2500, 2500 }, calls.get(1));
        assertEquals(2500, (int) bar.getSelectedMaxValue());

        // both thumbs under the finger: a drag to the right takes the right thumb
        drag(x(2500), x(5000));
        assertArrayEquals(new int[] { 2500, 5000 }, calls.get(2));

        drag(x(8000), x(9000)); // no thumb there
        // Still three calls: a press away from both thumbs reports nothing.
        assertEquals(3, calls.size());
    }

    @Test
    public void settersClampToTheBoundsAndEachOtherWithoutCallingTheListener() {
        bar.setSelectedMinValue(7000);
        // A max below the current min is raised to it, so 5000 becomes 7000.
        bar.setSelectedMaxValue(5000);
        assertEquals(7000, (int) bar.getSelectedMinValue());
        assertEquals(7000, (int) bar.getSelectedMaxValue());
        bar.setSelectedMinValue(-100);
        // Values outside 0 to 10000 clamp to the bounds: -100 becomes 0 and 20000 becomes 10000.
        bar.setSelectedMaxValue(20000);
        assertEquals(0, (int) bar.getSelectedMinValue());
        assertEquals(10000, (int) bar.getSelectedMaxValue());
        assertEquals(0, calls.size());
    }
}
