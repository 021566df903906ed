/*
 * Turns incoming H.263 packets into frames for the VideoPlayer. Each packet has 16 bytes ahead of
 * its payload. Bit 0x04 of byte 12 decides whether the packet is played alone or closes the
 * fragments gathered in the jitter buffer. Until isFirstFrameComplete() is true, packets are only
 * buffered. Once VideoPlayer.running is cleared, the handler stops.
 */
package com.elvalio.itelmobiledialer.video.packethandler;

import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame2;
import com.elvalio.itelmobiledialer.video.player.FramePlayer;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

/**
 * Handles the H.263 packets coming from the remote end.
 * 
 */
public final class H263Handler extends BasePacketHandler {
	
	private FramePlayer player = null;
	private EncodedFrame2 encodedFrame = null;
	private int bufferSize = 400;
	private JitterBuffer jitterBuffer = null;
	
	public H263Handler(final VideoPlayer videoPlayer) {
		this.videoPlayer = videoPlayer;
		jitterBuffer = new JitterBuffer(bufferSize);
	}

	@Override
	protected final void processPacket(final byte[] data) {
		jitterBuffer.setTimestamp(timestamp);
		// Packets shorter than 16 bytes are dropped, though the timestamp above is still recorded.
		// A 16-byte packet gives an empty payload.
		if (length >= 12 + 4) {
			int indicator = (data[12] & 0x04) >> 2;
			if (indicator==1)
			{
				if(!isFirstFrameComplete())
				{
					// Before the first frame is complete, even a packet with the bit set is only
					// stored, marked complete.
					encodedFrame = new EncodedFrame2(data, 16, length-16);
					encodedFrame.setComplete();
					jitterBuffer.add(encodedFrame, sequenceNumber);
					return;
				}
				 player = new FramePlayer(data, 16, length-16, 2);
				 player.prepare();  
			}
			else
			{
				encodedFrame = new EncodedFrame2(data, 16, length-16);
				if(!isFirstFrameComplete()) 
				{
					jitterBuffer.add(encodedFrame, sequenceNumber);
					return;
				}
				encodedFrame.setEndOfFrame();
				jitterBuffer.add(encodedFrame, sequenceNumber);
				// All buffered fragments, this one included, are joined into one frame. The buffer
				// is then cleared for the next frame.
				player = new FramePlayer(jitterBuffer.getFrameData(), 2);
				jitterBuffer.pollTimestamp();
				player.prepare();
				jitterBuffer.clear();
			}
			if(player!= null)
			{
				videoPlayer.addFrame(player);
			}
			if(!VideoPlayer.running) 
			{
				stop();
			}
		}
	}
}
