/*
 * Checks under Robolectric that ColumnGridLayoutManager's span count follows the RecyclerView's
 * measured width. The attach helper puts the view in a frame twice the screen's width, so the
 * assertions expect the count given to the constructor to double once layout has run. The second
 * test shows that the given count holds while the width is still zero, and changes only after the
 * main looper is idled.
 */
package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private RecyclerView attach(Activity activity) {
        RecyclerView view = new RecyclerView(activity);
        // twice the screen's width, so a column of screen width / span count fits twice as often
        int width = 2 * DisplayUtils.getScreenWidth(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        return view;
    }

    @Test
    public void picksColumnsFromTheMeasuredWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = attach(activity);
        // Idling the main looper runs the pending layout pass, so the view already has its doubled
        // width when the manager is set.
        shadowOf(Looper.getMainLooper()).idle();

        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void keepsTheCountUntilMeasuredThenRecomputes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = attach(activity);

        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        // The looper has not idled yet, so no layout has run and the width is still zero.
        assertEquals(0, view.getWidth());
        assertEquals(3, manager.getSpanCount());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, manager.getSpanCount());
    }
}
