/*
 * Handles the surface that shows the remote video. When it is created, the activity gets a
 * rendering surface. When it is destroyed, playback and sending stop, the activity's broadcast
 * receiver is unregistered, resources are released and the keyguard is re-enabled. Last of all, it
 * clears the shared VideoPlayer.running flag, which the packet handlers check to stop themselves.
 */
package com.elvalio.itelmobiledialer.video;

import android.app.KeyguardManager;
import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;

import com.elvalio.itelmobiledialer.video.player.RenderingSurface;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

final class DecodingCallback implements SurfaceHolder.Callback {

	final VideoCallFrameActivity activity;
	DecodingCallback(final VideoCallFrameActivity activity){
		this.activity = activity;
	}
	@Override
	public final void surfaceChanged(final SurfaceHolder holder, final int format,
			final int width, final int height) {
		Log.d("VideoCallFrameActivity", "decodingCallback surfaceChanged");
		// Raises the preview surface into the media overlay layer, so the local preview stays
		// drawn above the remote video.
		VideoCallFrameActivity.previewSurfaceView.setZOrderMediaOverlay(true);
	}

	@Override
	public final void surfaceCreated(final SurfaceHolder holder) {
		Log.i("VideoCallFrameActivity", "decodingCallback surfaceCreated");

		// The surface comes from the activity's remote view, not from the holder argument.
		activity.setRenderingSurface(new RenderingSurface(activity.remoteSurfaceView.getHolder()
				.getSurface(), activity));
	}

	@Override
	public final void surfaceDestroyed(final SurfaceHolder holder) {
		Log.w("VideoCallFrameActivity", "decodingCallback surfaceDestroyed");
		// Player and sender are stopped only when video was started, but the cleanup below runs
		// either way.
		if (VideoCallFrameActivity.videoStarted) {
			activity.videoPlayer.stop();
			activity.videoSender.stopSending();
			activity.videoSender.close();

			
		}
		android.support.v4.content.LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(activity.receiver);
		activity.releaseResources();
		final KeyguardManager km = (KeyguardManager) activity
				.getSystemService(Context.KEYGUARD_SERVICE);
		final android.app.KeyguardManager.KeyguardLock kl = km
				.newKeyguardLock("MyApp");
		kl.reenableKeyguard();
		try {
			Thread.sleep(100);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
		// This is cleared last, after a 100 ms pause, so packet handlers that check the flag stop
		// only after the rest of the teardown.
		VideoPlayer.running = false;
	}
	
}
