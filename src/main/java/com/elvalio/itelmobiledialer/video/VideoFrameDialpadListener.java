/*
 * Restores the video call frame's dialpad button to its closed look when the dialpad reports it
 * has closed, by swapping the icon image and the container background.
 */
package com.elvalio.itelmobiledialer.video;

import com.elvalio.itelmobiledialer.customview.DialpadCloseListener;
import com.elvalio.mobiledialer.nahida_telecom.nahida_telecom.R;

final class VideoFrameDialpadListener implements DialpadCloseListener
{
	final VideoCallFrameActivity activity;

	VideoFrameDialpadListener(VideoCallFrameActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onDialpadClosed()
	{
		activity.dialpadIcon.setImageResource(R.drawable.ic_callframe_dtmfpad_close);
		activity.dialpadContainer.setBackgroundResource(R.drawable.btn_rec_pressed);
	}

}
