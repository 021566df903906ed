/*
 * Checks the file-transfer packet formats by encoding with PacketEncoder and reading back with
 * PacketParser. It then runs a real FileSender and FileReceiver on loopback, both pointed at a
 * relay socket owned by the test. The relay tells the two sides apart by source port and forwards
 * each packet to the other side, dropping chosen packets once and counting the rest by type.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The transfer protocol's rules: segments, packets, windows, resends, segment end and confirmation. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * Listens for both sides at once: done reaches 2 when the sender and the receiver have both
     * finished. Failures are not counted, so a failed transfer shows up as a relay timeout.
     */
    static final class Outcome implements SendListener, ReceiveListener {
        final AtomicInteger done = new AtomicInteger();

        public void onSent() { done.incrementAndGet(); }

        public void onReceived() { done.incrementAndGet(); }

        public void onFailed() { }
    }

    @Test
    public void segmentSizesAndPacketsReadFromTheWholeBuffer() {
        // As the asserts expect: 1025 gives 2 segments, 3000 gives one segment of 3, and 1024 *
        // 1024 + 1 gives a full segment of 1024 plus a segment of 1.
        assertEquals(2, FileTransferBase.getSegmentCount(1025));
        assertArrayEquals(new int[]{3}, FileTransferBase.getSegmentSizes(3000));
        assertArrayEquals(new int[]{1024, 1}, FileTransferBase.getSegmentSizes(1024 * 1024 + 1));
        byte[] buffer = new byte[FileReceiver.maxPacketSize];
        // Filling the rest of the buffer with 7s makes the parser take the length 300 from the
        // packet itself, not from the buffer's size.
        Arrays.fill(buffer, (byte) 7);
        byte[] data = PacketEncoder.encodeData(2049, new byte[1024], 300);
        System.arraycopy(data, 0, buffer, 0, data.length);
        SegmentData segment = PacketParser.parseSegment(PacketParser.getPacketId(buffer), buffer);
        assertEquals("1 2049 300", PacketParser.getPacketType(buffer) + " " + segment.sequence + " " + segment.data.length);
        // Four ids with a count of 3 must give back only the first three; the zero padding up to
        // 1024 bytes must not add any.
        byte[] acks = Arrays.copyOf(PacketEncoder.encodeWindow(new int[]{4, 5, 6, 9}, 3), 1024);
        assertArrayEquals(new int[]{4, 5, 6}, PacketParser.parseAcks(PacketParser.getPacketId(acks), acks));
        byte[] end = PacketEncoder.encodeSegmentEnd(1023);
        byte[] confirm = PacketEncoder.encodeConfirm(1023);
        // Window packets are type 2, segment ends type 5 and confirmations type 6, and segment
        // number 1023 is read back from each.
        assertEquals("2 5 6 1023 1023", PacketParser.getPacketType(acks) + " " + end[0] + " " + confirm[0] + " "
                + PacketParser.parseConfirmation(PacketParser.getPacketId(end), end) + " " + PacketParser.parseEnd(PacketParser.getPacketId(confirm), confirm));
    }

    /** Two segments through a relay that drops packet 5 and the first segment end once. */
    @Test
    public void lostPacketsAreResentAndEachSegmentIsEndedAndConfirmed() throws Exception {
        // 300 bytes past a megabyte gives a full first segment and a short second one.
        byte[] data = new byte[1024 * 1024 + 300];
        new Random(2).nextBytes(data);
        File source = File.createTempFile("source", ".bin");
        source.deleteOnExit();
        Files.write(source.toPath(), data);
        DatagramSocket relay = new DatagramSocket(0, LOOPBACK);
        // The 5-second timeout ends a run that stalls instead of letting it hang.
        relay.setSoTimeout(5000);
        InetSocketAddress relayAddress = new InetSocketAddress(LOOPBACK, relay.getLocalPort());
        // Both sides send to the relay, which tells them apart by their own ports.
        int senderPort = freePort();
        int receiverPort = freePort();
        Outcome outcome = new Outcome();
        FileReceiver receiver = new FileReceiver(new FileInfo("relayed.bin", "" + data.length), receiverPort, relayAddress, outcome);
        receiver.startReceiving();
        new Thread(new SenderLoop(new FileSender(source.getPath(), senderPort, relayAddress, outcome))).start();
        int[] counts = new int[7];
        int copiesOf5 = 0;
        byte[] buffer = new byte[2048];
        // Runs until both sides are done and two confirmations, one per segment, have been
        // relayed.
        while (outcome.done.get() < 2 || counts[6] < 2) { // both finished, the last confirmation relayed
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                relay.receive(packet);
            } catch (SocketTimeoutException e) {
                if (outcome.done.get() < 2) {
                    throw e;
                }
                break; // the last finish came just after the last packet
            }
            int type = PacketParser.getPacketType(buffer);
            boolean fromSender = packet.getPort() == senderPort;
            // && binds tighter than ||: the first copy of data packet 5 from the sender and the
            // first segment end are dropped. counts[5] already counts the dropped end.
            if (fromSender && type == 1 && PacketParser.getPacketId(buffer) == 5 && copiesOf5++ == 0 || type == 5 && counts[5]++ == 0) {
                continue;
            }
            counts[type]++;
            // The id of an acknowledgement window packet is at most 10.
            assertTrue("windows of ten", type != 2 || PacketParser.getPacketId(buffer) <= 10);
            // A packet from the sender goes on to the receiver; anything else goes back to the
            // sender.
            packet.setPort(fromSender ? receiverPort : senderPort);
            relay.send(packet);
        }
        relay.close();
        assertArrayEquals(data, Files.readAllBytes(receiver.file.toPath()));
        // Packet 5 was seen twice: the dropped copy and one resend.
        assertEquals(2, copiesOf5);
        // 1025 packets in windows of ten need at least 102 windows, and fewer than 205. Three
        // segment ends are the dropped one plus one per segment.
        assertTrue(counts[2] >= 1025 / 10 && counts[2] < 1025 / 5 && counts[5] >= 3 && counts[6] >= 2);
    }

    private static int freePort() throws Exception {
        // The port is free once the probe socket closes, and the two sides bind it later.
        try (DatagramSocket probe = new DatagramSocket()) {
            return probe.getLocalPort();
        }
    }
}
