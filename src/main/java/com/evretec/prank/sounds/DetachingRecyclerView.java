package com.evretec.prank.sounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Releasing the adapter here lets it be garbage-collected with its views, and swapAdapter with
	 * true recycles the attached views instead of keeping them.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// drop the adapter so its views are recycled once the list leaves the window
		swapAdapter(null, true);
	}

}
