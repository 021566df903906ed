package com.elvalio.itelmobiledialer.video.encoding;

import java.util.Arrays;

/**
 * The payload of one received H.263 / H.263+ packet. A complete one starts a picture, and its
 * picture start code's two leading zero bytes were left out by the sender.
 */
public final class EncodedFrame2 {
	public final byte[] data;
	/**
	 * Both flags are set after construction.
	 */
	public boolean complete = false;
	public boolean endOfFrame = false;

	public EncodedFrame2(byte[] packet, int offset, int length) {
		// The payload is copied, so the caller can reuse its receive buffer.
		data = Arrays.copyOfRange(packet, offset, offset + length);
	}

	public void setComplete() {
		complete = true;
	}

	public void setEndOfFrame() {
		endOfFrame = true;
	}
}
