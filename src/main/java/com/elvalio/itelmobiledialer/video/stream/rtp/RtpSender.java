package com.elvalio.itelmobiledialer.video.stream.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * Sends RTP packets (version 2, dynamic payload type 96) to the far end's media address. The
 * packetizer writes the payload after the 12 header bytes of the buffer.
 */
public final class RtpSender {
	/**
	 * Static, so one address serves every sender, and it must be set before the first send.
	 */
	private static InetSocketAddress destination;
	private final DatagramSocket socket = new DatagramSocket();
	private final byte[] buffer = new byte[1500];
	/**
	 * A random 16-bit starting sequence number.
	 */
	private int sequenceNumber = RandomUtil.nextRandom() & 0xffff;
	private boolean marked = false;

	public RtpSender() throws SocketException {
		// 0x80 means version 2, with no padding, no extension and no CSRCs.
		buffer[0] = (byte) 0x80;
		int ssrc = RandomUtil.nextRandom();
		for (int i = 0; i < 4; i++) {
			// The SSRC goes big-endian into bytes 8 to 11.
			buffer[8 + i] = (byte) (ssrc >> (24 - 8 * i));
		}
	}

	/** The far end's media address, for every sender made after. */
	public static void setDestination(String host, int port) {
		destination = new InetSocketAddress(host, port);
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public void setTimestamp(long timestamp) {
		for (int i = 0; i < 4; i++) {
			// Only the low 32 bits are written, big-endian, into bytes 4 to 7.
			buffer[4 + i] = (byte) (timestamp >> (24 - 8 * i));
		}
	}

	/** The next packet sent carries the marker bit (the last packet of a picture). */
	public void markPacket() {
		marked = true;
	}

	public void sendPacket(int length) {
		buffer[1] = (byte) ((marked ? 0x80 : 0) | 96);
		buffer[2] = (byte) (sequenceNumber >> 8);
		buffer[3] = (byte) sequenceNumber;
		// Wraps from 65535 to 0.
		sequenceNumber = (sequenceNumber + 1) & 0xffff;
		// The marker applies to one packet only.
		marked = false;
		try {
			// length counts the 12 header bytes as well as the payload.
			socket.send(new DatagramPacket(buffer, length, destination));
		} catch (IOException e) {
			// A failed send still uses up its sequence number, so the far end sees a gap.
			Log.w("RtpSender", "packet not sent: " + e);
		}
	}

	public void close() {
		socket.close();
	}
}
