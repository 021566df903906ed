package sipserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stand-in for the operator's SIP server: plain SIP-style text over UDP on loopback. REGISTER binds
 * the number in its From header to the address it came from; a request is relayed to the party in its
 * To header, an answer to the party in its From header; a request for a number not registered is
 * answered "404 Not Found". Start: java -cp target/test-classes sipserver.SipServer 5060
 */
public final class SipServer implements Runnable {
    private final DatagramSocket socket;
    private final Map<String, SocketAddress> registered = new ConcurrentHashMap<>();

    public SipServer(int port) throws SocketException {
        this.socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws SocketException {
        new SipServer(Integer.parseInt(args[0])).run();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                String message = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
                System.out.println("SIP server: " + message.substring(0, message.indexOf('\r')));
                relay(message, packet.getSocketAddress());
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void relay(String message, SocketAddress from) throws IOException {
        if (message.startsWith("REGISTER ")) {
            registered.put(header(message, "From"), from);
            send("SIP/2.0 200 OK" + message.substring(message.indexOf('\r')), from);
        } else if (message.startsWith("SIP/2.0 ")) {
            SocketAddress requester = registered.get(header(message, "From"));
            if (requester != null) {
                send(message, requester);
            }
        } else {
            SocketAddress callee = registered.get(header(message, "To"));
            if (callee != null) {
                send(message, callee);
            } else {
                send("SIP/2.0 404 Not Found" + message.substring(message.indexOf('\r')), from);
            }
        }
    }

    private void send(String message, SocketAddress to) throws IOException {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, to));
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            if (line.startsWith(name + ": ")) {
                return line.substring(name.length() + 2);
            }
        }
        return "";
    }
}
