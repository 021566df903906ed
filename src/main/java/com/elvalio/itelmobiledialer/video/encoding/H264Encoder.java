/*
 * Encodes camera frames and hands the result to RTP. encodeFrame converts each NV21 frame into the
 * YUV420P picture with swscale, feeds it to the codec, and drains every packet the codec has
 * ready. queueNalUnits splits each packet's Annex B bytes into NAL units. The parameter sets go to
 * the packetizer, and the rest go onto frameQueue, which the same packetizer consumes.
 * encodeFrame, stopEncoding and release are synchronized, so native buffers are never freed during
 * an encode.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import android.content.Context;

import com.elvalio.itelmobiledialer.video.stream.rtp.H264Packetizer;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swscale.*;

/**
 * Camera preview frames (NV21) to H.264 with FFmpeg's libopenh264 encoder, one slice a picture. Of
 * each access unit the parameter sets go to the packetizer and the other NAL units onto
 * frameQueue, all but the last as single units. Also the call's video sender: it owns the
 * packetizer that sends the units as RTP.
 */
public final class H264Encoder extends Encoder {
	private final H264Packetizer h264Packetizer;
	private AVCodecContext codecContext;
	private final AVFrame picture = av_frame_alloc();
	private final AVPacket packet = av_packet_alloc();
	private final SwsContext converter;

	public H264Encoder(int width, int height, Context context) throws SocketException {
		super(width, height, context);
		// The packetizer reads the very frameQueue this class fills.
		h264Packetizer = new H264Packetizer(frameQueue);
		packetizer = h264Packetizer;
		AVCodec codec = avcodec_find_encoder_by_name("libopenh264");
		codecContext = avcodec_alloc_context3(codec);
		codecContext.width(width).height(height).pix_fmt(AV_PIX_FMT_YUV420P).bit_rate(bitrate)
				.time_base(av_make_q(1, frameRate)).framerate(av_make_q(frameRate, 1)).gop_size(frameRate).slices(1);
		if (avcodec_open2(codecContext, codec, (AVDictionary) null) < 0) {
			// The context is freed before throwing, so a failed open doesn't keep it.
			avcodec_free_context(codecContext);
			throw new IllegalStateException("libopenh264 encoder not available");
		}
		picture.format(AV_PIX_FMT_YUV420P).width(width).height(height);
		// Allocates the picture's planes; alignment 0 lets FFmpeg choose.
		av_frame_get_buffer(picture, 0);
		// Only the pixel format changes; the size stays the same.
		converter = sws_getContext(width, height, AV_PIX_FMT_NV21, width, height, AV_PIX_FMT_YUV420P, SWS_BILINEAR,
				null, null, (DoublePointer) null);
		sending = true;
	}

	@Override
	public synchronized void encodeFrame(byte[] data) {
		// Returns after stopEncoding, stopSending or release, because release sets codecContext to
		// null.
		if (!sending || codecContext == null) {
			return;
		}
		BytePointer input = new BytePointer(data);
		av_frame_make_writable(picture);
		// NV21 holds the Y plane first, then interleaved VU from byte width*height, both with
		// stride width. At 176x144, VU starts at byte 25344.
		sws_scale(converter, new PointerPointer<>(input, input.getPointer((long) width * height), null, null),
				new IntPointer(width, width, 0, 0), 0, height, picture.data(), picture.linesize());
		// pts rises by one per frame, which matches the 1/frameRate time base.
		picture.pts(++lastFrame);
		if (avcodec_send_frame(codecContext, picture) < 0) {
			return;
		}
		// May yield no packet while the encoder buffers, or several packets.
		while (avcodec_receive_packet(codecContext, packet) == 0) {
			byte[] accessUnit = new byte[packet.size()];
			packet.data().get(accessUnit);
			// Unreferenced before the next receive, which reuses the same packet.
			av_packet_unref(packet);
			queueNalUnits(accessUnit);
		}
	}

	// Splits an Annex B access unit at its start codes
	private void queueNalUnits(byte[] accessUnit) {
		List<byte[]> units = new ArrayList<>();
		byte[] sps = null, pps = null;
		// i runs to length inclusive, so the last unit is closed at the end. start stays -1 until
		// the first start code. For 00 00 00 01 67 ..., the code is found at i = 1, nothing is
		// emitted, and start becomes 4.
		for (int start = -1, i = 0; i <= accessUnit.length; i++) {
			boolean startCode = i + 2 < accessUnit.length && accessUnit[i] == 0 && accessUnit[i + 1] == 0
					&& accessUnit[i + 2] == 1;
			if (!startCode && i < accessUnit.length) {
				continue;
			}
			int end = i;
			// A 4-byte start code leaves one zero at the end of the unit before it, and that zero
			// is trimmed here.
			while (start >= 0 && end > start && accessUnit[end - 1] == 0) {
				end--;
			}
			if (start >= 0 && end > start) {
				byte[] unit = Arrays.copyOfRange(accessUnit, start, end);
				// The low five bits give the NAL type: 7 is SPS and 8 is PPS.
				int type = unit[0] & 0x1f;
				if (type == 7 || type == 8) {
					// Kept with a 4-byte start code, which the packetizer skips
					byte[] set = new byte[unit.length + 4];
					// Bytes 0 to 2 are zero by default, so the prefix is 00 00 00 01.
					set[3] = 1;
					System.arraycopy(unit, 0, set, 4, unit.length);
					if (type == 7) {
						sps = set;
					} else {
						pps = set;
					}
				} else {
					units.add(unit);
				}
			}
			start = i + 3;
			i += 2;
		}
		// The packetizer is updated only when this access unit carried both an SPS and a PPS.
		if (sps != null && pps != null) {
			h264Packetizer.setParameterSets(sps, pps);
		}
		for (int i = 0; i < units.size(); i++) {
			boolean last = i == units.size() - 1;
			// Only the last unit carries the marker. Every unit shares the current timestamp.
			frameQueue.offer(new EncodedFrame(units.get(i), !last, last, timestamp));
		}
	}

	/**
	 * Waits for any encode in progress, then stops encoding while the packetizer keeps running.
	 */
	public synchronized void stopEncoding() {
		sending = false;
	}

	/** Stops the packetizer, waking it with an empty frame if it waits for one. */
	public void stopSending() {
		sending = false;
		if (stopPacketizer()) {
			frameQueue.offer(new EncodedFrame(null, false, false, 0));
		}
	}

	public void close() {
		release();
	}

	@Override
	public synchronized void release() {
		stopSending();
		// The null check means a second release frees nothing, so each native object is freed only
		// once.
		if (codecContext != null) {
			avcodec_free_context(codecContext);
			codecContext = null;
			av_frame_free(picture);
			av_packet_free(packet);
			sws_freeContext(converter);
		}
	}
}
