/*
 * Stands in for the network camera that the cgi/camera controllers (and the app's camera tile and
 * WebCamPage) talk to.
 */
package standin.camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Settings pages (/config/*.cgi and the rest) keep every value they are sent
 * and answer all their values as key=value lines; pan/tilt moves a real position within the
 * camera's span and keeps presets; snapshots and the MJPEG stream are JPEGs drawn from that
 * position; the SD card is a real folder; the recorder and e-mail pages answer in XML; an HNAP
 * SetTime POST to /HNAP1/ sets the clock that /config/datetime.cgi shows (date, time). It asks for
 * Basic or Digest credentials when requireAuth was called, and for none otherwise.
 */
public class IpCamera extends HttpStandIn {

    private static final String[] SYSTEM_MUSIC = {"lullaby.mp3", "rain.mp3"};
    private static final long CARD_KB = 4L * 1024 * 1024;

    private final Map<String, Map<String, String>> pages = new HashMap<String, Map<String, String>>();
    private final Map<String, int[]> presets = new LinkedHashMap<String, int[]>();
    private final List<String[]> networks = new ArrayList<String[]>();
    private final File sdCard;
    private final String nonce;
    private String scheme;
    private String account;
    private String password;
    private int pan, tilt;
    private volatile boolean moved;
    private int frames;

    /** Listens on address:port (port 0 picks a free one) with factory settings and an empty card. */
    public IpCamera(InetAddress address, int port) throws IOException {
        super(address, port);
        sdCard = Files.createTempDirectory("sdcard").toFile();
        byte[] n = new byte[16];
        new SecureRandom().nextBytes(n);
        nonce = hex(n);
        page("/config/camera_info.cgi", "name", "Camera", "location", "");
        page("/config/mic.cgi", "enable", "yes", "volume", "50");
        page("/config/speaker.cgi", "enable", "no", "volume", "50");
        page("/config/led.cgi", "led", "on");
        page("/config/privacy.cgi", "enable", "no");
        page("/config/motion.cgi", "enable", "no", "sensitivity", "50", "mbmask", "0000000000000000000000000",
                "pir", "no", "pir_sensitivity", "50");
        page("/config/audio_detection.cgi", "enable", "no", "sensitivity", "50");
        page("/config/thermal_detection.cgi", "enable", "no", "high_detect", "off", "low_detect", "off",
                "high_threshold", "30", "low_threshold", "10", "unit", "c");
        page("/config/icr.cgi", "mode", "auto");
        page("/config/light_ctrl.cgi", "action", "off", "mode", "none");
        page("/config/displaymode.cgi", "mode", "1O");
        page("/config/displaymode_info.cgi", "mode", "1O,1R,2P,1O3R,4R");
        page("/config/datetime.cgi", "method", "0", "timeserver", "", "timezone", "0");
        page("/config/wireless.cgi", "enable", "on", "essid", "", "auth", "open", "encryption", "none");
        page("/config/wireless_ap.cgi", "enable", "on");
        page("/wireless.cgi", "WirelessDisable", "0", "WirelessMode", "0", "SSID", "", "APSSID", "",
                "APExtendName", "0");
        page("/config/ptz_info.cgi", "pmin", "-170", "pmax", "170", "tmin", "-45", "tmax", "90");
        page("/config/ptz_home.cgi", "p", "0", "t", "0");
        page("/config/stream_info.cgi", "videos", "MJPEG", "resolutions", "320x240",
                "vprofileurl1", "/video/video.cgi?profileid=2");
        page("/music/audio_player_mode.cgi", "file", "", "loop", "no", "shuffle", "no", "timer", "0");
        page("/cgi/admin/recorder.cgi", "recordEnable", "0", "continuous", "0", "byMotion", "0", "bySound", "0",
                "schedule", "0", "itemSize", "0", "recycle", "1", "keepSpace", "10");
        page("/cgi/admin/adv_snapshot_cont.cgi", "smtpServer1", "", "smtpPort1", "25", "smtpUser1", "",
                "smtpPass1", "", "smtpEncrypt", "none", "sender1", "", "receiver1", "", "smtpInterval", "1",
                "enable", "0");
    }

    /**
     * From now on every request but the music upload needs these credentials, in the given scheme
     * (Basic or Digest).
     */
    public synchronized void requireAuth(String scheme, String account, String password) {
        this.scheme = scheme;
        this.account = account;
        this.password = password;
    }

    /** A network the camera's radio hears; the site survey lists it. */
    public synchronized void addNetwork(String ssid, int signal, String encryption, String auth) {
        networks.add(new String[] {ssid, String.valueOf(signal), encryption, auth});
    }

    /** The card's folder: video/<date>/<hour>/<clip> as the camera records, music/ for uploads. */
    public File sdCard() {
        return sdCard;
    }

    /** A settings page's value as the camera holds it. */
    public synchronized String setting(String path, String key) {
        return page(path).get(key);
    }

    /** A setting changed at the camera itself, as from its own web pages. */
    public synchronized void set(String path, String key, String value) {
        page(path).put(key, value);
    }

    /** Where the camera points now: {pan, tilt}. */
    public synchronized int[] position() {
        return new int[] {pan, tilt};
    }

    /** Where the named preset points, or null when the camera holds none of that name. */
    public synchronized int[] preset(String name) {
        return presets.get(name);
    }

    @Override
    public void close() {
        super.close();
        delete(sdCard);
    }

    @Override
    protected Response handle(Request r, OutputStream out) throws IOException {
        // the music upload page takes the file as its caller posts it, with no login header
        if (!authorized(r) && !r.path.equals("/music/sdcard_upload.cgi")) {
            Response no = new Response(401, "text/html", "401 Unauthorized");
            no.headers.put("WWW-Authenticate", "Digest".equals(scheme)
                    ? "Digest realm=\"ipcam\", nonce=\"" + nonce + "\", qop=\"auth\"" : "Basic realm=\"ipcam\"");
            return no;
        }
        String path = r.path;
        Map<String, String> q = new LinkedHashMap<String, String>(r.query);
        q.remove("ConfigReboot");
        if (path.equals("/video/video.cgi")) {
            mjpeg(out);
            return null;
        }
        if (path.equals("/config/notify_stream.cgi")) {
            notifyStream(out);
            return null;
        }
        synchronized (this) {
            if (path.equals("/common") || path.equals("/common/info.cgi")) {
                Map<String, String> info = page("/config/camera_info.cgi");
                // Every instance reports the same fixed model, versions and MAC address, where a
                // real device reports its own. Only name and location follow the settings.
                return text("model=DCS-300", "version=1.00", "hw_version=A1", "macaddr=02:00:00:00:00:01",
                        "name=" + info.get("name"), "location=" + info.get("location"));
            }
            if (path.equals("/image/jpeg.cgi") || path.equals("/image2/jpeg.cgi"))
                return new Response(200, "image/jpeg", frame());
            if (path.startsWith("/config/ptz") || path.equals("/cgi/ptdc.cgi"))
                return ptz(path, q);
            if (path.equals("/config/wlansurvey.cgi")) {
                List<String> lines = new ArrayList<String>();
                for (String[] n : networks)
                    lines.addAll(Arrays.asList("ssid=" + n[0], "signal=" + n[1], "mode=Infrastructure",
                            "encryption=" + n[2], "auth=" + n[3]));
                return text(lines.toArray(new String[0]));
            }
            if (path.startsWith("/config/sdcard") || path.startsWith("/music/sdcard"))
                return sdCard(path, r, q);
            if (path.equals("/music/sys_music_list.cgi"))
                return text("items=" + String.join(":", SYSTEM_MUSIC));
            if (path.equals("/music/sys_music_play.cgi"))
                return play(q, Arrays.asList(SYSTEM_MUSIC));
            if (path.equals("/music/music_stop.cgi")) {
                page("/music/audio_player_mode.cgi").put("file", "");
                return lines(page("/music/audio_player_mode.cgi"));
            }
            if (path.equals("/HNAP1/") && "POST".equals(r.method))
                return hnap(r);
            if (path.equals("/cgi/admin/recorder.cgi"))
                return recorder(q);
            if (path.equals("/cgi/admin/adv_snapshot_cont.cgi")) {
                page(path).putAll(q);
                return q.isEmpty() ? email() : new Response(200, "text/xml", "<config>\n<code>ok</code>\n</config>\n");
            }
            // audio streams are not served: their ACAS frame header is not known here
            if (!path.endsWith(".cgi") || path.startsWith("/audio") || path.startsWith("/av2/") || path.equals("/dgaudio.cgi"))
                return new Response(404, "text/html", "404 Not Found");
            page(path).putAll(q);
            return lines(page(path));
        }
    }

    private Response ptz(String path, Map<String, String> q) {
        Map<String, String> span = page("/config/ptz_info.cgi");
        Map<String, String> home = page("/config/ptz_home.cgi");
        if (path.equals("/config/ptz_info.cgi"))
            return lines(span);
        if (path.equals("/config/ptz_move.cgi"))
            moveTo(Integer.parseInt(q.get("p")), Integer.parseInt(q.get("t")));
        else if (path.equals("/cgi/ptdc.cgi") && "set_relative_pos".equals(q.get("command")))
            moveTo(pan + Integer.parseInt(q.get("posX")), tilt + Integer.parseInt(q.get("posY")));
        else if (path.equals("/config/ptz_home.cgi") && "get".equals(q.get("act")))
            return lines(home);
        else if (path.equals("/config/ptz_home.cgi") && "go".equals(q.get("act")))
            moveTo(Integer.parseInt(home.get("p")), Integer.parseInt(home.get("t")));
        else if (path.equals("/config/ptz_preset.cgi")) {
            String name = q.get("name");
            if (name == null || name.isEmpty() || ("del".equals(q.get("act")) && presets.remove(name) == null))
                return text("result=fail");
            if ("add".equals(q.get("act")) || "modify".equals(q.get("act")))
                presets.put(name, new int[] {pan, tilt});
            return text("result=ok");
        } else if (path.equals("/config/ptz_preset_list.cgi")) {
            List<String> lines = new ArrayList<String>();
            lines.add("presets=" + presets.size());
            for (Map.Entry<String, int[]> e : presets.entrySet())
                lines.add(e.getKey() + "=" + e.getValue()[0] + "," + e.getValue()[1]);
            return text(lines.toArray(new String[0]));
        } else if (!path.equals("/config/ptz_pos.cgi"))
            return new Response(404, "text/html", "404 Not Found");
        return text("p=" + pan, "t=" + tilt);
    }

    private void moveTo(int p, int t) {
        Map<String, String> span = page("/config/ptz_info.cgi");
        // The position jumps to the clamped target at once, so the next position read already sees
        // it; a real pan/tilt motor takes time to get there.
        pan = Math.max(Integer.parseInt(span.get("pmin")), Math.min(Integer.parseInt(span.get("pmax")), p));
        tilt = Math.max(Integer.parseInt(span.get("tmin")), Math.min(Integer.parseInt(span.get("tmax")), t));
        moved = true;
    }

    private Response sdCard(String path, Request r, Map<String, String> q) throws IOException {
        if (path.equals("/config/sdcard.cgi")) {
            long used = (size(sdCard) + 1023) / 1024;
            // The card is always reported ready, with a fixed total of 4 GiB given in KB, whatever
            // space the folder really has.
            return text("sd_status=ready", "total=" + CARD_KB, "used=" + used, "free=" + (CARD_KB - used));
        }
        if (path.equals("/config/sdcard_format.cgi")) {
            for (File f : list(sdCard))
                delete(f);
            return text("format=ok");
        }
        String type = path.startsWith("/music") ? "music" : q.get("type") != null ? q.get("type") : "video";
        File dir = inCard(type + "/" + (q.get("path") != null ? q.get("path") : ""));
        if (path.equals("/music/sdcard_upload.cgi")) {
            byte[] b = r.body;
            int start = indexOf(b, "\r\n\r\n".getBytes(), 0) + 4;
            int end = lastIndexOf(b, "\r\n--".getBytes());
            File to = inCard("music/" + q.get("path") + "/" + q.get("filename"));
            if (start < 4 || end < start || to == null)
                return text("result=fail");
            to.getParentFile().mkdirs();
            FileOutputStream os = new FileOutputStream(to);
            os.write(b, start, end - start);
            os.close();
            return text("result=ok");
        }
        if (path.equals("/music/sdcard_play.cgi"))
            return play(q, Arrays.asList(list(inCard("music")).stream().map(File::getName).toArray(String[]::new)));
        String name = q.get("file") != null ? q.get("file") : q.get("name");
        if (path.equals("/config/sdcard_download.cgi")) {
            File f = dir == null || name == null ? null : inCard(type + "/" + q.get("path") + "/" + name);
            return f != null && f.isFile() ? new Response(200, "application/octet-stream", Files.readAllBytes(f.toPath()))
                    : new Response(404, "text/html", "404 Not Found");
        }
        if (path.equals("/config/sdcard_delete.cgi")) {
            File f = dir == null || name == null ? null : new File(dir, name);
            return text("result=" + (f != null && f.exists() && delete(f) ? "ok" : "fail"));
        }
        if (path.equals("/config/sdcard_list.cgi") || path.equals("/music/sdcard_music_list.cgi")) {
            List<File> all = dir == null ? new ArrayList<File>() : list(dir);
            int size = Math.max(1, number(q.get("pagesize"), 20));
            int pageNo = Math.max(1, number(q.get("page"), 1));
            List<String> items = new ArrayList<String>();
            for (int i = (pageNo - 1) * size; i < Math.min(all.size(), pageNo * size); i++)
                items.add(all.get(i).getName());
            return text("type=" + type, "path=" + (q.get("path") != null ? q.get("path") : "/"), "page=" + pageNo,
                    "pagesize=" + size, "total_page=" + (all.size() + size - 1) / size, "total_file=" + all.size(),
                    "items=" + String.join(":", items));
        }
        return new Response(404, "text/html", "404 Not Found");
    }

    private Response play(Map<String, String> q, List<String> songs) {
        if (!songs.contains(q.get("file")))
            return text("result=fail");
        Map<String, String> player = page("/music/audio_player_mode.cgi");
        player.putAll(q);
        return lines(player);
    }

    private Response recorder(Map<String, String> q) {
        Map<String, String> rec = page("/cgi/admin/recorder.cgi");
        if (q.containsKey("itemSize"))
            rec.keySet().removeIf(k -> k.startsWith("item0"));
        rec.putAll(q);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<record>\n");
        x.append(tag("enable", rec.get("recordEnable"))).append("<recordingType>\n").append(tag("continuous", rec.get("continuous")))
                .append(tag("byMotion", rec.get("byMotion"))).append(tag("bySound", rec.get("bySound")))
                .append("</recordingType>\n<schedule>\n").append(tag("enable", rec.get("schedule"))).append("<items>\n");
        for (int i = 1; i <= number(rec.get("itemSize"), 0); i++)
            x.append(tag("item0" + i, rec.get("item0" + i)));
        x.append("</items>\n</schedule>\n").append(tag("recycle", rec.get("recycle")))
                .append(tag("keepSpace", rec.get("keepSpace"))).append("</record>\n");
        return new Response(200, "application/xml", x.toString());
    }

    private Response email() {
        Map<String, String> mail = page("/cgi/admin/adv_snapshot_cont.cgi");
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config>\n<mail>\n");
        for (Map.Entry<String, String> e : mail.entrySet())
            if (!e.getKey().equals("enable"))
                x.append(tag(e.getKey(), e.getValue()));
        x.append("</mail>\n<snapshot>\n").append(tag("enable", mail.get("enable"))).append("</snapshot>\n</config>\n");
        return new Response(200, "text/xml", x.toString());
    }

    /** HNAP SetTime (the clock sync of HnapKits): the date and time sent become the camera's clock. */
    private Response hnap(Request r) {
        String body = new String(r.body, StandardCharsets.UTF_8);
        Matcher date = Pattern.compile("<Date>(\\d{4}-\\d{2}-\\d{2})</Date>").matcher(body);
        Matcher time = Pattern.compile("<Time>(\\d{2}:\\d{2}:\\d{2})</Time>").matcher(body);
        String action = String.valueOf(r.headers.get("soapaction"));
        boolean ok = action.endsWith("SetTime") && date.find() && time.find();
        if (ok) {
            page("/config/datetime.cgi").put("date", date.group(1));
            page("/config/datetime.cgi").put("time", time.group(1));
        }
        return new Response(ok ? 200 : 400, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
                + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><SetTimeResponse><SetTimeResult>"
                + (ok ? "OK" : "ERROR") + "</SetTimeResult></SetTimeResponse></soap:Body></soap:Envelope>");
    }

    /** One status line per sensor every 200 ms: motion (the view moved while detection is on), sound, temperature. */
    private void notifyStream(OutputStream out) throws IOException {
        writeStreamHead(out, "text/plain");
        while (true) {
            boolean motion;
            synchronized (this) {
                motion = moved && "yes".equals(page("/config/motion.cgi").get("enable"));
                moved = false;
            }
            // Sound detection is always off and the temperature is fixed at 25.0 °C and 77.0 °F,
            // whatever the thermal settings say; only the motion line follows the camera's state.
            out.write(("md1=" + (motion ? "on" : "off") + "\r\naudio_detected=off\r\ntpC=25.0\r\ntpF=77.0\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            pause();
        }
    }

    private void mjpeg(OutputStream out) throws IOException {
        writeStreamHead(out, "multipart/x-mixed-replace; boundary=frame");
        while (true) {
            byte[] jpeg;
            synchronized (this) {
                jpeg = frame();
            }
            out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.write(jpeg);
            out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            pause();
        }
    }

    /** A 320x240 picture whose colour follows the pan/tilt position, with a bar that moves each frame. */
    private byte[] frame() throws IOException {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(40, 60 + Math.floorMod(pan, 170), 60 + Math.floorMod(tilt, 170)));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.fillRect((frames++ * 8) % 320, 100, 16, 40);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    private boolean authorized(Request r) {
        String s, a, p;
        synchronized (this) {
            s = scheme;
            a = account;
            p = password;
        }
        String h = r.headers.get("authorization");
        if (s == null)
            return true;
        if (h == null || !h.startsWith(s + " "))
            return false;
        if (s.equals("Basic"))
            return new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8).equals(a + ":" + p);
        // the camera clients send the uri unquoted and possibly with commas in its query
        Matcher uri = Pattern.compile("[ ,]uri=\"?(.*?)\"?,\\s*[A-Za-z]+=").matcher(h);
        String qop = field(h, "qop");
        String ha1 = md5(a + ":" + field(h, "realm") + ":" + p);
        String ha2 = md5(r.method + ":" + (uri.find() ? uri.group(1) : ""));
        String expected = qop == null ? md5(ha1 + ":" + nonce + ":" + ha2)
                : md5(ha1 + ":" + nonce + ":" + field(h, "nc") + ":" + field(h, "cnonce") + ":" + qop + ":" + ha2);
        return a.equals(field(h, "username")) && nonce.equals(field(h, "nonce")) && expected.equals(field(h, "response"));
    }

    private static String field(String header, String name) {
        Matcher m = Pattern.compile("[ ,]" + name + "=\"?([^\",]*)").matcher(" " + header.substring(header.indexOf(' ')));
        return m.find() ? m.group(1) : null;
    }

    private synchronized Map<String, String> page(String path) {
        Map<String, String> p = pages.get(path);
        if (p == null)
            pages.put(path, p = new LinkedHashMap<String, String>());
        return p;
    }

    private void page(String path, String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2)
            page(path).put(keyValues[i], keyValues[i + 1]);
    }

    private static Response lines(Map<String, String> page) {
        List<String> lines = new ArrayList<String>();
        for (Map.Entry<String, String> e : page.entrySet())
            lines.add(e.getKey() + "=" + e.getValue());
        return text(lines.toArray(new String[0]));
    }

    private static Response text(String... lines) {
        return new Response(200, "text/plain", lines.length == 0 ? "" : String.join("\r\n", lines) + "\r\n");
    }

    private static String tag(String name, String value) {
        String v = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + v + "</" + name + ">\n";
    }

    /** The file for a card path, or null when the path leaves the card. */
    private File inCard(String relative) throws IOException {
        File f = new File(sdCard, relative).getCanonicalFile();
        return f.getPath().startsWith(sdCard.getCanonicalPath()) ? f : null;
    }

    private static List<File> list(File dir) {
        File[] files = dir.listFiles();
        List<File> list = new ArrayList<File>(files == null ? new ArrayList<File>() : Arrays.asList(files));
        list.sort((x, y) -> x.getName().compareTo(y.getName()));
        return list;
    }

    private static long size(File f) {
        long n = f.isFile() ? f.length() : 0;
        for (File c : list(f))
            n += size(c);
        return n;
    }

    private static boolean delete(File f) {
        for (File c : list(f))
            delete(c);
        return f.delete();
    }

    private static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        for (int i = from; i <= b.length - what.length; i++)
            if (Arrays.equals(Arrays.copyOfRange(b, i, i + what.length), what))
                return i;
        return -1;
    }

    private static int lastIndexOf(byte[] b, byte[] what) {
        for (int i = b.length - what.length; i >= 0; i--)
            if (Arrays.equals(Arrays.copyOfRange(b, i, i + what.length), what))
                return i;
        return -1;
    }

    private static void pause() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes)
            s.append(String.format("%02x", b));
        return s.toString();
    }
}
