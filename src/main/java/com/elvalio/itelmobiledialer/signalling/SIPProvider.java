/*
 * Runs both ends of a file transfer's signalling over one UDP socket connected to the server. The
 * constructor registers, builds the sender thread and receiver queue, and only then starts the
 * receive loop. For an outgoing file, sendFileTransferInvite stores the path and a fresh media
 * port under the call id. When the answer with that call id arrives, handle takes the entry out
 * and either starts sending or reports the error. An incoming INVITE starts receiving on a fresh
 * port and is answered with 200 OK and that port.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.filetransfer.FileInfo;
import com.elvalio.itelmobiledialer.filetransfer.FileReceiverQueue;
import com.elvalio.itelmobiledialer.filetransfer.FileSenderThread;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The signalling: registers the user's number with the SIP server and sets up file transfers in
 * plain SIP-style text over UDP. An INVITE offers a file (name, size, the sender's media address);
 * the answer, 200 with the receiver's media address or an error, comes back through the server.
 */
public final class SIPProvider extends Thread {
    private final DialerService dialerService;
    private final String number;
    private final DatagramSocket socket;
    /**
     * Shared between callers of sendFileTransferInvite and the receive loop. An entry lives from
     * its invite until the answer arrives or the session is closed.
     */
    private final Map<String, String[]> invites = new ConcurrentHashMap<>(); // call id: file path, media port
    public final FileSenderThread fileSenderThread;
    public final FileReceiverQueue fileReceiverQueue;

    public SIPProvider(DialerService dialerService, String number, String host, int port) throws IOException {
        this.dialerService = dialerService;
        this.number = number;
        this.socket = new DatagramSocket();
        this.socket.connect(new InetSocketAddress(host, port));
        send("REGISTER sip:" + host + " SIP/2.0", "Call-ID: " + number, "From: " + number, "To: " + number);
        this.fileSenderThread = new FileSenderThread(this);
        this.fileReceiverQueue = new FileReceiverQueue(this);
        // Started last, so handle never sees the sender thread or the receiver queue unset.
        start();
    }

    public DialerService getDialerService() {
        return this.dialerService;
    }

    public void sendFileTransferInvite(ByteArray number, FileInfo fileInfo, String callId) {
        try {
            int mediaPort = freePort();
            // Stored before the invite goes out, so an answer can't arrive before its entry
            // exists.
            this.invites.put(callId, new String[]{fileInfo.getPath(), String.valueOf(mediaPort)});
            send("INVITE sip:" + number + " SIP/2.0", "Call-ID: " + callId, "From: " + this.number, "To: " + number,
                    "Media: " + mediaAddress(mediaPort), "File: " + fileInfo.getName(), "Size: " + fileInfo.getSize());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void closeFileTransferSession(String callId) {
        Log.i("SIPProvider", "file transfer session closed: " + callId);
        this.invites.remove(callId);
    }

    public void stopProvider() {
        this.socket.close();
        this.fileSenderThread.stopThread();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        // stopProvider closes the socket, which makes receive throw. The error is logged, and this
        // check then ends the loop.
        while (!this.socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                this.socket.receive(packet);
                // Datagrams longer than the 4096-byte buffer are cut to fit.
                handle(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.e("SIPProvider", "receive: " + e.getMessage());
            }
        }
    }

    private void handle(String message) throws IOException {
        String callId = header(message, "Call-ID");
        // Every message with this call id takes the entry out, so one answer settles one invite. A
        // second answer finds nothing and is ignored.
        String[] invite = this.invites.remove(callId);
        if (message.startsWith("INVITE ")) {
            int mediaPort = freePort();
            String from = header(message, "From");
            this.fileReceiverQueue.startReceiving(new FileInfo(header(message, "File"), header(message, "Size")),
                    mediaPort, address(header(message, "Media")), from, callId);
            send("SIP/2.0 200 OK", "Call-ID: " + callId, "From: " + from, "To: " + this.number,
                    "Media: " + mediaAddress(mediaPort));
        } else if (message.startsWith("SIP/2.0 ") && invite != null) {
            // The status line is split into three parts: "SIP/2.0 486 Busy Here" gives code "486"
            // and reason "Busy Here".
            String[] status = message.substring(0, message.indexOf('\r')).split(" ", 3);
            if (status[1].equals("200")) {
                // invite[1] is the media port chosen when the invite was sent, and invite[0] is
                // the file's path.
                this.fileSenderThread.startFileSending(Integer.parseInt(invite[1]), address(header(message, "Media")),
                        invite[0], header(message, "To"), callId);
            } else {
                this.fileSenderThread.onSendError(Integer.parseInt(status[1]), status[2], callId);
            }
        }
    }

    private void send(String... lines) throws IOException {
        // Header lines end in CRLF, and an empty line ends the message.
        byte[] data = (String.join("\r\n", lines) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        this.socket.send(new DatagramPacket(data, data.length));
    }

    private String mediaAddress(int port) {
        // Joins the local address of the server-connected socket to the port.
        return this.socket.getLocalAddress().getHostAddress() + ":" + port;
    }

    private static InetSocketAddress address(String hostAndPort) {
        // Splits at the last colon, so "h:5004" gives host "h" and port 5004.
        int colon = hostAndPort.lastIndexOf(':');
        return new InetSocketAddress(hostAndPort.substring(0, colon), Integer.parseInt(hostAndPort.substring(colon + 1)));
    }

    private static int freePort() throws IOException {
        // The probe is bound to a port the system picks and is closed before that port number is
        // returned.
        try (DatagramSocket probe = new DatagramSocket()) {
            return probe.getLocalPort();
        }
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            if (line.startsWith(name + ": ")) {
                return line.substring(name.length() + 2);
            }
        }
        // An absent header gives the empty string, not null.
        return "";
    }
}
