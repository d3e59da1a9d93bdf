/*
 * Stands in for the tunnel signalling site, the pages under "/8D/tssm/" that TunnelWorker and
 * SignalingApiHelper call for a site that is not a cloud domain.
 */
package standin.tunnel;

import com.drarano.signal.Encryption;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Its pages:
 * <ul>
 * <li>tssmi.php: a device's capabilities and service ports ("no", signed);</li>
 * <li>tssmw.php: a relay reservation for a device ("no", "policy", "caps", signed), answered with
 * the relay's address, the device's peer id, a new bid and a token, or -2 (unknown device or bad
 * signature) or -3 (device not ready);</li>
 * <li>tssmk.php: keeps a reservation ("bid", "did");</li>
 * <li>tssmc.php: releases a reservation (plain "bid", "did"), answered SUCCESS or FAILURE.</li>
 * </ul>
 * The queries and replies of tssmi, tssmw and tssmk are in the project's signal/Encryption encoding.
 * The site holds a device table and the reservations, and hands each reservation to its relay.
 * The signature is the lowercase hex HMAC-MD5 of the query before "&s=", keyed with the device's
 * access key.
 */
public class SignalServer {

    /** One row of the site's device table; the test sets the ports and the ready flag. */
    public static class SiteDevice {
        public final int no;
        public final String did;
        public final String authKey;
        public int caps;
        public int[] info = {80, 443, 80, 443};
        public int[] sharePort = {8181, 4433, 8181, 4433};
        public int[] liveView = {8185, 8186, 8185, 8186};
        public int[] spc = {8182, 8182};
        public int upview = 5150;
        public int upplay = 5160;
        /** false: the device has not signed in to the site, tssmw.php answers -3 */
        public boolean ready = true;

        SiteDevice(int no, String did, String authKey, int caps) {
            this.no = no;
            this.did = did;
            this.authKey = authKey;
            this.caps = caps;
        }
    }

    /** One relay reservation: a bid for a device's peer id. */
    public static class Reservation {
        public final String bid;
        public final String did;
        public final String token;
        public int keeps;

        Reservation(String bid, String did, String token) {
            this.bid = bid;
            this.did = did;
            this.token = token;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final RelayServer relay;
    private final Map<Integer, SiteDevice> devices = new HashMap<Integer, SiteDevice>();
    private final Map<String, Reservation> reservations = new HashMap<String, Reservation>();
    private final SecureRandom random = new SecureRandom();

    /** Listens on host (e.g. 127.0.0.4) at an ephemeral port; reservations go to relay. */
    public SignalServer(String host, RelayServer relay) throws IOException {
        this(host, 0, relay);
    }

    /** Listens on host:port, e.g. 127.0.0.4:80 for a site the app reaches as "http://<site name>". */
    public SignalServer(String host, int port, RelayServer relay) throws IOException {
        this.relay = relay;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/8D/tssm/tssmi.php", new Page() {
            String answer(Map<String, String> q, String signed) {
                return deviceInfo(q, signed);
            }
        });
        server.createContext("/8D/tssm/tssmw.php", new Page() {
            String answer(Map<String, String> q, String signed) {
                return reserve(q, signed);
            }
        });
        server.createContext("/8D/tssm/tssmk.php", new Page() {
            String answer(Map<String, String> q, String signed) {
                return keep(q);
            }
        });
        server.createContext("/8D/tssm/tssmc.php", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String query = ex.getRequestURI().getRawQuery();
                reply(ex, 200, release(parse(query == null ? "" : query)));
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    /** The value for TunnelWorker.setSevAddress, e.g. "http://127.0.0.4:40123". */
    public String getAddress() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort();
    }

    public synchronized SiteDevice addDevice(int no, String did, String authKey, int caps) {
        SiteDevice device = new SiteDevice(no, did, authKey, caps);
        devices.put(no, device);
        return device;
    }

    public synchronized Reservation getReservation(String bid) {
        return reservations.get(bid);
    }

    public synchronized Set<String> getBids() {
        return new HashSet<String>(reservations.keySet());
    }

    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** A page whose query and reply are encoded; 400 for a query that is not "msg=...". */
    private abstract class Page implements HttpHandler {
        abstract String answer(Map<String, String> query, String signed);

        public void handle(HttpExchange ex) throws IOException {
            String raw = ex.getRequestURI().getRawQuery();
            if (raw == null || !raw.startsWith("msg=")) {
                reply(ex, 400, "bad request");
                return;
            }
            Encryption encryption = new Encryption();
            String plain = encryption.decodeMessage(raw);
            int sig = plain.lastIndexOf("&s=");
            String signed = sig < 0 ? plain : plain.substring(0, sig);
            reply(ex, 200, encryption.encodeMessage(answer(parse(plain), signed)));
        }
    }

    private synchronized String deviceInfo(Map<String, String> q, String signed) {
        SiteDevice d = signedDevice(q, signed);
        if (d == null) {
            return "-2";
        }
        return "caps=" + d.caps + "&info=" + join(d.info) + "&shareport=" + join(d.sharePort)
                + "&liveview=" + join(d.liveView) + "&spc=" + join(d.spc)
                + "&upview=" + d.upview + "&upplay=" + d.upplay;
    }

    private synchronized String reserve(Map<String, String> q, String signed) {
        SiteDevice d = signedDevice(q, signed);
        if (d == null || !"2".equals(q.get("policy"))) {
            return "-2";
        }
        if (!d.ready) {
            return "-3";
        }
        Reservation r = new Reservation(hex(6), d.did, hex(8));
        reservations.put(r.bid, r);
        // The relay checks the token only for devices that require it (0x200).
        relay.reserve(r.bid, r.did, (d.caps & 0x200) != 0 ? d.authKey + r.token : null);

        String site = server.getAddress().getAddress().getHostAddress();
        String fields = "\"" + site + "\",\"" + site + "\",\"" + relay.getHost() + "\",\""
                + r.did + "\",\"" + r.bid + "\",\"";
        if (relay.getCtrlPort() > 0) {
            fields += relay.getCtrlPort() + "\",\"" + relay.getDataPort() + "\",\"";
        }
        return "[" + fields + r.token + "\"]";
    }

    private synchronized String keep(Map<String, String> q) {
        Reservation r = reservations.get(q.get("bid"));
        if (r == null || !r.did.equals(q.get("did"))) {
            return "FAILURE";
        }
        r.keeps++;
        return "SUCCESS";
    }

    private synchronized String release(Map<String, String> q) {
        Reservation r = reservations.get(q.get("bid"));
        if (r == null || !r.did.equals(q.get("did"))) {
            return "FAILURE";
        }
        reservations.remove(r.bid);
        relay.release(r.bid);
        return "SUCCESS";
    }

    /** The device named by "no" if "s" is its signature of the signed part, else null. */
    private SiteDevice signedDevice(Map<String, String> q, String signed) {
        SiteDevice d;
        try {
            d = devices.get(Integer.valueOf(q.get("no")));
        } catch (NumberFormatException e) {
            return null;
        }
        if (d == null || !hmacMd5(d.authKey, signed).equals(q.get("s"))) {
            return null;
        }
        return d;
    }

    private static String hmacMd5(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacMD5"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02X", random.nextInt(256)));
        }
        return sb.toString();
    }

    private static String join(int[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ",").append(values[i]);
        }
        return sb.toString();
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
