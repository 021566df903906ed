/*
 * Drives the outgoing video caller's camera preview from its surface lifecycle: on creation it
 * picks a camera, opens it and starts previewing into the surface, and on destruction it releases
 * the camera.
 */
package com.elvalio.itelmobiledialer.video;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

final class CameraSurfaceCallback implements SurfaceHolder.Callback
{
	final OutgoingVideoCallerAcitivity activity;

	CameraSurfaceCallback(OutgoingVideoCallerAcitivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void surfaceCreated(SurfaceHolder surfaceholder)
	{
		Log.d("VideoCallerAcitivity", "initialCameraPreview surface created");

		activity.surfaceHolder = surfaceholder;

		// Prefer the front camera when the device has one
		if(OutgoingVideoCallerAcitivity.isCameraAvailable(Camera.CameraInfo.CAMERA_FACING_FRONT))
		{
			// cameraId is a static field, so this choice is shared across every instance of the
			// activity.
			OutgoingVideoCallerAcitivity.cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
		}
		else
		{
			OutgoingVideoCallerAcitivity.cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
		}

		// If opening fails, the call is reported as rejected under the from_call key and the
		// activity finishes, so no preview is attempted.
		if(!activity.openCamera(OutgoingVideoCallerAcitivity.cameraId))
		{
			Log.e("cameraLog", "Could not open Camera!!");
			Toast.makeText(activity, "Failed camera open!!", Toast.LENGTH_SHORT).show();
			activity.sendCallStatus("from_call", "reject");
			activity.finish();
		}
		else
		{
			try
			{
				activity.camera.setPreviewDisplay(surfaceholder);
				activity.camera.startPreview();
				// The flag is set only after startPreview returns; if either call throws, the
				// error is only logged and the flag keeps its earlier value.
				activity.cameraPreviewing = true;
			}
			catch(Exception e)
			{
				Log.e("cameraLog", "error while setting null in setPreviewDisplay of camera");
				e.printStackTrace();
			}
		}
	}

	@Override
	public final void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height)
	{
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder surfaceholder) 
	{
		// Releasing here ties the camera's lifetime to the surface's.
		activity.releaseCamera();
	}
}
