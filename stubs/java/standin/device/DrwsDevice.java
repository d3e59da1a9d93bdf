/*
 * Stands in for the storage device: its DRWS web API (/dws/api/..., HTTP + JSON, as DrwsProtocol,
 * DrwsParser and DrwsUpload speak it) over a real folder, and its device-information page
 * /common. One volume: the folder given is the volume's node, so a DRWS path "usb1_1/a/b" is the
 * file a/b under that folder. MdnsResponder announces it on a loopback mDNS group.
 *
 * Use:
 *   DrwsDevice dev = new DrwsDevice(folder, "adminPassword")
 *           .bind("127.0.0.1", 0)          // address and DRWS port (0 = ephemeral), the default
 *           .model("NAS-1").mac("00:11:22:33:44:55").version("0204")
 *           .commonPorts(8182, 80)         // also answer /common on these ports of the address
 *           .directServer("127.0.0.1", p)  // what GetDirectServer reports (none: errno 5105)
 *           .uploadRate(1 << 20)           // a slow disk: uploads are taken in at this many bytes/s
 *           .start();
 *   dev.getPort(); ... dev.close();
 */
package standin.device;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DrwsDevice implements Closeable {
    static final String API = "/dws/api/";
    static final Map<String, List<String>> CATEGORIES = new LinkedHashMap<String, List<String>>();
    static {
        CATEGORIES.put("photo", Arrays.asList("jpg", "jpeg", "png", "gif", "bmp"));
        CATEGORIES.put("music", Arrays.asList("mp3", "wav", "m4a", "aac", "flac", "ogg", "wma"));
        CATEGORIES.put("movie", Arrays.asList("mp4", "m4v", "avi", "mkv", "mov", "3gp", "wmv", "mpg", "mpeg"));
        CATEGORIES.put("document", Arrays.asList("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt"));
    }

    final File root;
    final String adminId = "admin";
    final String adminPassword;
    String address = "127.0.0.1";
    int port = 0;
    String model = "NAS-1";
    String mac = "00:11:22:33:44:55";
    String version = "0204";
    String volid = "usb1_1";
    String volname = "USB1";
    int[] commonPorts = new int[0];
    String directIp;
    int directPort;
    long uploadRate;

    final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    final List<HttpServer> servers = new ArrayList<HttpServer>();
    ExecutorService executor;
    final SecureRandom random = new SecureRandom();

    static class Session {
        String challenge;
        String id;
        String key;
    }

    /** Thrown by a command; becomes {"status":"fail","errno":..} (or an HTTP error for transfers). */
    static class Fail extends Exception {
        final int errno;

        Fail(int errno) {
            super(String.valueOf(errno));
            this.errno = errno;
        }
    }

    public DrwsDevice(File root, String adminPassword) {
        this.root = root;
        this.adminPassword = adminPassword;
    }

    public DrwsDevice bind(String address, int port) {
        this.address = address;
        this.port = port;
        return this;
    }

    public DrwsDevice model(String model) {
        this.model = model;
        return this;
    }

    public DrwsDevice mac(String mac) {
        this.mac = mac;
        return this;
    }

    /** The DRWS version string sent at login, e.g. "0204"; its number selects the token rules. */
    public DrwsDevice version(String version) {
        this.version = version;
        return this;
    }

    public DrwsDevice volume(String volid, String volname) {
        this.volid = volid;
        this.volname = volname;
        return this;
    }

    public DrwsDevice commonPorts(int... ports) {
        this.commonPorts = ports;
        return this;
    }

    public DrwsDevice directServer(String ip, int port) {
        this.directIp = ip;
        this.directPort = port;
        return this;
    }

    public DrwsDevice uploadRate(long bytesPerSecond) {
        this.uploadRate = bytesPerSecond;
        return this;
    }

    public DrwsDevice start() throws IOException {
        executor = Executors.newCachedThreadPool();
        HttpServer drws = HttpServer.create(new InetSocketAddress(address, port), 50);
        drws.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        servers.add(drws);
        for (int p : commonPorts) {
            HttpServer common = HttpServer.create(new InetSocketAddress(address, p), 10);
            common.createContext("/common", new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws IOException {
                    common(ex);
                }
            });
            servers.add(common);
        }
        for (HttpServer s : servers) {
            s.setExecutor(executor);
            s.start();
        }
        return this;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return servers.get(0).getAddress().getPort();
    }

    public File getRoot() {
        return root;
    }

    @Override
    public void close() {
        for (HttpServer s : servers)
            s.stop(0);
        servers.clear();
        if (executor != null)
            executor.shutdownNow();
    }

    int ver() {
        return Integer.parseInt(version);
    }

    // ---- dispatch ----

    void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.equals("/common")) {
                common(ex);
            } else if (path.startsWith(API)) {
                String cmd = path.substring(API.length());
                if (cmd.equals("GetFile")) {
                    getFile(ex, params(ex.getRequestURI().getRawQuery()));
                } else if (cmd.equals("UploadFile")) {
                    uploadFile(ex);
                } else {
                    json(ex, command(ex, cmd));
                }
            } else if (ver() < 200 && path.length() > 1) {
                oldGetFile(ex, path.substring(1));
            } else {
                reply(ex, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    void common(HttpExchange ex) throws IOException {
        String body = "model=" + model + "\nmacaddr=" + mac + "\nversion=" + version + "\n";
        reply(ex, 200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
        ex.close();
    }

    String command(HttpExchange ex, String cmd) throws IOException {
        String raw = ex.getRequestURI().getRawQuery();
        Map<String, String> q = params(raw);
        try {
            if (cmd.equals("Login"))
                return login(ex, q);
            String id = authorize(ex, cmd, raw, q, cookieUid(ex));
            if (cmd.equals("ListRoot"))
                return listRoot();
            if (cmd.equals("ListFile"))
                return listFile(q);
            if (cmd.equals("ListCategory"))
                return listCategory(q);
            if (cmd.equals("ListDir"))
                return listDir(q);
            if (cmd.equals("AddDir"))
                return addDir(q);
            if (cmd.equals("DelFile"))
                return delFile(q);
            if (cmd.equals("RenameFile"))
                return renameFile(q);
            if (cmd.equals("MoveFiles"))
                return moveOrCopy(q, true);
            if (cmd.equals("CopyFiles"))
                return moveOrCopy(q, false);
            if (cmd.equals("GetDirectServer"))
                return getDirectServer(q);
            throw new Fail(9102);
        } catch (Fail f) {
            return "{\"status\":\"fail\",\"errno\":\"" + f.errno + "\"}";
        }
    }

    // ---- login and token ----

    String login(HttpExchange ex, Map<String, String> q) throws Fail, IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            Session s = new Session();
            s.challenge = randomText(32);
            String uid = randomText(16);
            sessions.put(uid, s);
            return "{\"status\":\"ok\",\"uid\":\"" + uid + "\",\"challenge\":\"" + s.challenge
                    + "\",\"version\":\"" + version + "\"}";
        }
        Map<String, String> body = params(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        if (q.isEmpty())
            q = body;
        Session s = sessions.get(String.valueOf(cookieUid(ex)));
        if (s == null)
            throw new Fail(5001);
        String id = q.get("id");
        String password = q.get("password");
        if (!adminId.equals(id) || password == null
                || !password.equals(hmacMd5(adminPassword, id + s.challenge)))
            throw new Fail(5003);
        s.id = id;
        s.key = randomText(32);
        return "{\"status\":\"ok\",\"errno\":\"0\",\"id\":\"" + id + "\",\"key\":\"" + s.key + "\"}";
    }

    /**
     * Checks the session of the uid and the tok of the request; returns the user id. Before
     * version 201 the token signs "/dws/api/Cmd?id=<id>"; from 201 on it signs the path and every
     * pair sent before it, and must come last.
     */
    String authorize(HttpExchange ex, String cmd, String raw, Map<String, String> q, String uid) throws Fail {
        Session s = (uid == null) ? null : sessions.get(uid);
        if (s == null || s.key == null)
            throw new Fail(5103);
        String tok = q.get("tok");
        if (tok == null)
            throw new Fail(5104);
        String signed;
        if (ver() < 201) {
            signed = API + cmd + "?id=" + q.get("id");
        } else {
            int at = raw.lastIndexOf("&tok=");
            if (at < 0 || !raw.substring(at + 5).equals(tok))
                throw new Fail(5104);
            signed = API + cmd + "?" + raw.substring(0, at);
        }
        checkToken(s, signed, tok);
        return s.id;
    }

    void checkToken(Session s, String signed, String tok) throws Fail {
        if (tok.length() != 64 || !tok.substring(32).equals(hmacMd5(s.key, signed + tok.substring(0, 32))))
            throw new Fail(5104);
    }

    static String hmacMd5(String key, String data) {
        try {
            byte[] k = (key == null || key.isEmpty()) ? new byte[32] : key.getBytes(StandardCharsets.ISO_8859_1);
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(k, "HmacMD5"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.ISO_8859_1)))
                sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String randomText(int n) {
        String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++)
            sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    static String cookieUid(HttpExchange ex) {
        for (String c : ex.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
            for (String part : c.split(";")) {
                part = part.trim();
                if (part.startsWith("uid="))
                    return part.substring(4);
            }
        }
        return null;
    }

    // ---- folders ----

    /** The file of a DRWS path: its first part is the volume's node (or name), the rest is under root. */
    File resolve(String vol, String path) throws Fail {
        if (path == null || (vol != null && !vol.equals(volid)))
            throw new Fail(9102);
        String p = path.replace('\\', '/');
        while (p.startsWith("/"))
            p = p.substring(1);
        int slash = p.indexOf('/');
        String node = (slash < 0) ? p : p.substring(0, slash);
        if (!node.equals(volid) && !node.equals(volname))
            throw new Fail(9004);
        File f = root;
        if (slash >= 0) {
            for (String part : p.substring(slash + 1).split("/")) {
                if (part.isEmpty() || part.equals("."))
                    continue;
                if (part.equals(".."))
                    throw new Fail(9102);
                f = new File(f, part);
            }
        }
        return f;
    }

    String drwsPath(File dir) {
        String rel = root.toPath().relativize(dir.toPath()).toString().replace(File.separatorChar, '/');
        return rel.isEmpty() ? volid : volid + "/" + rel;
    }

    String listRoot() {
        String status = root.isDirectory() ? "ok" : "fail";
        return "{\"status\":\"ok\",\"errno\":\"0\",\"rootnode\":[{\"volname\":\"" + esc(volname) + "\",\"status\":\""
                + status + "\",\"mode\":1,\"volid\":\"" + esc(volid) + "\",\"nodename\":[\"" + esc(volid) + "\"]}]}";
    }

    String listFile(Map<String, String> q) throws Fail {
        File dir = resolve(q.get("volid"), q.get("path"));
        File[] files = dir.listFiles();
        if (files == null)
            throw new Fail(9004);
        List<File> list = new ArrayList<File>();
        String filter = q.get("filter");
        for (File f : files) {
            if (f.isDirectory() || filter == null || inCategory(f, filter))
                list.add(f);
        }
        sort(list, q.get("sortby"), q.get("sortorder"));
        return fileList(list, q);
    }

    String listCategory(Map<String, String> q) throws Fail {
        String filter = q.get("filter");
        if (filter == null || !CATEGORIES.containsKey(filter))
            throw new Fail(9102);
        List<File> list = new ArrayList<File>();
        collect(root, filter, list);
        sort(list, "name", null);
        return fileList(list, q);
    }

    String listDir(Map<String, String> q) throws Fail {
        File dir = resolve(q.get("volid"), q.get("path"));
        File[] files = dir.listFiles();
        if (files == null)
            throw new Fail(9004);
        List<File> list = new ArrayList<File>();
        for (File f : files) {
            if (f.isDirectory())
                list.add(f);
        }
        sort(list, q.get("sortby"), q.get("sortorder"));
        StringBuilder sb = new StringBuilder("{\"status\":\"ok\",\"errno\":\"0\",\"count\":" + list.size() + ",\"files\":[");
        for (File f : page(list, q)) {
            if (sb.charAt(sb.length() - 1) != '[')
                sb.append(',');
            sb.append("{\"name\":\"").append(esc(f.getName())).append("\",\"mtime\":\"").append(f.lastModified() / 1000)
                    .append("\",\"desp\":\"\",\"mode\":1,\"thumb\":0,\"sda\":\"").append(esc(volid)).append("\"}");
        }
        return sb.append("]}").toString();
    }

    void collect(File dir, String filter, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory())
                collect(f, filter, out);
            else if (inCategory(f, filter))
                out.add(f);
        }
    }

    static boolean inCategory(File f, String filter) {
        List<String> exts = CATEGORIES.get(filter);
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        return exts != null && dot >= 0 && exts.contains(n.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /** Folders first; then by sortby (name, size or mtime), descending when sortorder is "desc". */
    static void sort(List<File> list, String sortby, String sortorder) {
        Comparator<File> byKey;
        if ("size".equals(sortby))
            byKey = Comparator.comparingLong(File::length);
        else if ("mtime".equals(sortby) || "date".equals(sortby))
            byKey = Comparator.comparingLong(File::lastModified);
        else
            byKey = Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER);
        if ("desc".equalsIgnoreCase(sortorder))
            byKey = byKey.reversed();
        Comparator<File> foldersFirst = Comparator.comparing(f -> !f.isDirectory());
        Collections.sort(list, foldersFirst.thenComparing(byKey));
    }

    /** pageoffset is a 1-based page number of maxcount entries; without them, all entries. */
    static List<File> page(List<File> list, Map<String, String> q) throws Fail {
        if (q.get("pageoffset") == null || q.get("maxcount") == null)
            return list;
        try {
            int page = Integer.parseInt(q.get("pageoffset"));
            int max = Integer.parseInt(q.get("maxcount"));
            int from = Math.max(0, (page - 1) * max);
            if (max <= 0 || from >= list.size())
                return Collections.emptyList();
            return list.subList(from, Math.min(list.size(), from + max));
        } catch (NumberFormatException e) {
            throw new Fail(9102);
        }
    }

    String fileList(List<File> list, Map<String, String> q) throws Fail {
        StringBuilder sb = new StringBuilder("{\"status\":\"ok\",\"errno\":\"0\",\"count\":" + list.size() + ",\"files\":[");
        for (File f : page(list, q)) {
            if (sb.charAt(sb.length() - 1) != '[')
                sb.append(',');
            boolean dir = f.isDirectory();
            sb.append("{\"name\":\"").append(esc(f.getName())).append("\",\"volid\":\"").append(esc(volid))
                    .append("\",\"type\":\"").append(dir ? "1" : "0").append("\",\"mtime\":\"").append(f.lastModified() / 1000)
                    .append("\",\"desp\":\"\",\"size\":\"").append(dir ? 0 : f.length()).append("\",\"mode\":")
                    .append(dir ? 1 : 2).append(",\"path\":\"").append(esc(drwsPath(f.getParentFile())))
                    .append("\",\"thumb\":0}");
        }
        return sb.append("]}").toString();
    }

    static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static final String OK = "{\"status\":\"ok\",\"errno\":\"0\"}";

    String addDir(Map<String, String> q) throws Fail {
        File parent = resolve(q.get("volid"), q.get("path"));
        File dir = child(parent, q.get("dirname"));
        if (!parent.isDirectory())
            throw new Fail(9004);
        if (dir.exists() || !dir.mkdir())
            throw new Fail(9102);
        return OK;
    }

    String delFile(Map<String, String> q) throws Fail {
        File dir = resolve(q.get("volid"), q.get("path"));
        for (String name : names(q.get("filenames"))) {
            File f = child(dir, name);
            if (!f.exists())
                throw new Fail(9004);
            if (!delete(f))
                throw new Fail(9102);
        }
        return OK;
    }

    String renameFile(Map<String, String> q) throws Fail {
        File dir = resolve(q.get("volid"), q.get("path"));
        File from = child(dir, q.get("filename"));
        File to = child(dir, q.get("dstfilename"));
        if (!from.exists())
            throw new Fail(9004);
        if (to.exists() || !from.renameTo(to))
            throw new Fail(9102);
        return OK;
    }

    String moveOrCopy(Map<String, String> q, boolean move) throws Fail {
        File dir = resolve(q.get("volid"), q.get("path"));
        File dst = resolve(q.get("dstvolid"), q.get("dstpath"));
        if (!dst.isDirectory())
            throw new Fail(9004);
        for (String name : names(q.get("filenames"))) {
            File from = child(dir, name);
            File to = child(dst, name);
            if (!from.exists())
                throw new Fail(9004);
            if (to.exists() || dst.toPath().startsWith(from.toPath()))
                throw new Fail(9102);
            try {
                if (move)
                    Files.move(from.toPath(), to.toPath());
                else
                    copy(from, to);
            } catch (IOException e) {
                throw new Fail(9102);
            }
        }
        return OK;
    }

    String getDirectServer(Map<String, String> q) throws Fail {
        if (q.get("clientip") == null)
            throw new Fail(9102);
        if (directIp == null)
            throw new Fail(5105);
        String dsPort = q.get("ds_port");
        // a requested port other than the one the direct server has cannot be opened: port 0
        String port = (dsPort == null || dsPort.equals(String.valueOf(directPort))) ? String.valueOf(directPort) : "0";
        return "{\"status\":\"ok\",\"errno\":\"0\",\"serverip\":\"" + directIp + "\",\"port\":\"" + port + "\"}";
    }

    static File child(File dir, String name) throws Fail {
        if (name == null || name.isEmpty() || name.contains("/") || name.equals("..") || name.equals("."))
            throw new Fail(9102);
        return new File(dir, name);
    }

    /** The decoded "filenames" value: a JSON array of names written without escaping. */
    static List<String> names(String filenames) throws Fail {
        String s = (filenames == null) ? "" : filenames.trim();
        if (!s.startsWith("[\"") || !s.endsWith("\"]"))
            throw new Fail(9102);
        return Arrays.asList(s.substring(2, s.length() - 2).split("\",\""));
    }

    static boolean delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children)
                delete(c);
        }
        return f.delete();
    }

    static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.mkdir())
                throw new IOException("mkdir " + to);
            for (File c : from.listFiles())
                copy(c, new File(to, c.getName()));
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    // ---- transfers ----

    /** GetFile: the uid is in the query (no cookie), the token is checked by the version rules. */
    void getFile(HttpExchange ex, Map<String, String> q) throws IOException {
        File f;
        try {
            String raw = ex.getRequestURI().getRawQuery();
            authorize(ex, "GetFile", raw, q, q.get("uid"));
            f = child(resolve(q.get("volid"), q.get("path")), q.get("filename"));
        } catch (Fail e) {
            reply(ex, e.errno == 9004 ? 404 : 403, "text/plain", String.valueOf(e.errno).getBytes(StandardCharsets.UTF_8));
            return;
        }
        sendFile(ex, f);
    }

    /** Before version 200 a file is fetched by its path: GET /<path>?uid=..&volid=.. */
    void oldGetFile(HttpExchange ex, String rawPath) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        String uid = q.get("uid");
        File f;
        try {
            if (uid == null || !sessions.containsKey(uid) || sessions.get(uid).key == null)
                throw new Fail(5103);
            f = resolve(q.get("volid"), URLDecoder.decode(rawPath, "UTF-8"));
        } catch (Fail e) {
            reply(ex, 403, "text/plain", String.valueOf(e.errno).getBytes(StandardCharsets.UTF_8));
            return;
        }
        sendFile(ex, f);
    }

    /** Sends the file, or the part a "Range: bytes=a-b" header asks for (206). */
    void sendFile(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) {
            reply(ex, 404, "text/plain", "9004".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long len = f.length(), from = 0, to = len - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] r = range.substring(6).trim().split("-", -1);
            try {
                if (r[0].isEmpty()) {
                    from = Math.max(0, len - Long.parseLong(r[1]));
                } else {
                    from = Long.parseLong(r[0]);
                    if (!r[1].isEmpty())
                        to = Math.min(to, Long.parseLong(r[1]));
                }
            } catch (NumberFormatException e) {
                from = len;
            }
            if (from >= len || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                reply(ex, 416, "text/plain", new byte[0]);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        Headers h = ex.getResponseHeaders();
        h.set("Accept-Ranges", "bytes");
        h.set("Content-Type", "application/octet-stream");
        long count = to - from + 1;
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : (count == 0 ? -1 : count));
        if (head || count == 0)
            return;
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[65536];
            while (count > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0)
                    break;
                out.write(buf, 0, n);
                count -= n;
            }
        }
    }

    /**
     * UploadFile: a multipart form (id, tok or token, volid, path, [timestamp], filename, file).
     * Success is HTTP 200; a refused upload gets 403 (login), 404 (folder) or 400 (form).
     */
    void uploadFile(HttpExchange ex) throws IOException {
        byte[] body;
        try {
            body = readAll(ex.getRequestBody(), uploadRate);
        } catch (IOException e) {
            return; // the sender stopped (cancel): nothing is written
        }
        String len = ex.getRequestHeaders().getFirst("Content-Length");
        int code;
        try {
            if (len != null && Long.parseLong(len) != body.length)
                throw new Fail(9102);
            Map<String, byte[]> form = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
            String uid = cookieUid(ex);
            String query = ex.getRequestURI().getRawQuery();
            if (uid == null && query != null && ver() < 201)
                uid = query;
            Session s = (uid == null) ? null : sessions.get(uid);
            if (s == null || s.key == null)
                throw new Fail(5103);
            String id = text(form.get("id"));
            if (ver() < 200) {
                if (!adminPassword.equals(text(form.get("token"))))
                    throw new Fail(5104);
            } else {
                String tok = text(form.get("tok"));
                checkToken(s, ver() < 201 ? API + "UploadFile?id=" + id : API + "UploadFile", tok == null ? "" : tok);
            }
            File dir = resolve(text(form.get("volid")), text(form.get("path")));
            if (!dir.isDirectory())
                throw new Fail(9004);
            byte[] data = form.get("file");
            File target = child(dir, text(form.get("filename")));
            if (data == null)
                throw new Fail(9102);
            File part = new File(dir, "." + target.getName() + ".part");
            try (FileOutputStream out = new FileOutputStream(part)) {
                out.write(data);
            }
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            code = 200;
        } catch (Fail f) {
            code = (f.errno == 5103 || f.errno == 5104) ? 403 : (f.errno == 9004 ? 404 : 400);
        }
        reply(ex, code, "application/json", (code == 200 ? OK : "{\"status\":\"fail\"}").getBytes(StandardCharsets.UTF_8));
    }

    static String text(byte[] b) {
        return (b == null) ? null : new String(b, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, byte[]> multipart(String contentType, byte[] body) throws Fail {
        int b = (contentType == null) ? -1 : contentType.indexOf("boundary=");
        if (b < 0)
            throw new Fail(9102);
        byte[] delim = ("--" + contentType.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n" + new String(delim, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || next < 0 || headEnd > next)
                throw new Fail(9102);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int n = head.indexOf("name=\"");
            if (n >= 0)
                parts.put(head.substring(n + 6, head.indexOf('"', n + 6)), Arrays.copyOfRange(body, headEnd + 4, next));
            pos = next + 2;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---- HTTP helpers ----

    /** The query pairs in order, each value decoded once (the client pre-encodes them). */
    static Map<String, String> params(String raw) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty())
            return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = (eq < 0) ? pair : pair.substring(0, eq);
            String v = (eq < 0) ? "" : pair.substring(eq + 1);
            try {
                m.put(k, URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                m.put(k, v);
            }
        }
        return m;
    }

    static byte[] readAll(InputStream in) throws IOException {
        return readAll(in, 0);
    }

    /** All the bytes, taken in at no more than rate bytes a second (0: no limit). */
    static byte[] readAll(InputStream in, long rate) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        long start = System.nanoTime();
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            long wait = (rate <= 0) ? 0 : (start + out.size() * 1000000000L / rate - System.nanoTime()) / 1000000;
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    throw new java.io.InterruptedIOException();
                }
            }
        }
        return out.toByteArray();
    }

    static void json(HttpExchange ex, String body) throws IOException {
        reply(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
