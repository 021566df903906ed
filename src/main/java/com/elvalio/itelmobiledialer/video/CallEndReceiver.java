/*
 * Ends the owning video call activity's call when a broadcast reports that the call is over;
 * broadcasts that carry a display duration are ignored entirely.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class CallEndReceiver extends BroadcastReceiver
{
	final VideoCallFrameActivity activity;

	CallEndReceiver(VideoCallFrameActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		String callDuration = intent.getStringExtra("display_duration");
		if(callDuration == null)
		{
			// A status extra ends the call only when it is exactly "Call End"; without a status,
			// any call_finish value ends the call and also stops the call monitor.
			String callStatus = intent.getStringExtra("display_status");

			if(callStatus != null)
			{
				if("Call End".equals(callStatus))
				{
					activity.endCall();
				}
			}
			else
			{
				callStatus = intent.getStringExtra("call_finish");
				if(callStatus != null)
				{
					activity.endCall();
					activity.callMonitor.stop();
				}
			}
		}

	}
}
