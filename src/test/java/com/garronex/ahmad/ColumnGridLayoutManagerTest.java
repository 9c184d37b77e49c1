/*
 * Checks under Robolectric how ColumnGridLayoutManager sets its span count from the RecyclerView
 * it serves. A helper builds a 2000 px wide view, and the tests compare the default configuration
 * with a 1280 dp mdpi tablet configuration, attaching the manager before or after the first
 * layout.
 */
package com.garronex.ahmad;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * A 2000 px wide RecyclerView with a grid of 4 suggested columns, its manager set before or
     * after its first layout.
     */
    private static ColumnGridLayoutManager grid(boolean afterLayout) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 4);
        if (!afterLayout)
            recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(2000, 1000));
        // Running the main looper's pending work lays the content view out at 2000 by 1000. A
        // manager attached after this meets a view that already has its width.
        shadowOf(activity.getMainLooper()).idle();
        if (afterLayout)
            recyclerView.setLayoutManager(manager);
        return manager;
    }

    @Test
    public void phoneKeepsSuggestedSpanCount() {
        // Under the default qualifiers the count stays at the suggested 4, even though the view is
        // just as wide.
        assertEquals(4, grid(true).getSpanCount());
    }

    @Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
    @Test
    public void tabletPicksCountNearestScreenColumnWidth() {
        // 1280 px over 4 gives 320 px; 2000 px over 6 columns (333 px) is nearest.
        assertEquals(6, grid(true).getSpanCount());
    }

    @Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
    @Test
    public void countIsWorkedOutAgainAfterFirstLayout() {
        // Here the manager is attached before any width exists. Getting 6 again shows that the
        // count is not fixed by the first call but is worked out once layout gives the view its
        // width.
        assertEquals(6, grid(false).getSpanCount());
    }
}
