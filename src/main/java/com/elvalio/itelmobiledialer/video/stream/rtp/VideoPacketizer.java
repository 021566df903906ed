/*
 * Base for packetizers that run on their own thread, reading frames from the given queue and
 * writing RTP payloads into the sender's buffer after a 12-byte header.
 */
package com.elvalio.itelmobiledialer.video.stream.rtp;

import com.elvalio.itelmobiledialer.util.TimestampStore;

import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

public abstract class VideoPacketizer implements Runnable {
	
	private final String logTag = "VideoPacketizer";
	
	protected int headerSize = 12;
	protected int maxPayload = 768;
	protected BlockingQueue queue;
	protected long timestamp = 0;
	protected boolean running = false;
	protected byte[] buffer = null;
	protected RtpSender sender = new RtpSender();
	
	public VideoPacketizer(BlockingQueue queue) throws SocketException {
		this.queue = queue;
		buffer = sender.getBuffer();
	}
	
	public final void start(){
	Thread thread = new Thread( this );
	thread.start();
	
	}
	
	
	public final void stop(){
		// Saves the base time so a later resumed packetizer can continue it, then ends the run
		// loop and closes the sender.
		TimestampStore.savedTimestamp = timestamp;
		running = false;
		sender.close();		
	}
}
