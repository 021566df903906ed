package com.elvalio.itelmobiledialer.video.packethandler;

import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame2;

import java.io.ByteArrayOutputStream;
import java.util.TreeMap;

/**
 * Holds the packets of the picture being received in RTP sequence order (across the 16-bit wrap),
 * at most size of them, and puts their data together.
 */
final class JitterBuffer {
	private final int size;
	/**
	 * The difference cut to a short orders across the wrap: for 0 and 65535 it gives 1, so 0 sorts
	 * after 65535. This holds only while the held numbers lie within 32768 of each other.
	 */
	private final TreeMap<Integer, EncodedFrame2> frames = new TreeMap<>((a, b) -> (short) (a - b));
	private long timestamp = -1;

	JitterBuffer(int size) {
		this.size = size;
	}

	/** The RTP timestamp of the picture being gathered: that of its first packet. */
	void setTimestamp(long timestamp) {
		// Only a packet arriving into an empty buffer sets the timestamp; later ones leave it.
		if (frames.isEmpty()) {
			this.timestamp = timestamp;
		}
	}

	void add(EncodedFrame2 frame, int sequenceNumber) {
		// When full, the lowest entry in wrap order goes to make room.
		if (frames.size() >= size) {
			frames.pollFirstEntry();
		}
		// A repeated sequence number replaces the packet held under it.
		frames.put(sequenceNumber, frame);
	}

	/** The packets' data in sequence order, a picture start getting back its two zero bytes. */
	byte[] getFrameData() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (EncodedFrame2 frame : frames.values()) {
			if (frame.complete) {
				out.write(0);
				out.write(0);
			}
			out.write(frame.data, 0, frame.data.length);
		}
		return out.toByteArray();
	}

	long pollTimestamp() {
		long polled = timestamp;
		// -1 marks that no timestamp has been set since the last poll.
		timestamp = -1;
		return polled;
	}

	void clear() {
		frames.clear();
	}
}
