/*
 * Holds shared video encoder settings: the constructor maps a stored preference to a bitrate and
 * frame rate, subclasses supply encodeFrame and release, and startPacketizer and stopPacketizer
 * act only once a subclass has assigned the packetizer.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.util.BitrateLevels;
import com.elvalio.itelmobiledialer.video.stream.rtp.VideoPacketizer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public abstract class Encoder {
	/**
	 * Holds at most 100 entries; put blocks and offer fails while the queue is full.
	 */
	BlockingQueue frameQueue = new ArrayBlockingQueue(100);
	VideoPacketizer packetizer = null;
	long timestamp = 0;
	byte[] frameBuffer = null;
	byte[] outputBuffer = null;
    boolean pendingKeyFrame = false;
    int bitrate = 128000;
    int frameRate = 15;
    String bitrateLevel = BitrateLevels.levels[2];
	Context context = null;
	SharedPreferences prefs = null;
	public boolean sending = false;
	int lastFrame = -1;

	
	int height;
	int width;
	
	public Encoder(int width, int height, Context context) {
		this.height = height;
		this.width = width;
		this.context = context;
		prefs = this.context.getSharedPreferences("MobileDialer", 0);
		
		// The stored int is used directly as an index into BitrateLevels.levels, defaulting to 2;
		// for example a stored 3 gives 80000 bps at 10 fps, while any level matching none of the
		// branches below gives 128000 bps at 15 fps.
		bitrateLevel = BitrateLevels.levels[(prefs.getInt("video_bitrate", 2))];
		if (bitrateLevel.equalsIgnoreCase(BitrateLevels.levels[0])) {
			bitrate = 320000;
			frameRate = 20;
		} else if (bitrateLevel.equalsIgnoreCase(BitrateLevels.levels[1])) {
			bitrate = 160000;
	    	frameRate = 15;		
	    } else if (bitrateLevel.equalsIgnoreCase(BitrateLevels.levels[3])) {
	    	bitrate = 80000;
	    	frameRate = 10;
	    }
		else {
			bitrate = 128000;
	    	frameRate = 15;		
	    }
	}
	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public abstract void encodeFrame(byte[] data);

	public abstract void release();


  
	/**
	 * Returns false without starting anything while no packetizer is assigned.
	 */
	public final boolean startPacketizer() {
		if(packetizer == null)
			return false;
		packetizer.start();	
		return true;
	}
	
	public final boolean stopPacketizer() {
		if(packetizer == null)
			return false;
		packetizer.stop();
		return true;
	}
}
