/*
 * Closes the video call activity when a broadcast carries a video_crashed extra, first showing a
 * long toast and logging the cause.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

final class VideoCrashReceiver extends BroadcastReceiver
{
	final VideoCallFrameActivity activity;

	VideoCrashReceiver(VideoCallFrameActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		String causeMessage = intent.getStringExtra("video_crashed");
		if(causeMessage == null)
		{
			return;
		}

		String message = "Video Not Available ";
		// An empty cause leaves "Video Not Available " alone, while a cause such as "timeout"
		// gives "Video Not Available : timeout".
		if(causeMessage.length() > 0)
		{
			message = "Video Not Available " + ": ";
		}

		Toast.makeText(activity.getApplicationContext(), message + causeMessage, Toast.LENGTH_LONG).show();
		Log.e("VideoCallFrameActivity", "Killing Video Activity : " + causeMessage);
		activity.finishVideoActivity();
	}

}
