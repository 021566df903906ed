package com.elvalio.itelmobiledialer.video.packethandler;

import android.util.Log;

import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Reads the far end's RTP packets from the local media port, parses their fixed 12-byte header and
 * hands each packet to the codec's handler. The first picture is complete once a packet with the
 * marker bit (the last of a picture) has arrived.
 */
public abstract class BasePacketHandler implements Runnable {
	protected VideoPlayer videoPlayer;
	protected long timestamp;
	protected int sequenceNumber;
	protected int length;
	private boolean firstFrameComplete = false;
	private DatagramSocket socket;
	private Thread thread;

	public final void start(int port) throws SocketException {
		socket = new DatagramSocket(port);
		thread = new Thread(this, "PacketHandler");
		thread.start();
	}

	@Override
	public final void run() {
		// Each receive overwrites this one buffer, so whatever processPacket keeps must be copied
		// before it returns; a datagram over 2048 bytes is cut to that length.
		byte[] data = new byte[2048];
		DatagramPacket packet = new DatagramPacket(data, data.length);
		while (!socket.isClosed()) {
			try {
				socket.receive(packet);
			} catch (IOException e) {
				Log.i("PacketHandler", "stopped: " + e);
				return;
			}
			handlePacket(data, packet.getLength());
		}
	}

	final void handlePacket(byte[] data, int length) {
		// Shorter than the fixed 12-byte header: dropped, and the last packet's fields stay as
		// they were.
		if (length < 12) {
			return;
		}
		this.length = length;
		sequenceNumber = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
		// The top byte is widened as a long so the 32-bit timestamp stays unsigned, e.g. a top
		// byte of 0x80 gives 2147483648, not a negative value.
		timestamp = ((data[4] & 0xffL) << 24) | ((data[5] & 0xff) << 16) | ((data[6] & 0xff) << 8) | (data[7] & 0xff);
		// The marker bit is the top bit of the second header byte.
		if ((data[1] & 0x80) != 0) {
			firstFrameComplete = true;
		}
		processPacket(data);
	}

	protected abstract void processPacket(byte[] data);

	public final boolean isFirstFrameComplete() {
		return firstFrameComplete;
	}

	/** Closes the media port; called from elsewhere, waits until the reading thread has let it go. */
	public final void stop() {
		if (socket == null) {
			return;
		}
		socket.close();
		try {
			// Called on the reading thread itself, a join would only wait out its own second.
			if (thread != Thread.currentThread()) {
				thread.join(1000);
			}
		} catch (InterruptedException e) {
			// The interrupt is kept for the caller to see.
			Thread.currentThread().interrupt();
		}
	}
}
