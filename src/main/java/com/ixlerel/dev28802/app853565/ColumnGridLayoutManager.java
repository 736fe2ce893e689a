/*
 * Grid layout manager that, when DisplayUtils allows it, picks the column count whose column width
 * best matches the width one column would have at the requested count on the reference screen. The
 * requested count is kept in spanCount as a base that every recompute starts from, while the
 * computed count goes to the grid through super.setSpanCount. If the attached view has no width
 * yet, a one-shot global layout listener recomputes once layout has happened.
 */
package com.ixlerel.dev28802.app853565;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Holds the attached view weakly; it is empty while detached, which makes computeSpanCount
     * return the base count.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Example: base 3 and reference width 1080 give a target of 360; a view 1440 wide gives column
     * widths 1440, 720, 480, 360, 288 for 1 to 5 columns, differences 1080, 360, 120, 0, 72, so
     * the loop stops at 5 and returns 4. Ties keep the smaller count, and the result is at most
     * the base plus 8.
     */
    protected final int computeSpanCount(final int spanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        int result;
        // Width 0 means the view is not laid out yet; each such call adds another listener and
        // keeps the base count for now.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            result = spanCount;
        } else {
            Context context = recyclerView.getContext();
            if (DisplayUtils.shouldAdaptColumns(context)) {
                int recyclerWidth = recyclerView.getWidth();
                int screenWidth = DisplayUtils.getReferenceWidth(context);
                int targetWidth = screenWidth / spanCount;

                // The search starts from one column, so a narrower view may get fewer columns.
                int newSpanCount = 1;
                int spanCountOffset = 1 - spanCount;
                int width = recyclerWidth / (spanCount + spanCountOffset);
                int best = Math.abs(width - targetWidth);
                int cur = best;

                int maxOffset = 9;

                //  pick the span count whose column width is closest to the target width
                for (int i = spanCountOffset; i < maxOffset; i++) {
                    width = recyclerWidth / (spanCount + i);
                    cur = Math.abs(width - targetWidth);
                    if (cur < best) {
                        best = cur;
                        newSpanCount = spanCount + i;
                    } else {
                        if (cur > best) {
                            break;
                        }
                    }
                }
                result = newSpanCount;
            } else {
                result = spanCount;
            }
        }
        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<RecyclerView>(view);
        // The count the caller gave stays the base of each recompute; only the grid gets the result.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it fires once; removeGlobalOnLayoutListener is
            // the name of the method before API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Goes through the superclass setter so the computed count does not overwrite the base
            // spanCount.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
