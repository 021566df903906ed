package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.elvalio.itelmobiledialer.video.encoding.Encoder;

import java.io.IOException;

/**
 * The device camera of the video call: opens one, sets its preview size, shows its preview on a
 * surface and hands each preview frame (NV21) with its capture time to the encoder.
 */
public final class CameraController implements Camera.PreviewCallback {
	/** The open camera, null when none is open. */
	public static Camera camera;
	/**
	 * Set by setEncoder; onPreviewFrame uses it, and frames only arrive once setEncoder has
	 * registered the callback.
	 */
	private Encoder encoder;

	public CameraController(Context context) {
	}

	public static boolean isCameraOpen() {
		return camera != null;
	}

	public static boolean hasCamera(int id) {
		// Camera ids run from 0 to getNumberOfCameras() - 1, so an id equal to the count has no
		// camera.
		return id < Camera.getNumberOfCameras();
	}

	/** Opens camera id in place of any camera open before. */
	public boolean openCamera(int id) {
		// Only one camera is kept in the static field. Releasing first frees the previous one, so
		// that Camera.open does not fail on a camera still held.
		release();
		try {
			camera = Camera.open(id);
			return true;
		} catch (RuntimeException e) {
			Log.e("CameraController", "camera " + id + " not opened", e);
			return false;
		}
	}

	/**
	 * Needs an open camera. Returns false when the camera rejects the size, because setParameters
	 * throws a RuntimeException.
	 */
	public boolean configure(int width, int height) {
		try {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPreviewSize(width, height);
			parameters.setPreviewFormat(ImageFormat.NV21);
			camera.setParameters(parameters);
			return true;
		} catch (RuntimeException e) {
			Log.e("CameraController", "camera not configured", e);
			return false;
		}
	}

	public void setEncoder(Encoder encoder) {
		this.encoder = encoder;
		// From here on every preview frame goes to the encoder. This needs an open camera.
		camera.setPreviewCallback(this);
	}

	public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
		camera.setPreviewDisplay(holder);
	}

	public void startPreview() {
		camera.startPreview();
	}

	public void stopPreview() {
		if (camera != null) {
			// The callback is removed before stopping, so no frame reaches the encoder after the
			// preview stops.
			camera.setPreviewCallback(null);
			camera.stopPreview();
		}
	}

	public void release() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The stamp is the wall-clock time (ms) at delivery. It is set before encodeFrame so that
		// it belongs to this frame.
		encoder.setTimestamp(System.currentTimeMillis());
		encoder.encodeFrame(data);
	}
}
