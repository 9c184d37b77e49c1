/*
 * Grid layout manager that, on tablets, raises the suggested column count so that columns in the
 * RecyclerView come out close to the width they would have if the whole screen were split into the
 * suggested count. The count is worked out when the manager is attached to a RecyclerView; if the
 * view has no width yet, a one-shot global layout listener repeats the calculation after layout.
 * The view is held weakly and cleared on detach.
 */
package com.garronex.ahmad;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the last count given to setSpanCount and seeds the next calculation, so a repeated
     * attach starts from the previously computed count.
     */
    protected int spanCount;
    /**
     * Weak so the manager does not keep a detached view alive; it holds null while detached.
     */
    protected WeakReference<RecyclerView> recyclerView;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    /**
     * Example: a 1200 px screen with a suggestion of 3 gives a default column width of 400; in a
     * 2400 px container, 3 to 6 columns give widths 800, 600, 480 and 400 with diffs 400, 200, 80
     * and 0, and 7 columns give 342, diff 58, which rises, so 6 is returned.
     */
    protected final int computeSpanCount(int suggestedSpanCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return suggestedSpanCount;
        }
        // Width is 0 before the first layout pass, so the suggestion is used for now and the count
        // is recomputed once layout finishes.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(recyclerView));
            return suggestedSpanCount;
        }
        final Context context = recyclerView.getContext();
        if (DisplayUtils.isTablet(context)) {
            // For tablet devices, try up to 9 column counts starting at suggestedSpanCount.
            // Keep increasing the column count until the column width is the closest to the
            // default column width, after which increasing columns will move the column
            // width away from the default.
            final int containerWidth = recyclerView.getWidth();
            final int defaultColumnWidth = DisplayUtils.getScreenWidth(context) / suggestedSpanCount;
            final int columnSteps = 9;
            int bestDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            int column = suggestedSpanCount;
            for (int i = suggestedSpanCount; i < suggestedSpanCount + columnSteps; ++i) {
                int columnWidth = containerWidth / i;
                int diff = Math.abs(columnWidth - defaultColumnWidth);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    column = i;
                } else if (diff > previousDiff) {
                    // diff is increasing so we can return immediately
                    return column;
                }
                previousDiff = diff;
            }
            return column;
        } else {
            // For phone devices, just use the suggested count
            return suggestedSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Removes itself first so it fires only once; the older method name is needed below
            // API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Recomputes from the current count now that the view has a width.
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
