/*
 * Opens and frees the camera for the outgoing call screen and sends call status to the engine. The
 * preview surface's callback is given this activity.
 */
package com.elvalio.itelmobiledialer.video;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elvalio.mobiledialer.nahida_telecom.nahida_telecom.R;

/**
 * The outgoing video call screen: shows the camera preview while the call is placed. The call
 * engine that starts it hears its call status broadcasts.
 */
public class OutgoingVideoCallerAcitivity extends Activity
{
	public static final String CALL_STATUS_ACTION = "call_status";

	/**
	 * Front-facing by default. The field is static, so every instance shares it.
	 */
	static int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;

	SurfaceHolder surfaceHolder;
	Camera camera;
	/**
	 * Records that a preview was started, so releaseCamera stops the preview before releasing the
	 * camera.
	 */
	boolean cameraPreviewing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.outgoing_video_call_layout);
		SurfaceView preview = (SurfaceView) findViewById(R.id.camera_preview);
		preview.getHolder().addCallback(new CameraSurfaceCallback(this));
	}

	/**
	 * Returns true when any camera faces the given way, and false on a device with no cameras.
	 */
	static boolean isCameraAvailable(int facing)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		for(int i = 0; i < Camera.getNumberOfCameras(); i++)
		{
			Camera.getCameraInfo(i, info);
			if(info.facing == facing)
			{
				return true;
			}
		}
		return false;
	}

	boolean openCamera(int id)
	{
		// An id past the last camera fails without trying to open it.
		if(id >= Camera.getNumberOfCameras())
		{
			return false;
		}
		try
		{
			camera = Camera.open(id);
		}
		catch(RuntimeException e)
		{
			// Camera.open throws when the camera is taken or can't be opened. The field is then
			// left null, so the caller sees false.
			Log.e("cameraLog", "Camera " + id + " could not be opened: " + e.getMessage());
			camera = null;
		}
		return camera != null;
	}

	void releaseCamera()
	{
		if(camera != null)
		{
			if(cameraPreviewing)
			{
				camera.stopPreview();
				cameraPreviewing = false;
			}
			camera.release();
			// Set to null so that a second call does nothing.
			camera = null;
		}
	}

	void sendCallStatus(String key, String value)
	{
		Intent intent = new Intent(CALL_STATUS_ACTION);
		intent.putExtra(key, value);
		// A local broadcast reaches only receivers in this app's process.
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}
}
