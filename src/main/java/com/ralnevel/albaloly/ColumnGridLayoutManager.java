package com.ralnevel.albaloly;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * {@link GridLayoutManager} that adjusts its span count to the width of the
 * attached RecyclerView in landscape orientation.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	protected int columnCount;

	public ColumnGridLayoutManager(Context context, int columnCount) {
		super(context, columnCount);
	}

	protected final int computeSpanCount(int columnCount) {
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return columnCount;
		}
		// A width of 0 means the view has not been laid out yet. A one-shot listener recomputes
		// the span count after layout, and the given count is used until then.
		if (recyclerView.getWidth() == 0) {
			// Not laid out yet; recompute once the layout is done
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
			return columnCount;
		}
		final Context context = recyclerView.getContext();
		if (ScreenUtils.isLandscape(context)) { // landscape orientation
			
			final int recyclerWidth = recyclerView.getWidth();
			// The ideal width is the full screen width split into columnCount columns. For a 1920
			// px screen and 3 columns, that is 640 px per child.
			final int idealChildWidth = ScreenUtils.getScreenWidth(context) / columnCount;
	
			int minPenalty = Integer.MAX_VALUE;
			int bestSpanCount = columnCount;
			int prevPenalty = minPenalty;
			
			// At most 9 span counts are tried, from columnCount up, and the search stops at the
			// first rise in penalty, which is a local minimum. Example: a 1800 px view with 3
			// columns gives penalties 40, 190, and so on, so the result is 3.
			for (int spanCount = columnCount; spanCount < columnCount + 9; spanCount++) {
				int childWidth = recyclerWidth / spanCount;
				int childWidthPenalty = Math.abs(childWidth - idealChildWidth);
				if (childWidthPenalty < minPenalty) {
					bestSpanCount = spanCount;
					minPenalty = childWidthPenalty;
				} else if (childWidthPenalty > prevPenalty) { 
					// is worse than the previous penalty, therefore
					// bestSpanCount is the local minimum of the penalty 
					// function
				
					return bestSpanCount; 
				}
				prevPenalty = childWidthPenalty;
			}
			return bestSpanCount;
		} 
		else {
			// Portrait orientation keeps the given column count
			return columnCount;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		// columnCount is 0 here until setSpanCount runs. A landscape layout would then divide by 0
		// when computing idealChildWidth.
		super.setSpanCount(computeSpanCount(columnCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int columnCount) {
		super.setSpanCount(columnCount);
		this.columnCount = columnCount;
	}
	
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			View view = recyclerView;
			// The listener removes itself on the first layout pass, so the span count is
			// recomputed only once per registration.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// The computed count bypasses the override, so columnCount keeps the requested count.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
		}
	}	
}
