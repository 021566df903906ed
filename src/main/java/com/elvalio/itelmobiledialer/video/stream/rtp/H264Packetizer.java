/*
 * Turns queued encoded H.264 frames into RTP packets: run takes each EncodedFrame, sends it as one
 * packet when it fits or is flagged single, and otherwise splits it into FU-A fragments through
 * packetizeFu. The stored SPS and PPS are sent ahead of every IDR frame. Timestamps are
 * milliseconds after a base time, multiplied by 90 for the 90 kHz RTP clock, so a frame 200 ms
 * after the base is stamped 18000.
 */
package com.elvalio.itelmobiledialer.video.stream.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.TimestampStore;
import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame;

import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

public final class H264Packetizer extends VideoPacketizer{
	
	private final String logTag = "H264Packetizer";
	private byte[] spsData = null;
	private byte[] ppsData = null;
	private byte startCode[] = { 0, 0, 0, 1 };
	private int maxNalPayload;
	private int frameLength;
	
	public H264Packetizer(BlockingQueue queue) throws SocketException {
	    super(queue);
	    // With the inherited defaults this is 768 - 12 - 2 = 754, leaving room for the FU
	    // indicator and FU header bytes.
	    maxNalPayload = maxPayload - headerSize - 2;
	   }
	
	// Splits a NAL unit that does not fit in one packet into FU-A fragments
	private void packetizeFu(byte[] nalUnit,long timestamp) {
	    byte nalHeader = nalUnit[0];
	    int payloadLength = frameLength - 1;
	    // Ceiling division on the frameLength field set by run: a 2000-byte NAL unit has 1999
	    // bytes after its header, giving (1999 + 753) / 754 = 3 fragments of 754, 754 and 491
	    // bytes.
	    int fragmentCount = (payloadLength + maxNalPayload - 1) / maxNalPayload;

	    
	      sender.setTimestamp(90 * (timestamp - this.timestamp));

	    int fragmentLength = 0;
	    // FU indicator keeps the F and NRI bits of the NAL header with type 28; it is the same for
	    // every fragment, so it is written once.
	    buffer[headerSize] = (byte)((nalHeader & 0xe0) | 28);
	    for (int fragNum = 0; fragNum < fragmentCount; fragNum++) {

	    	if ((payloadLength - maxNalPayload * fragNum) > maxNalPayload) {
	            fragmentLength = maxNalPayload;
	          } else {
	            fragmentLength = payloadLength - maxNalPayload * fragNum;
	          }

	          int start = fragNum == 0 ? 1 : 0;
	          int end = fragNum == fragmentCount - 1 ? 1 : 0;

	          buffer[headerSize + 1] = (byte)((start << 7) | (end << 6) | (nalHeader & 0x1f));

	          System.arraycopy(nalUnit, 1 + maxNalPayload * fragNum, buffer, headerSize + 2, fragmentLength);

	          if (end == 1) {
	            sender.markPacket();
	          }

	          sender.sendPacket(headerSize + 2 + fragmentLength);
	    }
	  }

	public final void setParameterSets(byte[] sps, byte[] pps) {
		spsData = sps;
		ppsData = pps;
	 }
	
	@Override
	public final synchronized void run(){
		try{
			
			int rtpHeaderSize = headerSize;
			long timestamp = 0;
			EncodedFrame frame = null;
			
			// A resumed packetizer reuses the saved base time so its timestamps continue from the
			// earlier run; otherwise the current time becomes the base and is saved for a later
			// resume.
			if(TimestampStore.resuming && TimestampStore.savedTimestamp != -1){
				Log.i(logTag,"resuming packetizer with old timetamp");
				this.timestamp = TimestampStore.savedTimestamp;
				TimestampStore.resuming = false;
			}
			else{
				Log.i(logTag,"starting packetizer with new timetamp");
				this.timestamp = System.currentTimeMillis();
				TimestampStore.savedTimestamp = this.timestamp;
			}
			
			running = true;
			while( running ){
				frame = (EncodedFrame)queue.take();
				
				if(frame.data == null)
					continue;
				
				frameLength = frame.data.length;
				if(frameLength < 0)
					break;
				
				// Frames flagged single are sent whole with no size check, marked only when the
				// frame asks for it.
				if(frame.single){
					Log.i("FFMPEG_ENCODER","sending frame type: "+(frame.data[0] & 0x1f)+" isPacketMarked: "+frame.marked);
					System.arraycopy(frame.data, 0, buffer, rtpHeaderSize, frameLength);
			    	if(frame.marked){
				    			sender.markPacket();		    		
			    	}
			    	
			    	sender.setTimestamp(90*(frame.timestamp - this.timestamp));
					sender.sendPacket(rtpHeaderSize + frameLength);
			    	
   			    	continue;
				}
				
				// IDR frame: send SPS and PPS ahead of it
				if((frame.data[0] & 0x1f) == 5){
					timestamp = frame.timestamp;
					if(spsData != null && ppsData != null){
						sender.setTimestamp(90*(timestamp - this.timestamp));
				    	// Both parameter sets skip their first four bytes, the length of
				    	// startCode, and are sent unmarked with the IDR frame's timestamp.
				    	System.arraycopy(spsData, 4, buffer, rtpHeaderSize, spsData.length - 4);
				    	sender.sendPacket(rtpHeaderSize + spsData.length - 4);
				    	

				    	
				    	System.arraycopy(ppsData, 4, buffer, rtpHeaderSize, ppsData.length - 4);
				    	sender.sendPacket(rtpHeaderSize + ppsData.length - 4);
				    	
				    	
					}
				}

				
				timestamp = frame.timestamp;
				
				if(frameLength < maxNalPayload){
					
					System.arraycopy(frame.data, 0, buffer, rtpHeaderSize, frameLength);
			    	sender.markPacket();		    		
			    	sender.setTimestamp(90*(timestamp - this.timestamp));
					sender.sendPacket(rtpHeaderSize + frameLength);
					
				}
				else{

					packetizeFu(frame.data,timestamp);
				}
				
				
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
