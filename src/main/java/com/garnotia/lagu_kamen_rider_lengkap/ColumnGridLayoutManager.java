/*
 * Adapts a grid's column count to the width of the RecyclerView it is attached to. setSpanCount
 * stores a base count. On attach, computeSpanCount turns that base into an adapted count and
 * passes it only to the parent grid, so later recomputes start from the base again. If the view
 * has no width yet, a one-time layout listener repeats the step after layout.
 */
package com.garnotia.lagu_kamen_rider_lengkap;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Empty until attach and emptied again on detach; while empty, computeSpanCount returns the
     * base count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int i) {
        super(context, i);
    }

    protected final int computeSpanCount(int baseCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return baseCount;
        }
        // A width of zero means the view is not laid out yet, so the base count is used for now
        // and SpanCountUpdater recomputes once a width exists.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return baseCount;
        }
        Context context = recyclerView.getContext();
        int bestCount;
        if (DisplayHelper.shouldAdaptColumns(context)) {
            int width = recyclerView.getWidth();
            // Target column width. Example: base width 720 and base count 2 give 360. In a view
            // 1080 wide, 2 columns miss by 180 and 3 miss by 0. Then 4 miss by 90, which is worse
            // than the step before, so 3 is returned.
            int columnWidth = DisplayHelper.getBaseWidth(context) / baseCount;
            int previousDiff = Integer.MAX_VALUE;
            int bestDiff = Integer.MAX_VALUE;
            bestCount = baseCount;
            // Pick the column count whose column width comes closest to the target width.
            for (int step = 0; step < 9; step++) {
                int count = baseCount + step;
                int abs = Math.abs((width / count) - columnWidth);
                if (abs < bestDiff) {
                    bestCount = count;
                    bestDiff = abs;
                } else if (abs > previousDiff) {
                    return bestCount;
                }
                previousDiff = abs;
            }
        } else {
            bestCount = baseCount;
        }

        return bestCount;
    }

    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference(recyclerView);
        // Starts from the base count that setSpanCount stores. The adapted count goes to the
        // grid alone, so each recompute begins from the base count again.
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerView = new WeakReference(null);
    }

    /**
     * Stores the base count that computeSpanCount starts from.
     */
    public void setSpanCount(int i) {
        super.setSpanCount(i);
        this.spanCount = i;
    }

    /**
     * Added only while the view has zero width. It removes itself on its first callback, so each
     * one runs once.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        public final void onGlobalLayout() {
            RecyclerView recyclerView = this.recyclerView;
            // Before Jelly Bean the removal method had the older name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Uses the parent setter so the stored base count is not replaced by the adapted one.
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
