/*
 * Forwards each touch-down on the video call screen to the activity, after re-applying the
 * preview's layout parameters.
 */
package com.elvalio.itelmobiledialer.video;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * 	@see VideoCallFrameActivity
 * Listens to the touch events of the display and 
 * performs fn accordingly
 * 
 */
final class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {
	final VideoCallFrameActivity activity;
	
	TouchGestureListener(final VideoCallFrameActivity activity){
		super();
		this.activity = activity;
	}
	
	@Override
	public final boolean onDown(final MotionEvent event) {
		Log.w("VideoCallFrameActivity", "onDown");
		final ViewGroup.LayoutParams layoutParams = VideoCallFrameActivity.previewSurfaceView
				.getLayoutParams();
		// Setting the same parameters again makes the preview go through a new layout pass.
		VideoCallFrameActivity.previewSurfaceView.setLayoutParams(layoutParams);
		activity.onScreenTouched();
		// Returning true claims the gesture, so the detector keeps delivering its later events.
		return true;
	}
}
