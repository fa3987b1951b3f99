/*
 * A grid layout manager that, while attached to a RecyclerView, may raise its column count so each
 * column is about as wide as the screen width divided by the span count. The count is recomputed
 * on attach; when the view has no width yet, a one-shot global layout listener repeats the
 * calculation after layout. The view is held weakly and cleared on detach, and setSpanCount
 * records each value in the spanCount field that the computation starts from.
 */
package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the manager does not keep a detached view alive; a null referent means it is not
     * attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removed first so the listener runs only once; the older method name is required
            // below API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();

            // Uses whichever grid manager the view holds when layout finishes.
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

    // picks the column count whose column width is closest to the screen width divided by spanCount
    protected final int computeSpanCount(int spanCount) {
        int result;
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            result = spanCount;
        }
        else if (recyclerView.getWidth() == 0) {
            // A width of 0 means the view is not laid out yet, so the current count is kept and
            // recomputed after layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));

            result = spanCount;
        }
        else {
            Context context = recyclerView.getContext();
            if (DisplayUtils.useDynamicColumns(context)) {
                int widthPx =  recyclerView.getWidth();
                final int targetColumnWidth = DisplayUtils.getScreenWidth(context)/spanCount;
                int columns = spanCount;
                int minDif = Integer.MAX_VALUE;
                int previousDif = Integer.MAX_VALUE;

                // Tries from spanCount up to spanCount+8 columns and stops once the gap grows.
                // Example: spanCount 3, screen 1080, view 1920 gives target 360; 3 columns give
                // 640 (gap 280), 4 give 480 (gap 120), 5 give 384 (gap 24), 6 give 320 (gap 40,
                // larger), so 5 is kept.
                for (int i = 0; i < 9; i++) {
                    int columnCount = spanCount + i;
                    int width = widthPx / columnCount;
                    int difference = Math.abs(width - targetColumnWidth);

                    if (difference < minDif) {
                        minDif = difference;
                        columns = columnCount;
                    } else if (difference > previousDif) {
                        break;// the difference is increasing, no need to continue looping
                    }

                    previousDif = difference;
                }

                result = columns;
            }
            else {
                result = spanCount;
            }
        }

        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<RecyclerView>(view);

        // The reference is stored first because computeSpanCount reads it.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // Recording the value makes the next computation start from the last count set, including
        // one chosen by computeSpanCount.
        this.spanCount = spanCount;
    }
}
