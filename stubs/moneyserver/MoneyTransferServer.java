package moneyserver;

import com.elvalio.itelmobiledialer.mobilemoney.TransferRequests;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteCipher;

import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * A stand-in for the operator's money-transfer server, on loopback. It speaks the app's protocol:
 * a login opens a session (an unknown login id gets 0x0202); every other request must name a live
 * session (else 0x0483 says "0" for none, "6" for an unknown one) and carry the authenticity key
 * made from its transaction id, session and the account's password (else 0x0202). Status checks may
 * come on a new connection before any login, vouched for by their key alone. Countries, banks, the
 * fee rule and the account come from moneyserver.properties; confirmed transfers get a new id and a
 * status (success while the balance covers amount and cost, else failure) that status checks answer.
 * Start it alone with: main(port [data file]).
 */
public final class MoneyTransferServer extends Thread {
    private final ServerSocket serverSocket;
    private final Properties data = new Properties();
    private final HashSet<String> sessions = new HashSet<String>();
    private final HashMap<String, Integer> statuses = new HashMap<String, Integer>();
    private final List<Socket> clients = new ArrayList<Socket>();
    private int balance;

    public MoneyTransferServer(int port, String dataFile) throws IOException {
        try (Reader in = new FileReader(dataFile)) {
            data.load(in);
        }
        balance = Integer.parseInt(data.getProperty("balance"));
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        setDaemon(true);
    }

    public MoneyTransferServer(int port) throws IOException {
        this(port, "stubs/moneyserver/moneyserver.properties");
    }

    public static void main(String[] args) throws IOException {
        new MoneyTransferServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/moneyserver/moneyserver.properties").run();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Stops listening and drops every connection. */
    public synchronized void close() throws IOException {
        serverSocket.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket client = serverSocket.accept();
                synchronized (this) {
                    clients.add(client);
                }
                new Thread(() -> serve(client)).start();
            }
        } catch (IOException closed) {
            // stopped
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int type = in.readUnsignedShort();
                int length = in.readUnsignedShort();
                byte[] request = new byte[4 + length];
                request[2] = (byte) (length >> 8);
                request[3] = (byte) length;
                in.readFully(request, 4, length);
                ByteArray answer = answer(type, request);
                answer.arr[2] = (byte) ((answer.length - 4) >> 8);
                answer.arr[3] = (byte) (answer.length - 4);
                socket.getOutputStream().write(answer.getBytes());
            }
        } catch (IOException | RuntimeException gone) {
            // the client left, or sent what this server cannot read
        }
    }

    private synchronized ByteArray answer(int type, byte[] request) {
        String session = TransferRequests.value(request, 0x0301);
        if (type == 0x010A) {
            if (!data.getProperty("login").equals(session)) {   // 0x0301 holds the login id here
                return packet(0x0202);
            }
            String newSession = UUID.randomUUID().toString();
            sessions.add(newSession);
            return countries(packet(0x020A, TransferRequests.SESSION_TAG, newSession));
        }
        if (!sessions.contains(session) && !(type == 0x010E && session.isEmpty())) {
            return packet(0x0483, TransferRequests.RESULT_TAG, session.isEmpty() ? "0" : "6");
        }
        ByteArray key = new ByteArray();
        ByteCipher.encrypt(key, new ByteArray(TransferRequests.value(request, 0x0481) + session + data.getProperty("password")));
        if (!key.toString().equals(TransferRequests.value(request, 0x0302))) {
            return packet(0x0202);
        }
        switch (type) {
            case 0x0482:
                return countries(packet(0x0483, TransferRequests.RESULT_TAG, "1"));
            case 0x0484:    // 0x031F holds the country id
                ByteArray banks = packet(0x0485);
                for (String bank : data.getProperty("banks." + TransferRequests.value(request, 0x031F), "").split(";")) {
                    if (!bank.isEmpty()) {
                        field(banks, TransferRequests.BANK_TAG, bank);
                    }
                }
                return banks;
            case 0x0486:    // 0x0306 holds the amount
                int amount = Integer.parseInt(TransferRequests.value(request, 0x0306));
                return packet(0x0487, TransferRequests.COST_TAG, String.valueOf(cost(amount)),
                        TransferRequests.ACCOUNT_TAG, data.getProperty("login"));
            case 0x0488:    // 0x0306 holds the amount
                String confirmed = TransferRequests.value(request, 0x0306);
                int total = Integer.parseInt(confirmed) + cost(Integer.parseInt(confirmed));
                String id = String.valueOf(statuses.size() + 1);
                statuses.put(id, total <= balance ? 1 : 0);    // success while the balance covers it
                balance -= total <= balance ? total : 0;
                return packet(0x0489, TransferRequests.TRANSACTION_TAG, id, TransferRequests.AMOUNT_TAG, confirmed);
            case 0x010E:
                ByteArray answer = packet(0x020E);
                for (String asked : TransferRequests.values(request, 0x048D)) {
                    if (statuses.containsKey(asked)) {
                        field(answer, TransferRequests.STATUS_TAG, asked + ":" + statuses.get(asked));
                    }
                }
                return answer;
            default:
                return packet(0x0202);
        }
    }

    private int cost(int amount) {
        return Math.max(Integer.parseInt(data.getProperty("fee.minimum")), amount * Integer.parseInt(data.getProperty("fee.percent")) / 100);
    }

    private ByteArray countries(ByteArray answer) {
        for (int id = 1; data.containsKey("country." + id); id++) {
            field(answer, TransferRequests.COUNTRY_TAG, id + ":" + data.getProperty("country." + id));
        }
        return answer;
    }

    /** A packet of this type with these tag, value pairs; serve sets its length. */
    private static ByteArray packet(int type, Object... fields) {
        ByteArray packet = new ByteArray().appendByte(type >> 8).appendByte(type).appendByte(0).appendByte(0);
        for (int i = 0; i < fields.length; i += 2) {
            field(packet, (Integer) fields[i], (String) fields[i + 1]);
        }
        return packet;
    }

    private static void field(ByteArray packet, int tag, String value) {
        packet.appendByte(tag >> 8).appendByte(tag).appendByte(value.length() >> 8).appendByte(value.length()).append(value);
    }
}
