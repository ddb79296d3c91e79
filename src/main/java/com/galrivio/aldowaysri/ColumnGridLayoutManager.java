package com.galrivio.aldowaysri;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adapts its number of columns to the width of the attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, so the manager does not keep the view alive. It is cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Holds the count last passed to setSpanCount. Each recomputation starts from it; the adapted
     * count is set past it, so it stays the requested one.
     */
    protected int columns;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Computes the number of columns whose width comes closest to the reference column width,
     * trying up to nine span counts starting at the given one. If the RecyclerView has not been
     * laid out yet, the computation is repeated after the next global layout.
     *
     * @param spanCount the requested number of columns
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // Before layout the width is 0. The requested count is returned, and the listener
        // recomputes once after layout. Every call made while the width is 0 adds another
        // listener.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new
                    SpanCountUpdater(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.shouldAdaptColumns(context)) {
            int width = recyclerView.getWidth();
            // spanCount must be at least 1. Example: a reference width of 1200 with 3 spans gives
            // 400. For a width of 1700, 3 spans give 566 (diff 166), 4 give 425 (diff 25) and 5
            // give 340 (diff 60), so the result is 4.
            int columnWidth = DisplayUtils.getReferenceWidth(context) / spanCount;
            int minimumDifference = Integer.MAX_VALUE;
            int optimalSpanCount = spanCount;
            int maximumSpanCount = spanCount + 9;
            int lastDiff = Integer.MAX_VALUE;
            // The search starts at the requested count, so it never returns fewer columns than
            // requested, and it tries at most nine counts.
            for(int spans = spanCount; spans < maximumSpanCount; spans++) {
                int spanWidth = width / spans;
                int diff = Math.abs(spanWidth - columnWidth);
                if (diff < minimumDifference) {
                    minimumDifference = diff;
                    optimalSpanCount = spans;
                } else if(diff > lastDiff) {
                    break;
                }
                lastDiff = diff;
            }
            return optimalSpanCount;
        } else {
            recyclerView.getWidth();
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int val) {
        super.setSpanCount(val);
        columns = val;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView rv) {
            recyclerView = rv;
        }

        /**
         * @see ViewTreeObserver.OnGlobalLayoutListener
         */
        @Override
        public final void onGlobalLayout() {
            View view = recyclerView;
            // Before API 16, the listener is removed with the older method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
        }

    }

}
