package com.elvalio.itelmobiledialer.video.encoding;

/**
 * One H.264 NAL unit from the encoder (no start code). A single unit is sent whole in one packet,
 * carrying the marker bit when marked; the others are sent by the packetizer's own rules.
 */
public final class EncodedFrame {
	/**
	 * Null only in the frame that H264Encoder.stopSending queues to wake the packetizer.
	 */
	public final byte[] data;
	public final boolean single;
	public final boolean marked;
	/**
	 * All units of one access unit share this value.
	 */
	public final long timestamp;

	public EncodedFrame(byte[] data, boolean single, boolean marked, long timestamp) {
		this.data = data;
		this.single = single;
		this.marked = marked;
		this.timestamp = timestamp;
	}
}
