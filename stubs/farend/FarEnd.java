package farend;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.BytePointer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

/**
 * A stand-in for the far end of a video call (the other phone), on loopback. From its media port
 * it sends a few frames of a generated picture (a moving orange square on blue, 176x144, 10 per
 * second) encoded by FFmpeg's h263p or h263 encoder as RTP the way the app's packet handlers read
 * them: a 2-byte (H.263+) or 4-byte (H.263) payload header whose first byte has bit 0x04 set on
 * the packet that starts a picture, that packet leaving out the start code's two leading zero
 * bytes, and the marker bit on a picture's last packet. On the same port it receives the app's
 * H.264 RTP (single NAL units and FU-A), puts each picture together, decodes it with FFmpeg and
 * counts what it decoded. Start: java farend.FarEnd port app-host app-media-port [H263|H263+]
 */
public final class FarEnd {
	public volatile int framesDecoded = 0;
	public volatile int width = 0;
	public volatile int height = 0;
	private final DatagramSocket socket;
	private final InetSocketAddress app;
	private final boolean h263Plus;

	private FarEnd(int port, String appHost, int appPort, boolean h263Plus) throws SocketException {
		socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		app = new InetSocketAddress(appHost, appPort);
		this.h263Plus = h263Plus;
	}

	/** Binds the media port (failing when it is taken), then receives and sends on their own threads. */
	public static FarEnd start(int port, String appHost, int appPort, boolean h263Plus) throws SocketException {
		FarEnd farEnd = new FarEnd(port, appHost, appPort, h263Plus);
		for (Runnable job : new Runnable[] { farEnd::receive, farEnd::send }) {
			Thread thread = new Thread(job, "FarEnd");
			thread.setDaemon(true);
			thread.start();
		}
		return farEnd;
	}

	public static void main(String[] args) throws Exception {
		FarEnd farEnd = start(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]),
				args.length < 4 || !args[3].equals("H263"));
		System.out.println("far end on 127.0.0.1:" + args[0]);
		for (int reported = 0;; Thread.sleep(1000)) {
			if (farEnd.framesDecoded != reported) {
				reported = farEnd.framesDecoded;
				System.out.println(farEnd);
			}
		}
	}

	public void close() {
		socket.close();
	}

	@Override
	public String toString() {
		return "far end decoded " + framesDecoded + " H.264 frames of " + width + "x" + height;
	}

	private void send() {
		AVCodec codec = avcodec_find_encoder(h263Plus ? AV_CODEC_ID_H263P : AV_CODEC_ID_H263);
		AVCodecContext encoder = avcodec_alloc_context3(codec);
		encoder.width(176).height(144).pix_fmt(AV_PIX_FMT_YUV420P).time_base(av_make_q(1, 10)).bit_rate(256000);
		avcodec_open2(encoder, codec, (AVDictionary) null);
		AVFrame frame = av_frame_alloc();
		frame.format(AV_PIX_FMT_YUV420P).width(176).height(144);
		av_frame_get_buffer(frame, 0);
		AVPacket packet = av_packet_alloc();
		int sequenceNumber = 0;
		try {
			for (int n = 0; n < 20 && !socket.isClosed(); n++, Thread.sleep(100)) {
				draw(frame, n);
				avcodec_send_frame(encoder, frame.pts(n));
				while (avcodec_receive_packet(encoder, packet) == 0) {
					byte[] picture = new byte[packet.size()];
					packet.data().get(picture);
					av_packet_unref(packet);
					int headerLength = h263Plus ? 2 : 4;
					for (int offset = 2; offset < picture.length; offset += 1000) {
						int length = Math.min(1000, picture.length - offset);
						byte[] rtp = new byte[12 + headerLength + length];
						rtp[0] = (byte) 0x80;
						rtp[1] = (byte) ((offset + length == picture.length ? 0x80 : 0) | (h263Plus ? 96 : 34));
						rtp[2] = (byte) (sequenceNumber >> 8);
						rtp[3] = (byte) sequenceNumber++;
						rtp[6] = (byte) (n * 9000 >> 8);
						rtp[7] = (byte) (n * 9000);
						rtp[12] = (byte) (offset == 2 ? 0x04 : 0);
						System.arraycopy(picture, offset, rtp, 12 + headerLength, length);
						socket.send(new DatagramPacket(rtp, rtp.length, app));
					}
				}
			}
		} catch (IOException | InterruptedException e) {
			System.out.println("far end stopped sending: " + e);
		}
		avcodec_free_context(encoder);
		av_frame_free(frame);
		av_packet_free(packet);
	}

	// Blue picture with an orange square moving to the right
	private static void draw(AVFrame frame, int n) {
		av_frame_make_writable(frame);
		for (int plane = 0; plane < 3; plane++) {
			int scale = plane == 0 ? 1 : 2;
			byte[] row = new byte[176 / scale];
			for (int y = 0; y < 144 / scale; y++) {
				for (int x = 0; x < row.length; x++) {
					boolean square = x * scale >= 16 + 6 * n && x * scale < 64 + 6 * n && y * scale >= 48 && y * scale < 96;
					int[] yuv = square ? new int[] { 150, 60, 200 } : new int[] { 70 + y / 2, 190, 110 };
					row[x] = (byte) yuv[plane];
				}
				frame.data(plane).position((long) y * frame.linesize(plane)).put(row);
			}
		}
	}

	private void receive() {
		AVCodec codec = avcodec_find_decoder(AV_CODEC_ID_H264);
		AVCodecContext decoder = avcodec_alloc_context3(codec);
		decoder.flags(decoder.flags() | AV_CODEC_FLAG_LOW_DELAY);
		avcodec_open2(decoder, codec, (AVDictionary) null);
		AVPacket packet = av_packet_alloc();
		AVFrame frame = av_frame_alloc();
		ByteArrayOutputStream picture = new ByteArrayOutputStream();
		byte[] startCode = { 0, 0, 0, 1 };
		byte[] data = new byte[2048];
		DatagramPacket datagram = new DatagramPacket(data, data.length);
		while (true) {
			try {
				socket.receive(datagram);
			} catch (IOException e) {
				break;
			}
			int length = datagram.getLength();
			int nalHeader = data[12] & 0xff;
			if ((nalHeader & 0x1f) == 28) {
				// FU-A: the first fragment brings back the NAL header from the indicator and FU header
				if ((data[13] & 0x80) != 0) {
					picture.write(startCode, 0, 4);
					picture.write((nalHeader & 0xe0) | (data[13] & 0x1f));
				}
				picture.write(data, 14, length - 14);
			} else {
				picture.write(startCode, 0, 4);
				picture.write(data, 12, length - 12);
			}
			if ((data[1] & 0x80) != 0) {
				byte[] accessUnit = picture.toByteArray();
				picture.reset();
				BytePointer input = new BytePointer(Arrays.copyOf(accessUnit, accessUnit.length + AV_INPUT_BUFFER_PADDING_SIZE));
				avcodec_send_packet(decoder, packet.data(input).size(accessUnit.length));
				while (avcodec_receive_frame(decoder, frame) == 0) {
					width = frame.width();
					height = frame.height();
					framesDecoded++;
				}
			}
		}
		avcodec_free_context(decoder);
		av_packet_free(packet);
		av_frame_free(frame);
	}
}
