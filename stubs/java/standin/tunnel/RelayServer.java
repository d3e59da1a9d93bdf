/*
 * Stands in for the tunnel relay server.
 */
package standin.tunnel;

import com.drarano.mydlink.tunnel.HttpTunnel;
import com.drarano.mydlink.tunnel.RelayTunnelConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * It serves
 * <ul>
 * <li>the TCP relay: the ctrl socket (health probe; challenge, whose answer it checks with the
 * client's own EncodeValue formulas; fetch of a reserved, attached peer, answered with a seed
 * from which both sides derive the pair key) and the data socket (adoption by the pair key, the
 * OK/AOK cookies, the token check for devices that require it);</li>
 * <li>the HTTP tunnel, index.php: connect (nonce, then session id and upload length), download
 * (the relay-to-client stream), upload (client-to-relay packets, renewed with a new nonce after
 * each upload length); the Auth-Key is hex MD5(nonce + HttpTunnel's PRE_KEY).</li>
 * </ul>
 * Both carry 1024-byte tunnel packets. The relay plays the device's side: a channel the client
 * opens (cookie 0xCDAD0000 | port) is connected to that port on the address the device attached
 * with, and the device's bytes come back as DATA packets of the same cid, then state 3 at EOF.
 * Reservations (bid to peer id) come from the signalling site and end with its release.
 */
public class RelayServer {

    static final int AUTH_REQ = 0x0B, HEALTH = 0x5B, CHALL_REQ = 0x47, CHALL_REP = 0x48;
    static final int FETCH = 0x29, ADOPT = 0x3D, REP_OK = 0x50, REP_FAIL = 0x51;
    static final int DATA = 0x36F8D915, KEEPALIVE = 0x36DD3DFE, BYE = 0x36DD3DFF, FIN = 0x36DD3E00;
    static final int OK = 0x36DD3E01, AOK = 0x36DD3E02, PIN = 0x36DD3E03, PON = 0x36DD3E04;
    static final int OPEN = 0xCDAD0000;
    /**
     * Upload length handed to HTTP tunnel clients (the client's own default): a new upload
     * request every 512 packets.
     */
    static final int UPLOAD_LENGTH = 512 * 1024;

    /** A reservation from the signalling site and the tunnels open on it. */
    class Reservation {
        final String bid;
        final String did;
        /** MD5(access key + token) the client must present, or null */
        final byte[] authDigest;
        final List<Session> sessions = new ArrayList<Session>();

        Reservation(String bid, String did, byte[] authDigest) {
            this.bid = bid;
            this.did = did;
            this.authDigest = authDigest;
        }
    }

    private final String host;
    private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
    private final List<Socket> sockets = new ArrayList<Socket>();
    private final List<Thread> acceptors = new ArrayList<Thread>();
    private int ctrlPort;
    private int dataPort;
    private final Map<String, String> devices = new HashMap<String, String>();
    private final Map<String, Reservation> reservations = new HashMap<String, Reservation>();
    private final Map<String, Reservation> fetched = new HashMap<String, Reservation>();
    private final Map<String, HttpSession> nonces = new HashMap<String, HttpSession>();
    private final Map<String, HttpSession> httpSessions = new HashMap<String, HttpSession>();
    private int httpRequests;
    private final SecureRandom random = new SecureRandom();
    private volatile boolean closed;

    /**
     * Listens on host (e.g. 127.0.0.5): with tcp, ctrl and data sockets on ephemeral ports;
     * with httpPort > 0, index.php on that port (the client always asks port 80).
     */
    public RelayServer(String host, boolean tcp, int httpPort) throws IOException {
        this.host = host;
        if (tcp) {
            ctrlPort = listen(0, new Handler() {
                public void handle(Socket s) throws IOException {
                    ctrl(s);
                }
            });
            dataPort = listen(0, new Handler() {
                public void handle(Socket s) throws IOException {
                    data(s);
                }
            });
        }
        if (httpPort > 0) {
            listen(httpPort, new Handler() {
                public void handle(Socket s) throws IOException {
                    http(s);
                }
            });
        }
    }

    public String getHost() {
        return host;
    }

    /** 0 when the TCP relay is not served */
    public int getCtrlPort() {
        return ctrlPort;
    }

    public int getDataPort() {
        return dataPort;
    }

    /** The device with this peer id is online at the relay, reached at deviceHost. */
    public synchronized void attachDevice(String did, String deviceHost) {
        devices.put(did, deviceHost);
    }

    /** The device's connection to the relay is gone: fetches for it fail. */
    public synchronized void detachDevice(String did) {
        devices.remove(did);
    }

    public synchronized boolean hasReservation(String bid) {
        return reservations.containsKey(bid);
    }

    /** Number of index.php requests served. */
    public synchronized int getHttpRequests() {
        return httpRequests;
    }

    /** Called by the signalling site. authSecret: access key + token, or null when none is required. */
    public synchronized void reserve(String bid, String did, String authSecret) {
        reservations.put(bid, new Reservation(bid, did, authSecret == null ? null : md5(authSecret)));
    }

    /** Called by the signalling site: the reservation ends, and so do its tunnels. */
    public void release(String bid) {
        List<Session> open;
        synchronized (this) {
            Reservation r = reservations.remove(bid);
            if (r == null) {
                return;
            }
            open = new ArrayList<Session>(r.sessions);
        }
        for (Session s : open) {
            s.close();
        }
    }

    public void close() {
        closed = true;
        synchronized (this) {
            for (ServerSocket server : servers) {
                closeQuietly(server);
            }
            for (Socket s : sockets) {
                closeQuietly(s);
            }
        }
        // a listening port is free only once its blocked accept has returned
        for (Thread acceptor : acceptors) {
            try {
                acceptor.join(5000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // ------------------------------------------------------------------ TCP relay

    private void ctrl(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        byte[] req = new byte[2];
        in.readFully(req);
        if (req[1] == HEALTH) {
            out.write(new byte[] {1, REP_OK});
            return;
        }
        if (req[1] != AUTH_REQ) {
            return;
        }
        byte[] challenge = randomBytes(8);
        byte[] chall = new byte[10];
        chall[0] = 1;
        chall[1] = CHALL_REQ;
        System.arraycopy(challenge, 0, chall, 2, 8);
        out.write(chall);

        byte[] rep = new byte[34];
        in.readFully(rep);
        boolean ok = rep[1] == CHALL_REP && Arrays.equals(Arrays.copyOfRange(rep, 2, 34), encode(challenge));
        out.write(new byte[] {1, (byte) (ok ? REP_OK : REP_FAIL)});
        if (!ok) {
            return;
        }

        byte[] fetch = new byte[34];
        in.readFully(fetch);
        int end = 2;
        while (end < 34 && fetch[end] != 0) {
            end++;
        }
        String did = new String(fetch, 2, end - 2, "ISO-8859-1");
        byte[] reply = new byte[10];
        reply[0] = 1;
        synchronized (this) {
            Reservation r = fetch[1] == FETCH ? reservationFor(did) : null;
            if (r == null) {
                reply[1] = (byte) REP_FAIL;
            } else {
                byte[] seed = randomBytes(8);
                reply[1] = (byte) REP_OK;
                System.arraycopy(seed, 0, reply, 2, 8);
                fetched.put(toHex(encode(seed)), r);
            }
        }
        out.write(reply);
        // The ctrl socket stays open, unused, until the client closes it.
        while (in.read() >= 0) {
        }
    }

    private void data(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        byte[] adopt = new byte[34];
        in.readFully(adopt);
        Reservation r;
        synchronized (this) {
            r = adopt[1] == ADOPT ? fetched.remove(toHex(Arrays.copyOfRange(adopt, 2, 34))) : null;
        }
        if (r == null) {
            return;
        }
        out.write(packet(OK, 0, 0));
        byte[] p = new byte[1024];
        in.readFully(p);
        if (le(p, 0) != AOK) {
            return;
        }
        if (r.authDigest != null) {
            in.readFully(p);
            if (!isSync(p, r)) {
                return;
            }
            out.write(syncReply());
        }
        Session session = new Session(r);
        session.out = out;
        if (!session.open()) {
            return;
        }
        try {
            while (true) {
                in.readFully(p);
                if (!session.handle(p)) {
                    break;
                }
            }
        } finally {
            session.close();
        }
    }

    /** A reservation for the peer id whose device is attached, or null. */
    private Reservation reservationFor(String did) {
        if (!devices.containsKey(did)) {
            return null;
        }
        for (Reservation r : reservations.values()) {
            if (r.did.equals(did)) {
                return r;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ HTTP tunnel

    private class HttpSession extends Session {
        String nonce;
        boolean synced;
        Socket download;
        Socket upload;

        HttpSession(Reservation r) {
            super(r);
        }

        @Override
        void close() {
            super.close();
            synchronized (RelayServer.this) {
                httpSessions.values().remove(this);
            }
            closeQuietly(download);
            closeQuietly(upload);
        }
    }

    private void http(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        String requestLine = readLine(in);
        Map<String, String> headers = new HashMap<String, String>();
        for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in)) {
            int colon = line.indexOf(": ");
            if (colon > 0) {
                headers.put(line.substring(0, colon), line.substring(colon + 2));
            }
        }
        synchronized (this) {
            httpRequests++;
        }
        if (requestLine == null || !requestLine.split(" ")[1].startsWith("/index.php?ss=")) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
            return;
        }
        String act = headers.get("Act");
        String length = headers.get("Content-Length");
        if ("connect".equals(act)) {
            byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
            new DataInputStream(in).readFully(body);
            out.write(connect(headers, form(new String(body, "UTF-8"))).getBytes());
        } else if ("download".equals(act)) {
            HttpSession session = sessionFor(headers);
            if (session == null) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes());
                return;
            }
            synchronized (session) {
                session.download = s;
                session.out = out;
                out.write(("HTTP/1.1 200 OK\r\nNonce: " + session.nonce + "\r\n\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n").getBytes());
            }
            // The socket stays open: it carries the relay-to-client packets from now on.
            while (!closed && !s.isClosed() && in.read() >= 0) {
            }
            session.close();
        } else if ("upload".equals(act)) {
            HttpSession session = sessionFor(headers);
            if (session == null || !String.valueOf(UPLOAD_LENGTH).equals(length)) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes());
                return;
            }
            session.upload = s;
            DataInputStream din = new DataInputStream(in);
            byte[] p = new byte[1024];
            try {
                for (int i = 0; i < UPLOAD_LENGTH / 1024; i++) {
                    din.readFully(p);
                    if (!session.synced) {
                        if (!isSync(p, session.reservation) || !session.open()) {
                            session.close();
                            return;
                        }
                        session.synced = true;
                        session.send(syncReply());
                    } else if (!session.handle(p)) {
                        session.close();
                        return;
                    }
                }
            } catch (IOException e) {
                session.close();
                return;
            }
            out.write(("HTTP/1.1 200 OK\r\nNonce: " + session.nonce + "\r\nContent-Length: 0\r\n\r\n").getBytes());
        } else {
            out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes());
        }
    }

    /** Step one (Nonce 0) gives a nonce; step two, answering it, gives the session id. */
    private synchronized String connect(Map<String, String> headers, Map<String, String> form) {
        String forbidden = "HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n";
        if ("0".equals(headers.get("Nonce"))) {
            Reservation r = reservations.get(form.get("User-Id"));
            if (r == null || !r.did.equals(form.get("Peer-Id")) || !devices.containsKey(r.did)) {
                return forbidden;
            }
            HttpSession session = new HttpSession(r);
            session.nonce = toHex(randomBytes(8));
            nonces.put(session.nonce, session);
            return "HTTP/1.1 200 OK\r\nNonce: " + session.nonce + "\r\nContent-Length: 0\r\n\r\n";
        }
        HttpSession session = nonces.remove(headers.get("Nonce"));
        if (session == null || !authKey(session.nonce).equals(headers.get("Auth-Key"))
                || !session.reservation.bid.equals(form.get("User-Id"))) {
            return forbidden;
        }
        String id = toHex(randomBytes(8));
        session.nonce = toHex(randomBytes(8));
        httpSessions.put(id, session);
        String body = "pl=" + UPLOAD_LENGTH;
        return "HTTP/1.1 200 OK\r\nSession-Id: " + id + "\r\nNonce: " + session.nonce
                + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
    }

    /** The session named by Session-Id whose nonce the Auth-Key answers; it gets a new nonce. */
    private synchronized HttpSession sessionFor(Map<String, String> headers) {
        HttpSession session = httpSessions.get(headers.get("Session-Id"));
        if (session == null || !authKey(session.nonce).equals(headers.get("Auth-Key"))
                || !reservations.containsKey(session.reservation.bid)) {
            return null;
        }
        session.nonce = toHex(randomBytes(8));
        return session;
    }

    private static String authKey(String nonce) {
        try {
            Field field = HttpTunnel.class.getDeclaredField("PRE_KEY");
            field.setAccessible(true);
            return toHex(md5(nonce + field.get(null)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ tunnel packets

    /** One tunnel: 1024-byte packets in, channels to the device, packets out. */
    class Session {
        final Reservation reservation;
        OutputStream out;
        final Map<Integer, Socket> channels = new HashMap<Integer, Socket>();

        Session(Reservation reservation) {
            this.reservation = reservation;
        }

        /** Joins the reservation; false when it was released meanwhile. */
        boolean open() {
            synchronized (RelayServer.this) {
                if (reservations.get(reservation.bid) != reservation) {
                    return false;
                }
                reservation.sessions.add(this);
                return true;
            }
        }

        /** false when the tunnel ends */
        boolean handle(byte[] p) throws IOException {
            int cookie = le(p, 0);
            int cid = le(p, 4);
            int state = le(p, 8);
            if ((cookie & 0xFFFF0000) == OPEN) {
                openChannel(cid, cookie & 0xFFFF);
            } else if (cookie == DATA) {
                Socket channel;
                synchronized (this) {
                    channel = state == 3 ? channels.remove(cid) : channels.get(cid);
                }
                if (state == 3) {
                    closeQuietly(channel);
                } else if (channel != null) {
                    try {
                        channel.getOutputStream().write(p, 16, Math.max(0, Math.min(le(p, 12), 1008)));
                    } catch (IOException e) {
                        closeQuietly(channel);
                    }
                }
            } else if (cookie == PIN) {
                send(packet(PON, 0, 0));
            } else if (cookie == BYE) {
                send(packet(FIN, 0, 0));
                return false;
            } else if (cookie == FIN) {
                return false;
            }
            // KEEPALIVE and anything else: nothing to do.
            return true;
        }

        private void openChannel(final int cid, int port) {
            String deviceHost;
            synchronized (RelayServer.this) {
                deviceHost = devices.get(reservation.did);
            }
            final Socket channel = new Socket();
            try {
                channel.connect(new InetSocketAddress(deviceHost, port), 5000);
            } catch (IOException e) {
                send(packet(DATA, cid, 3));
                return;
            }
            synchronized (this) {
                channels.put(cid, channel);
            }
            Thread pump = new Thread("relay channel " + cid) {
                public void run() {
                    byte[] buf = new byte[1008];
                    try {
                        InputStream in = channel.getInputStream();
                        for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                            byte[] p = packet(DATA, cid, 2);
                            putLe(p, 12, n);
                            System.arraycopy(buf, 0, p, 16, n);
                            send(p);
                        }
                    } catch (IOException e) {
                        // closed from the client's side
                    }
                    boolean mine;
                    synchronized (Session.this) {
                        mine = channels.get(cid) == channel;
                        if (mine) {
                            channels.remove(cid);
                        }
                    }
                    closeQuietly(channel);
                    if (mine) {
                        send(packet(DATA, cid, 3));
                    }
                }
            };
            pump.setDaemon(true);
            pump.start();
        }

        synchronized void send(byte[] p) {
            try {
                out.write(p);
                out.flush();
            } catch (IOException e) {
                // the client is gone; its reader ends the session
            }
        }

        void close() {
            List<Socket> open;
            synchronized (this) {
                open = new ArrayList<Socket>(channels.values());
                channels.clear();
            }
            for (Socket channel : open) {
                closeQuietly(channel);
            }
            synchronized (RelayServer.this) {
                reservation.sessions.remove(this);
            }
            try {
                out.close();
            } catch (Exception e) {
                // already closed
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    private interface Handler {
        void handle(Socket s) throws IOException;
    }

    private int listen(int port, final Handler handler) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        servers.add(server);
        Thread acceptor = new Thread("relay " + port) {
            public void run() {
                while (!closed) {
                    final Socket s;
                    try {
                        s = server.accept();
                    } catch (IOException e) {
                        return;
                    }
                    synchronized (RelayServer.this) {
                        sockets.add(s);
                    }
                    Thread t = new Thread("relay connection") {
                        public void run() {
                            try {
                                handler.handle(s);
                            } catch (Exception e) {
                                // the peer went away or sent garbage
                            }
                            closeQuietly(s);
                        }
                    };
                    t.setDaemon(true);
                    t.start();
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
        acceptors.add(acceptor);
        return server.getLocalPort();
    }

    private boolean isSync(byte[] p, Reservation r) {
        return p[0] == 1 && p[1] == REP_OK
                && (r.authDigest == null || Arrays.equals(Arrays.copyOfRange(p, 2, 18), r.authDigest));
    }

    private static byte[] syncReply() {
        byte[] p = new byte[1024];
        p[0] = 1;
        p[1] = REP_OK;
        return p;
    }

    /** The 32 bytes the client derives from 8 bytes with RelayTunnelConnection's EncodeValue. */
    private static byte[] encode(byte[] values) {
        try {
            Method m = RelayTunnelConnection.class.getDeclaredMethod("EncodeValue", byte.class,
                    byte[].class, int.class);
            m.setAccessible(true);
            byte[] key = new byte[32];
            byte[] part = new byte[4];
            for (int i = 0; i < 8; i++) {
                m.invoke(null, values[i], part, i + 1);
                System.arraycopy(part, 0, key, i * 4, 4);
            }
            return key;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] packet(int cookie, int cid, int state) {
        byte[] p = new byte[1024];
        putLe(p, 0, cookie);
        putLe(p, 4, cid);
        putLe(p, 8, state);
        return p;
    }

    static int le(byte[] p, int off) {
        return (p[off] & 0xff) | (p[off + 1] & 0xff) << 8 | (p[off + 2] & 0xff) << 16 | (p[off + 3] & 0xff) << 24;
    }

    static void putLe(byte[] p, int off, int v) {
        p[off] = (byte) v;
        p[off + 1] = (byte) (v >> 8);
        p[off + 2] = (byte) (v >> 16);
        p[off + 3] = (byte) (v >> 24);
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static byte[] md5(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0; c = in.read()) {
            if (c == '\n') {
                String s = line.toString("UTF-8");
                return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
            }
            line.write(c);
        }
        return line.size() > 0 ? line.toString("UTF-8") : null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // nothing left to do
        }
    }
}
