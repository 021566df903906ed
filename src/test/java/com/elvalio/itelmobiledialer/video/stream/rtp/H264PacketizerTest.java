/*
 * Feeds H264Packetizer a small NAL unit, a 1600-byte IDR slice and a small slice, then reads the
 * seven RTP packets it sends to a loopback socket. The parameter sets go out just before the IDR
 * slice, which is split into three FU-A fragments with the marker bit on the last. The fragments,
 * put back together, must equal the slice.
 */
package com.elvalio.itelmobiledialer.video.stream.rtp;

import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class H264PacketizerTest {
    @Test
    public void nalUnitsGoOutWholeOrAsFuAFragmentsWithMarkerBits() throws Exception {
        try (DatagramSocket farEnd = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // If a packet never arrives, the timeout makes receive throw instead of blocking the
            // test.
            farEnd.setSoTimeout(5000);
            RtpSender.setDestination("127.0.0.1", farEnd.getLocalPort());
            BlockingQueue<EncodedFrame> queue = new LinkedBlockingQueue<>();
            H264Packetizer packetizer = new H264Packetizer(queue);
            packetizer.setParameterSets(new byte[] { 0, 0, 0, 1, 0x67, 1 }, new byte[] { 0, 0, 0, 1, 0x68, 2 });
            byte[] idr = new byte[1600];
            for (int i = 0; i < idr.length; i++) {
                idr[i] = (byte) (i == 0 ? 0x65 : i);
            }
            queue.add(new EncodedFrame(new byte[] { 6, 1 }, true, false, 0));
            queue.add(new EncodedFrame(idr, false, true, 0));
            queue.add(new EncodedFrame(new byte[] { 0x41, 7 }, false, true, 0));
            packetizer.start();

            List<String> packets = new ArrayList<>();
            ByteArrayOutputStream nal = new ByteArrayOutputStream();
            for (int n = 0; n < 7; n++) {
                DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
                farEnd.receive(packet);
                byte[] b = packet.getData();
                // Records the marker bit, the first two payload bytes in hex and the payload
                // length after the 12-byte RTP header.
                packets.add(String.format("%s %02x%02x %d", (b[1] & 0x80) != 0, b[12], b[13], packet.getLength() - 12));
                if ((b[12] & 0x1f) == 28) {
                    if ((b[13] & 0x80) != 0) {
                        // The start fragment restores the header byte: (0x7c & 0xe0) | (0x85 &
                        // 0x1f) = 0x65.
                        nal.write((b[12] & 0xe0) | (b[13] & 0x1f));
                    }
                    nal.write(b, 14, packet.getLength() - 14);
                }
            }
            packetizer.stop();
            // 0x7c is (0x65 & 0xe0) | 28. FU headers 0x85, 0x05 and 0x45 carry the start, no and
            // end bits with type 5. 754 + 754 + 91 = 1599 bytes, the slice without its header
            // byte.
            assertEquals(Arrays.asList("false 0601 2", "false 6701 2", "false 6802 2", "false 7c85 756", "false 7c05 756",
                    "true 7c45 93", "true 4107 2"), packets);
            assertArrayEquals(idr, nal.toByteArray());
        }
    }
}
