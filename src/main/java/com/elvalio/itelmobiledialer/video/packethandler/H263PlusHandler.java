/*
 * Turns incoming H.263+ packets into frames for the VideoPlayer, using the same scheme as
 * H263Handler but with 14 bytes ahead of the payload. Bit 0x04 of byte 12 decides whether a packet
 * is played alone or ends the fragments held in the jitter buffer. Packets are only buffered until
 * isFirstFrameComplete() holds.
 */
package com.elvalio.itelmobiledialer.video.packethandler;

import android.util.Log;

import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame2;
import com.elvalio.itelmobiledialer.video.player.FramePlayer;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

public final class H263PlusHandler extends BasePacketHandler{
	
	private FramePlayer player = null;
	private EncodedFrame2 encodedFrame = null;
	private int bufferSize = 400;
	private JitterBuffer jitterBuffer = null;
	
	public H263PlusHandler(final VideoPlayer videoPlayer) {
		this.videoPlayer = videoPlayer;
		jitterBuffer = new JitterBuffer(bufferSize);
	}

	@Override
	protected final void processPacket(final byte[] data) {
		Log.d("ProcessData", "H263+");
		jitterBuffer.setTimestamp(timestamp);
		// Packets shorter than 14 bytes are ignored, after the timestamp is recorded.
		if (length >= 12 + 2) {
			int extensionBit = (data[12] & 0x04) >> 2;
			if (extensionBit==1)
			{
				if(!isFirstFrameComplete())
				{
					// Before the first frame is complete, a packet with the bit set is stored,
					// marked complete, instead of being played.
					encodedFrame = new EncodedFrame2(data, 14, length-14);
					encodedFrame.setComplete();
					jitterBuffer.add(encodedFrame, sequenceNumber);
					return;
				}
				player = new FramePlayer(data, 14, length-14, 0);
				player.prepare();
				
			}
			else
			{
				encodedFrame = new EncodedFrame2(data, 14, length-14);
				if(!isFirstFrameComplete()) 
				{
					jitterBuffer.add(encodedFrame, sequenceNumber);
					return;
				}
				encodedFrame.setEndOfFrame();
				jitterBuffer.add(encodedFrame, sequenceNumber);
				// The joined fragments become one frame. The timestamp is then polled and the
				// buffer cleared, so the next frame starts empty.
				player = new FramePlayer(jitterBuffer.getFrameData(), 0);
				jitterBuffer.pollTimestamp();
				player.prepare();
				jitterBuffer.clear();
			}			 
			if(player!= null)
			{
				videoPlayer.addFrame(player);
			}
			// Stops once the surface teardown has cleared the running flag.
			if(!VideoPlayer.running) 
			{	
				stop();
			}
		}
	}
}
