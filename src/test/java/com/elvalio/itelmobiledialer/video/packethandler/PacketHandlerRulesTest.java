/*
 * Checks two receive-side rules. First, an RTP header's sequence number, timestamp and length
 * reach processPacket, the marker bit completes the first frame, and packets shorter than the
 * header are dropped. Second, JitterBuffer orders entries by sequence number across the wrap,
 * drops its oldest entry past capacity and empties on clear.
 */
package com.elvalio.itelmobiledialer.video.packethandler;

import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PacketHandlerRulesTest {
    @Test
    public void rtpHeaderIsParsedAndAMarkedPacketCompletesTheFirstFrame() {
        List<String> seen = new ArrayList<>();
        BasePacketHandler handler = new BasePacketHandler() {
            @Override
            protected void processPacket(byte[] data) {
                seen.add(sequenceNumber + " " + timestamp + " " + length + " " + isFirstFrameComplete());
            }
        };
        // The header reads as sequence 0xfffe = 65534 and timestamp 0xfedcba98 = 4275878552; byte
        // 1 is payload type 96 without the marker bit, so the first call reports the frame
        // incomplete.
        byte[] packet = { (byte) 0x80, 96, (byte) 0xff, (byte) 0xfe, (byte) 0xfe, (byte) 0xdc, (byte) 0xba, (byte) 0x98, 1, 2, 3, 4, 9 };
        handler.handlePacket(packet, 13);
        packet[1] = (byte) (0x80 | 96);
        handler.handlePacket(packet, 13);
        handler.handlePacket(packet, 11);  // shorter than the header: dropped
        assertEquals(Arrays.asList("65534 4275878552 13 false", "65534 4275878552 13 true"), seen);
    }

    @Test
    public void jitterBufferPutsAPictureTogetherInSequenceOrderAcrossTheWrap() {
        JitterBuffer buffer = new JitterBuffer(3);
        buffer.setTimestamp(100);
        buffer.add(new EncodedFrame2(new byte[] { 5, 6 }, 0, 2), 0);
        buffer.setTimestamp(200);
        EncodedFrame2 pictureStart = new EncodedFrame2(new byte[] { 9, (byte) 0x80, 2 }, 1, 2);
        pictureStart.setComplete();
        buffer.add(pictureStart, 65534);
        buffer.add(new EncodedFrame2(new byte[] { 3, 4 }, 0, 2), 65535);
        // Sequences 65534, 65535, 0 come out in that order, and the complete picture start (bytes
        // 0x80, 2 from offset 1, length 2) gets two zero bytes in front.
        assertArrayEquals(new byte[] { 0, 0, (byte) 0x80, 2, 3, 4, 5, 6 }, buffer.getFrameData());
        assertEquals(100, buffer.pollTimestamp());
        buffer.add(new EncodedFrame2(new byte[] { 7 }, 0, 1), 1);  // past its size the oldest goes
        // Sequence 1 exceeds capacity 3, so entry 65534 leaves, and its leading zeros go with it.
        assertArrayEquals(new byte[] { 3, 4, 5, 6, 7 }, buffer.getFrameData());
        buffer.clear();
        assertEquals(0, buffer.getFrameData().length);
    }
}
