/*
 * Stand-in for the DNS zone holding the app's configuration: the TXT records ("key=value", one
 * record per key) of one name, that DnsManager reads with dnsjava. Written from the app's calls,
 * not from any real DNS server. Answers over UDP and TCP on 127.0.0.1, on one port chosen at
 * start, with dnsjava's own message classes; records come from dns.txt in the data directory
 * ("{base}" stands for the API stand-in's address); other names get NXDOMAIN.
 */
package stubs;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.OPTRecord;
import org.xbill.DNS.Opcode;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class DnsServer {
    private final File records;
    private final Name name;
    private final String apiBase;
    private final DatagramSocket udp;
    private final ServerSocket tcp;

    private DnsServer(File dataDir, String name, String apiBase) throws IOException {
        this.records = new File(dataDir, "dns.txt");
        this.name = Name.fromString(name, Name.root);
        this.apiBase = apiBase;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // UDP takes a free port, TCP the same one; try again if TCP finds it taken
        DatagramSocket u = null;
        ServerSocket t = null;
        for (int attempt = 0; t == null; attempt++) {
            u = new DatagramSocket(new InetSocketAddress(loopback, 0));
            try {
                t = new ServerSocket();
                t.bind(new InetSocketAddress(loopback, u.getLocalPort()));
            } catch (BindException e) {
                t.close();
                t = null;
                u.close();
                if (attempt == 9)
                    throw e;
            }
        }
        udp = u;
        tcp = t;
    }

    /** Serves the TXT records of {@code name} from {@code dataDir}/dns.txt, with {base} replaced by {@code apiBase}. */
    public static DnsServer start(File dataDir, String name, String apiBase) throws IOException {
        DnsServer dns = new DnsServer(dataDir, name, apiBase);
        daemon(dns::serveUdp);
        daemon(dns::serveTcp);
        return dns;
    }

    public int port() {
        return udp.getLocalPort();
    }

    public void stop() {
        udp.close();
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
    }

    private void serveUdp() {
        byte[] buffer = new byte[65535];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                Message query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
                OPTRecord opt = query.getOPT();
                int max = opt != null ? Math.max(512, opt.getPayloadSize()) : 512;
                // Too long for the datagram: truncated with TC set, and the client retries over TCP
                byte[] answer = answer(query).toWire(max);
                udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException | RuntimeException e) {
                // Closed by stop(), or a packet that is not a DNS message
            }
        }
    }

    private void serveTcp() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                daemon(() -> serveConnection(socket));
            } catch (IOException e) {
                // Closed by stop()
            }
        }
    }

    /** DNS over TCP: each message preceded by its length on two bytes. */
    private void serveConnection(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                byte[] data = new byte[in.readUnsignedShort()];
                in.readFully(data);
                byte[] answer = answer(new Message(data)).toWire();
                out.writeShort(answer.length);
                out.write(answer);
                out.flush();
            }
        } catch (EOFException e) {
            // Client done
        } catch (IOException | RuntimeException e) {
            // Connection dropped or not a DNS message
        }
    }

    private Message answer(Message query) {
        Message response = new Message(query.getHeader().getID());
        response.getHeader().setFlag(Flags.QR);
        if (query.getHeader().getFlag(Flags.RD))
            response.getHeader().setFlag(Flags.RD);
        Record question = query.getQuestion();
        if (query.getHeader().getOpcode() != Opcode.QUERY) {
            response.getHeader().setRcode(Rcode.NOTIMP);
            return response;
        }
        if (question == null) {
            response.getHeader().setRcode(Rcode.FORMERR);
            return response;
        }
        response.addRecord(question, Section.QUESTION);
        response.getHeader().setFlag(Flags.AA);
        if (!question.getName().equals(name)) {
            response.getHeader().setRcode(Rcode.NXDOMAIN);
        } else if (question.getType() == Type.TXT || question.getType() == Type.ANY) {
            try {
                // TTL 0: a test that edits dns.txt is not answered from dnsjava's cache
                for (String line : Files.readAllLines(records.toPath(), StandardCharsets.UTF_8)) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#"))
                        response.addRecord(new TXTRecord(name, DClass.IN, 0, line.replace("{base}", apiBase)), Section.ANSWER);
                }
            } catch (IOException | RuntimeException e) {
                // dns.txt missing or a line too long for a TXT string
                response.removeAllRecords(Section.ANSWER);
                response.getHeader().setRcode(Rcode.SERVFAIL);
            }
        }
        return response;
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run, "DnsServer");
        thread.setDaemon(true);
        thread.start();
    }
}
