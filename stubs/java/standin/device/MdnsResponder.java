/*
 * Stands in for the mDNS responders of the storage devices on the LAN, on loopback only: it
 * listens on a loopback address that plays the mDNS group (default 127.0.0.251, an ephemeral
 * port) and answers each device's records with unicast packets sent from that device's own
 * address, which is how MdnsMonitor learns the address:
 *   PTR  _http._tcp.local -> the service instance name the app queries
 *   SRV  <instance name>  -> port = the device's DRWS port
 * Use:
 *   MdnsResponder mdns = new MdnsResponder().add(device1).add(device2).start();
 *   mdns.pointMonitorHere();   // sets mdns.group / mdns.port, read by each new MdnsMonitor
 *   ... mdns.close();          // also gives those settings their former values
 */
package standin.device;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MdnsResponder implements Closeable {
    public static final String SERVICE = "_http._tcp.local";
    /** The instance name the app asks for (Main.java:1266) and matches in PTR answers. */
    public static final String INSTANCE = "D-Link SharePort Web Access._http._tcp.local";
    static final int TYPE_PTR = 12, TYPE_SRV = 33, TYPE_ANY = 255;

    final String group;
    final int requestedPort;
    final List<DrwsDevice> devices = new CopyOnWriteArrayList<DrwsDevice>();
    DatagramSocket socket;
    Thread thread;
    String[] saved;

    public MdnsResponder() {
        this("127.0.0.251", 0);
    }

    public MdnsResponder(String group, int port) {
        this.group = group;
        this.requestedPort = port;
    }

    public MdnsResponder add(DrwsDevice device) {
        devices.add(device);
        return this;
    }

    public MdnsResponder start() throws IOException {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(group, requestedPort));
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "mdns-responder");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public String getGroup() {
        return group;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Points every MdnsMonitor made from now on at this responder, until close. */
    public void pointMonitorHere() {
        if (saved == null)
            saved = new String[] { System.getProperty("mdns.group"), System.getProperty("mdns.port") };
        System.setProperty("mdns.group", group);
        System.setProperty("mdns.port", String.valueOf(getPort()));
    }

    /** Stops answering and gives mdns.group / mdns.port back the values they had before. */
    @Override
    public void close() {
        if (saved != null) {
            restore("mdns.group", saved[0]);
            restore("mdns.port", saved[1]);
            saved = null;
        }
        if (socket != null)
            socket.close();
    }

    static void restore(String key, String value) {
        if (value == null)
            System.clearProperty(key);
        else
            System.setProperty(key, value);
    }

    void loop() {
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                answer(p.getData(), p.getLength(), p.getSocketAddress());
            } catch (Exception e) {
                if (!socket.isClosed())
                    e.printStackTrace();
            }
        }
    }

    /** Answers each question of a query; anything that is not a well-formed query is dropped. */
    void answer(byte[] data, int length, SocketAddress to) throws IOException {
        if (length < 12 || (data[2] & 0x80) != 0)
            return;
        int qd = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
        int pos = 12;
        for (int i = 0; i < qd; i++) {
            StringBuilder name = new StringBuilder();
            while (pos < length && data[pos] != 0) {
                int len = data[pos] & 0xFF;
                // Any label with either top bit set, compression pointers included, drops the
                // whole query; a standard mDNS responder follows compression pointers in question
                // names.
                if ((len & 0xC0) != 0 || pos + 1 + len > length)
                    return;
                if (name.length() > 0)
                    name.append('.');
                name.append(new String(data, pos + 1, len, StandardCharsets.UTF_8));
                pos += 1 + len;
            }
            pos++;
            if (pos + 4 > length)
                return;
            int type = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
            // The class field and its unicast-response bit are skipped, so every reply below goes
            // unicast to the sender, whereas a standard mDNS responder multicasts to the group
            // unless that bit asks otherwise or the query is a legacy unicast one.
            pos += 4;
            String q = name.toString();
            // These String.equals matches are case-sensitive, while DNS names, in mDNS too,
            // compare without regard to ASCII case.
            boolean ptr = q.equals(SERVICE) && (type == TYPE_PTR || type == TYPE_ANY);
            boolean srv = q.equals(INSTANCE) && (type == TYPE_SRV || type == TYPE_ANY);
            for (DrwsDevice d : devices) {
                // the devices share the instance name, so one PTR answer names it for all of them
                byte[] reply = null;
                if (ptr && d == devices.get(0))
                    reply = response(SERVICE, TYPE_PTR, name(INSTANCE));
                else if (srv)
                    reply = response(INSTANCE, TYPE_SRV, srv(d.getPort(), "nas-" + d.getAddress().replace('.', '-') + ".local"));
                if (reply != null) {
                    try (DatagramSocket from = new DatagramSocket(new InetSocketAddress(d.getAddress(), 0))) {
                        from.send(new DatagramPacket(reply, reply.length, to));
                    }
                }
            }
        }
    }

    static byte[] response(String owner, int type, byte[] rdata) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The ID is always 0, even for a query from an ephemeral port, where a standard responder
        // answering that legacy unicast query echoes its ID and question.
        int[] header = { 0, 0x8400, 0, 1, 0, 0 }; // id, flags: response + authoritative, one answer
        for (int h : header)
            short16(out, h);
        byte[] n = name(owner);
        out.write(n, 0, n.length);
        short16(out, type);
        short16(out, 0x8001); // class IN, cache flush
        short16(out, 0);
        short16(out, 120); // ttl
        short16(out, rdata.length);
        out.write(rdata, 0, rdata.length);
        return out.toByteArray();
    }

    static byte[] srv(int port, String target) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        short16(out, 0); // priority
        short16(out, 0); // weight
        short16(out, port);
        byte[] n = name(target);
        out.write(n, 0, n.length);
        return out.toByteArray();
    }

    static byte[] name(String dotted) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String label : dotted.split("\\.")) {
            byte[] b = label.getBytes(StandardCharsets.UTF_8);
            out.write(b.length);
            out.write(b, 0, b.length);
        }
        out.write(0);
        return out.toByteArray();
    }

    static void short16(ByteArrayOutputStream out, int v) {
        out.write((v >> 8) & 0xFF);
        out.write(v & 0xFF);
    }
}
