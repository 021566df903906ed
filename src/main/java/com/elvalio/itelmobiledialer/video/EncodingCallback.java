/*
 * Drives the local camera preview surface. On creation, it opens or reuses the camera, then gets
 * an encoder from the activity and attaches it before the preview starts. On destruction, it stops
 * the preview and the encoder. A failure while starting finishes the activity, while a failure
 * while stopping ends the call.
 */
package com.elvalio.itelmobiledialer.video;

import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.customview.CameraController;
import com.elvalio.mobiledialer.nahida_telecom.nahida_telecom.R;

/**
 *  The Class EncodingCallback.
 *  
 *   Surface callback for the local camera preview. Opens the camera and
 *   hands it the encoder when the surface is created, and stops both
 *   when the surface is destroyed.
 */
final class EncodingCallback implements SurfaceHolder.Callback {

	final VideoCallFrameActivity activity;

    EncodingCallback(final VideoCallFrameActivity activity){
        this.activity = activity;
    }
	@Override
	public final void surfaceChanged(final SurfaceHolder holder, final int format, final int width,
			final int height) {
		Log.d("VideoCallFrameActivity", "encodingCallback surfaceChanged");
		// Places the preview surface on top of the window, so the remote video surface does not
		// hide it.
		VideoCallFrameActivity.previewSurfaceView.setZOrderOnTop(true);

	}
	@Override
	public final void surfaceCreated(final SurfaceHolder holder) {

		Log.i("encodingCallback", "surfaceCreated");


		// A controller whose camera is still open is reused. The camera is opened and configured
		// again only when there is no controller or its camera is closed.
		if (activity.cameraController == null || !CameraController.isCameraOpen()) {
			activity.cameraController = new CameraController(activity.getApplicationContext());
			if (CameraController.hasCamera(1)) {
				VideoCallFrameActivity.cameraId = 1;
			} else {
				// Without camera 1 it falls back to camera 0 and hides the switch button, since
				// there is nothing to switch to.
				VideoCallFrameActivity.cameraId = 0;
				((ImageView) activity.findViewById(R.id.cameraSwitchButton)).setVisibility(
						View.GONE);
			}
			// If opening or configuring fails, the activity finishes and returns before any
			// encoder is created.
			if (!activity.cameraController.openCamera(VideoCallFrameActivity.cameraId)) {
				Log.e("Camera", "Failed to open camera");
				activity.finish();
				return;
			}
			if (!activity.cameraController.configure(activity.videoWidth, activity.videoHeight)) {
				Log.e("Camera", "Failed to access camera");
				activity.finish();
				return;
			}
		}

		// A new encoder is made on every surface creation, even when the camera is reused.
		activity.encoder = activity.createEncoder();

		if (activity.encoder == null) {
			Log.e("VideoCallFrameActivity", "Encoder is null! Exiting...");
			Toast.makeText( activity.getApplicationContext(),
					"Video not available! Encoder is null.", Toast.LENGTH_LONG)
					.show();
			activity.finish();
		} else {
			Log.d("VideoCallFrameActivity", "encodingCallback surfaceCreated");
			try {
				// The encoder is attached before the preview starts. Any exception in these steps
				// finishes the activity.
				activity.cameraController.setEncoder(activity.encoder);
				activity.cameraController.setPreviewDisplay(holder);
				activity.cameraController.startPreview();
			} catch (final Exception e) {
				e.printStackTrace();
				activity.finish();
			}
		}
	}
	
	@Override
	public final void surfaceDestroyed(final SurfaceHolder holder) {
		Log.w("VideoCallFrameActivity", "encodingCallback surfaceDestroyed");
		try {
			if (activity.cameraController != null) {
				activity.cameraController.stopPreview();
			}
			if (activity.encoder != null) {
				// Encoding is stopped before the encoder is released. An exception from any step
				// here ends the call through finishCall.
				activity.encoder.stopEncoding();
				activity.encoder.release();
			}
		} catch (final Exception e) {
			e.printStackTrace();
			VideoCallFrameActivity.finishCall(activity, "");
		}

	}
	
}
