package com.elvalio.itelmobiledialer.filetransfer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The transfer protocol's rules: segments, packets, windows, resends, segment end and confirmation, timeouts. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    static final class Outcome implements SendListener, ReceiveListener {
        volatile String result = "";

        public void onSent() { result = "sent"; }

        public void onReceived() { result = "received"; }

        public void onFailed() { result = "failed"; }
    }

    @Test
    public void segmentsHoldUpTo1024PacketsOf1024Bytes() {
        assertEquals(1, FileTransferBase.getSegmentCount(1024));
        assertEquals(2, FileTransferBase.getSegmentCount(1025));
        assertArrayEquals(new int[]{3}, FileTransferBase.getSegmentSizes(3000));
        assertArrayEquals(new int[]{1024}, FileTransferBase.getSegmentSizes(1024 * 1024));
        assertArrayEquals(new int[]{1024, 1}, FileTransferBase.getSegmentSizes(1024 * 1024 + 1));
    }

    @Test
    public void packetsAreReadFromTheWholeReceiveBuffer() {
        byte[] data = new byte[1024];
        new Random(1).nextBytes(data);
        byte[] buffer = new byte[FileReceiver.maxPacketSize];
        Arrays.fill(buffer, (byte) 7);
        byte[] packet = PacketEncoder.encodeData(2049, data, 300);
        System.arraycopy(packet, 0, buffer, 0, packet.length);
        assertEquals(1, PacketParser.getPacketType(buffer));
        SegmentData segment = PacketParser.parseSegment(PacketParser.getPacketId(buffer), buffer);
        assertEquals(2049, segment.sequence);
        assertArrayEquals(Arrays.copyOf(data, 300), segment.data);
        byte[] acks = Arrays.copyOf(PacketEncoder.encodeWindow(new int[]{4, 5, 6, 99}, 3), 1024);
        assertEquals(2, PacketParser.getPacketType(acks));
        assertArrayEquals(new int[]{4, 5, 6}, PacketParser.parseAcks(PacketParser.getPacketId(acks), acks));
        byte[] end = PacketEncoder.encodeSegmentEnd(1023);
        assertEquals(5, PacketParser.getPacketType(end));
        assertEquals(1023, PacketParser.parseConfirmation(PacketParser.getPacketId(end), end));
        byte[] confirm = PacketEncoder.encodeConfirm(1023);
        assertEquals(6, PacketParser.getPacketType(confirm));
        assertEquals(1023, PacketParser.parseEnd(PacketParser.getPacketId(confirm), confirm));
    }

    @Test
    public void ackWindowTracksTheCurrentSegmentOnly() {
        AckWindow window = new AckWindow(1, 3);
        window.markReceived(1024);
        window.markReceived(1024);
        assertEquals(2, window.pendingCount());
        assertTrue(window.isReceived(1024) && window.isReceived(5) && !window.isReceived(1025));
        window.setSegment(2, 1);
        assertEquals(1, window.pendingCount());
    }

    /** A file of two segments through a relay that drops the first copy of packet 5 and the first segment end. */
    @Test
    public void lostPacketsAreResentAndEachSegmentIsEndedAndConfirmed() throws Exception {
        File source = File.createTempFile("source", ".bin");
        byte[] data = new byte[1024 * 1024 + 300];
        new Random(2).nextBytes(data);
        Files.write(source.toPath(), data);
        DatagramSocket relay = new DatagramSocket(0, LOOPBACK);
        InetSocketAddress relayAddress = new InetSocketAddress(LOOPBACK, relay.getLocalPort());
        int senderPort = freePort();
        int receiverPort = freePort();
        Outcome received = new Outcome();
        Outcome sent = new Outcome();
        FileReceiver receiver = new FileReceiver(new FileInfo("relayed.bin", String.valueOf(data.length)), receiverPort, relayAddress, received);
        receiver.startReceiving();
        FileSender sender = new FileSender(source.getPath(), senderPort, relayAddress, sent);
        new Thread(new SenderLoop(sender)).start();
        int[] counts = new int[7];
        int copiesOf5 = 0;
        byte[] buffer = new byte[2048];
        relay.setSoTimeout(5000);
        while (!received.result.equals("received") || !sent.result.equals("sent")) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            relay.receive(packet);
            int type = PacketParser.getPacketType(buffer);
            boolean fromSender = packet.getPort() == senderPort;
            if (fromSender && type == 1 && PacketParser.getPacketId(buffer) == 5 && copiesOf5++ == 0 || type == 5 && counts[5]++ == 0) {
                continue;
            }
            counts[type]++;
            assertTrue(type != 2 || PacketParser.getPacketId(buffer) <= 10);
            packet.setPort(fromSender ? receiverPort : senderPort);
            relay.send(packet);
        }
        sender.cancel();
        relay.close();
        assertArrayEquals(data, Files.readAllBytes(receiver.file.toPath()));
        assertEquals(2, copiesOf5);
        assertTrue("acks in windows of ten", counts[2] >= 1025 / 10 && counts[2] < 1025 / 5);
        assertTrue(counts[5] >= 3);
        assertTrue(counts[6] >= 2);
    }

    @Test
    public void eachSideGivesUpWhenThePeerStaysSilent() throws Exception {
        FileSender.timeout = 200;
        FileTransferBase.socketTimeout = 10;
        try {
            File source = File.createTempFile("silent", ".bin");
            Files.write(source.toPath(), new byte[5000]);
            Outcome sent = new Outcome();
            new Thread(new SenderLoop(new FileSender(source.getPath(), freePort(), new InetSocketAddress(LOOPBACK, freePort()), sent))).start();
            Outcome received = new Outcome();
            long start = System.currentTimeMillis();
            new FileReceiver(new FileInfo("silent.bin", "5000"), freePort(), new InetSocketAddress(LOOPBACK, freePort()), received).startReceiving();
            FileTransferJobsTest.await(() -> sent.result.equals("failed") && received.result.equals("failed"));
            assertTrue("after 60 receive timeouts", System.currentTimeMillis() - start >= 60 * 10);
        } finally {
            FileSender.timeout = 15000;
            FileTransferBase.socketTimeout = 1000;
        }
    }

    private static int freePort() throws Exception {
        try (DatagramSocket probe = new DatagramSocket()) {
            return probe.getLocalPort();
        }
    }
}
