package com.garnotia.lagu_kamen_rider_lengkap;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid whose span count adapts to the RecyclerView's width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Held weakly so the manager does not keep a detached view alive.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int i) {
        super(context, i);
    }

    /**
     * Returns the given count unchanged when there is no view or it has not been measured yet. The
     * count must be positive because it is used as a divisor.
     */
    protected final int computeSpanCount(int i) {
        RecyclerView recyclerView = (RecyclerView) this.recyclerView.get();
        if (recyclerView == null) {
            return i;
        }
        if (recyclerView.getWidth() == 0) {
            // Every call made while the width is 0 adds another listener. Each listener removes
            // itself after one run.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return i;
        }
        Context context = recyclerView.getContext();
        int i2;
        if (DisplayHelper.shouldAdaptColumns(context)) {
            int width = recyclerView.getWidth();
            // For example, with a base width of 1080 and a count of 3, the target column width is
            // 360. For a width of 1600, 3 columns give 533 (off by 173), 4 give 400 (off by 40), 5
            // give 320 (off by 40) and 6 give 266 (off by 94). The search stops at 6 and returns
            // 4.
            int columnWidth = DisplayHelper.getBaseWidth(context) / i;
            int i3 = Integer.MAX_VALUE;
            int i4 = Integer.MAX_VALUE;
            i2 = i;
            // Pick the column count whose column width comes closest to the target width.
            for (int i5 = 0; i5 < 9; i5++) {
                int i6 = i + i5;
                int abs = Math.abs((width / i6) - columnWidth);
                if (abs < i4) {
                    i2 = i6;
                    i4 = abs;
                } else if (abs > i3) {
                    return i2;
                }
                i3 = abs;
            }
        }else{

            recyclerView.getWidth();


            i2 = i;
        }

        return i2;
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

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Removes itself first so the recompute runs only once. Before API 16 the removal method
         * had the older name.
         */
        public final void onGlobalLayout() {
            RecyclerView recyclerView = this.recyclerView;
            if (Build.VERSION.SDK_INT < 16) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
