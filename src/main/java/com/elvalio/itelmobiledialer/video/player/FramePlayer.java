package com.elvalio.itelmobiledialer.video.player;

import android.graphics.Bitmap;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParserContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

import java.nio.ByteOrder;
import java.util.Arrays;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swscale.*;

/**
 * A piece of the far end's video stream, H.263+ (type 0) or H.263 (type 2). prepare() runs it
 * through FFmpeg's H.263 parser and the type's decoder, which carry on from the pieces before, and
 * keeps the picture it completes, if any.
 */
public final class FramePlayer {
	/**
	 * Indexed by type, so three slots cover types 0 and 2. They are static because the decoding
	 * state must carry over from one piece to the next.
	 */
	private static final AVCodecContext[] decoders = new AVCodecContext[3];
	private static final AVCodecParserContext[] parsers = new AVCodecParserContext[3];
	private static SwsContext converter;
	private final byte[] data;
	private final int type;
	Bitmap picture;

	/** A packet that starts a picture: its start code's two leading zero bytes are put back. */
	public FramePlayer(byte[] packet, int offset, int length, int type) {
		// The new array starts zeroed, so bytes 0 and 1 are the restored zero bytes and the packet
		// goes in from byte 2.
		this(new byte[length + 2], type);
		System.arraycopy(packet, offset, data, 2, length);
	}

	public FramePlayer(byte[] data, int type) {
		this.data = data;
		this.type = type;
	}

	public void prepare() {
		picture = decode(data, type);
	}

	/**
	 * Synchronized because every instance shares the contexts, and release() takes the same lock.
	 */
	private static synchronized Bitmap decode(byte[] data, int type) {
		if (decoders[type] == null) {
			// Only type 2 gets the plain H.263 decoder; any other type gets H.263+.
			AVCodec codec = avcodec_find_decoder(type == 2 ? AV_CODEC_ID_H263 : AV_CODEC_ID_H263P);
			decoders[type] = avcodec_alloc_context3(codec);
			avcodec_open2(decoders[type], codec, (AVDictionary) null);
			// Both types use the H.263 parser, since they share its start code.
			parsers[type] = av_parser_init(AV_CODEC_ID_H263);
		}
		Bitmap decoded = null;
		// FFmpeg may read past the end of its input, so the copy carries zeroed padding of
		// AV_INPUT_BUFFER_PADDING_SIZE bytes.
		BytePointer input = new BytePointer(Arrays.copyOf(data, data.length + AV_INPUT_BUFFER_PADDING_SIZE));
		PointerPointer<BytePointer> output = new PointerPointer<>(1);
		IntPointer outputSize = new IntPointer(1);
		AVPacket packet = av_packet_alloc();
		AVFrame frame = av_frame_alloc();
		// The parser may hand out the picture before without taking any of the data
		for (int used = 0, parsed = 0; used < data.length; used += parsed) {
			parsed = av_parser_parse2(parsers[type], decoders[type], output, outputSize, input.getPointer(used),
					data.length - used, AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
			// With no output and nothing consumed, another pass would repeat the same call
			// forever.
			if (outputSize.get() == 0 && parsed <= 0) {
				break;
			}
			if (outputSize.get() > 0) {
				// The packet points at the parser's own buffer, so it is sent at once, before the
				// next parse call.
				packet.data(output.get(BytePointer.class, 0)).size(outputSize.get());
				avcodec_send_packet(decoders[type], packet);
				// Every available frame is drained; only the last one becomes the picture.
				while (avcodec_receive_frame(decoders[type], frame) == 0) {
					decoded = toBitmap(frame);
				}
			}
		}
		av_packet_free(packet);
		av_frame_free(frame);
		return decoded;
	}

	private static Bitmap toBitmap(AVFrame frame) {
		int width = frame.width(), height = frame.height();
		// The cached context is reused unless the size or format changes, and a null one makes a
		// new context.
		converter = sws_getCachedContext(converter, width, height, frame.format(), width, height, AV_PIX_FMT_BGRA,
				SWS_BILINEAR, null, null, (DoublePointer) null);
		// Four bytes per BGRA pixel; the long keeps width * height * 4 from overflowing int.
		BytePointer pixels = new BytePointer((long) width * height * 4);
		sws_scale(converter, frame.data(), frame.linesize(), 0, height, new PointerPointer<>(pixels, null, null, null),
				new IntPointer(width * 4, 0, 0, 0));
		int[] colors = new int[width * height];
		// Read as little-endian ints, BGRA bytes become ARGB ints: B 0x10, G 0x20, R 0x30, A 0xff
		// give 0xff302010.
		pixels.asByteBuffer().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(colors);
		return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
	}

	/** Frees the decoders; a later piece starts new ones. */
	static synchronized void release() {
		for (int type = 0; type < decoders.length; type++) {
			if (decoders[type] != null) {
				avcodec_free_context(decoders[type]);
				av_parser_close(parsers[type]);
				// The parser slot is not cleared; it is overwritten when the decoder for that type
				// is made again.
				decoders[type] = null;
			}
		}
		// The converter is freed as well, and the next picture gets a new one.
		sws_freeContext(converter);
		converter = null;
	}
}
