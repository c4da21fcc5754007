/*
 * On tablets it raises the column count so that cells on the RecyclerView's actual width stay
 * close to the width they would have if the whole screen were split into the requested columns.
 * setSpanCount records the caller's count, while the computed count is applied through
 * super.setSpanCount so the request is never overwritten. When the view has no width yet, a
 * one-shot global layout listener repeats the computation once the view is laid out.
 */
package com.bririvia.saifnabeel;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Holds the last value passed to setSpanCount, not the computed ones. It has no initializer,
     * because a field initializer would run after the super constructor and overwrite a value
     * stored during it.
     */
    protected int requestedSpanCount;
    /**
     * Weak, so the manager does not keep a detached view alive; it is reset to an empty reference
     * on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns spanCount unchanged when there is no view or the device is not a tablet; spanCount
     * must be positive, since it is used as a divisor.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null)
            return spanCount;

        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (DisplayUtils.isTablet(context)) {
            int currentWidth = recyclerView.getWidth();
            int desiredCellWidth = DisplayUtils.getScreenWidth(context) / spanCount;
            int bestSpanCount = spanCount;
            int bestDelta = Integer.MAX_VALUE;
            int previousDelta = Integer.MAX_VALUE;

            // pick the column count whose cell width is closest to the desired one
            for (int i = 0; i < 9; i++) {
                // Tries spanCount through spanCount+8. Example: screen 1200, spanCount 3 gives a
                // desired width of 400; a view of 1000 gives 333 (delta 67) for 3 columns, then
                // 250 (delta 150) for 4, so the loop returns 3.
                int newSpanCount = spanCount + i;
                int newCellWidth = currentWidth / newSpanCount;
                int delta = Math.abs(newCellWidth - desiredCellWidth);

                if (delta < bestDelta) {
                    bestSpanCount = newSpanCount;
                    bestDelta = delta;
                } else if (delta > previousDelta) {
                    return bestSpanCount;
                }

                previousDelta = delta;
            }

            return bestSpanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Starts from the requested count, not the current one, so repeated attaches do not
        // compound the increase.
        super.setSpanCount(computeSpanCount(requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        requestedSpanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first so the recomputation runs only once; APIs before Jelly Bean
            // only offer the older method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Calls the superclass directly so requestedSpanCount keeps the caller's value.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(requestedSpanCount));
        }

    }

}
