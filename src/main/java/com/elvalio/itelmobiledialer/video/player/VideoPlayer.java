package com.elvalio.itelmobiledialer.video.player;

import android.graphics.Bitmap;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Draws the decoded pictures of the frames the packet handler adds, in order, on its own thread.
 * running is cleared when the call's video ends; the packet handlers stop once they see it.
 */
public final class VideoPlayer implements Runnable {
	/**
	 * Static and volatile because threads other than the player's read it.
	 */
	public static volatile boolean running = false;
	private final BlockingQueue<FramePlayer> frames = new LinkedBlockingQueue<>();
	private RenderingSurface surface;
	private Thread thread;

	public void start(RenderingSurface surface) {
		this.surface = surface;
		running = true;
		thread = new Thread(this, "VideoPlayer");
		thread.start();
	}

	public void addFrame(FramePlayer frame) {
		frames.offer(frame);
	}

	@Override
	public void run() {
		try {
			while (true) {
				// take blocks until a frame arrives; the interrupt from stop() ends the wait.
				Bitmap picture = frames.take().picture;
				// A piece that completed no picture is skipped.
				if (picture != null) {
					surface.draw(picture);
				}
			}
		} catch (InterruptedException e) {
			// Frames not yet drawn when the player stops are dropped.
			frames.clear();
		}
	}

	public void stop() {
		if (thread != null) {
			thread.interrupt();
		}
		// The decoders are freed without waiting for the thread; decode and release share a lock.
		FramePlayer.release();
	}
}
