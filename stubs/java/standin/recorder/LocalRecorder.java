/*
 * Stands in for the local recorder (a video recorder on the LAN) that
 * cgi/localrecording/LocalRecording talks to.
 */
package standin.recorder;

import com.google.gson.Gson;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import standin.camera.HttpStandIn;

/**
 * /localrecording/form_login checks login_n and
 * login_pass and answers "ok;<uid>"; the session calls must carry "Cookie: uid=<uid>" of a live
 * session, or get "Unauthorized". Per camera number it keeps the recorded time ranges and events it
 * is given (record, addEvent: what the cameras streamed to it), and it makes clips from them,
 * keeps thresholds, event notification settings, camera mappings, locked profiles and its own
 * configuration. Answers are JSON ({"result":"ok"|"fail",...}), an m3u8 playlist or a JPEG; POST
 * answers are text/html and GET answers carry no Content-Type, as the client reads them.
 */
public class LocalRecorder extends HttpStandIn {

    private static final String ROOT = "/localrecording/";

    private final String account;
    private final String password;
    private final Set<String> sessions = new HashSet<String>();
    private final Map<String, List<long[]>> ranges = new HashMap<String, List<long[]>>();
    private final Map<String, List<Map<String, Object>>> events = new HashMap<String, List<Map<String, Object>>>();
    private final Map<String, Object> thresholds = new HashMap<String, Object>();
    private final Map<String, Map<String, String>> notify = new HashMap<String, Map<String, String>>();
    private final Map<Integer, Map<String, Object>> clips = new LinkedHashMap<Integer, Map<String, Object>>();
    private final Map<String, Map<String, String>> mappings = new LinkedHashMap<String, Map<String, String>>();
    private final List<Map<String, String>> unbound = new ArrayList<Map<String, String>>();
    private final Map<String, String> conf = new LinkedHashMap<String, String>();
    private final Set<String> locked = new HashSet<String>();
    private int nextClip = 1;

    public LocalRecorder(InetAddress address, int port, String account, String password) throws IOException {
        super(address, port);
        this.account = account;
        this.password = password;
    }

    /** Camera no streamed to the recorder from one time to another (seconds). */
    public synchronized void record(String no, long from, long to) {
        list(ranges, no).add(new long[] {from, to});
    }

    /** Camera no reported an event of this type at this time. */
    public synchronized void addEvent(String no, long time, String type) {
        list(events, no).add(map("time", time, "event-type", type));
    }

    /** Ends every session, as a recorder restart does. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    @Override
    protected synchronized Response handle(Request r, OutputStream out) throws IOException {
        String type = r.method.equals("POST") ? "text/html" : null;
        if (!r.path.startsWith(ROOT))
            return new Response(404, type, "Not Found");
        String cmd = r.path.substring(ROOT.length());
        Map<String, String> p = r.method.equals("POST") ? r.form() : r.query;
        if (cmd.equals("form_login")) {
            if (!account.equals(p.get("login_n")) || !password.equals(p.get("login_pass")))
                return new Response(200, type, "fail");
            byte[] b = new byte[8];
            new SecureRandom().nextBytes(b);
            String uid = String.format("%016x", new java.math.BigInteger(1, b));
            sessions.add(uid);
            return new Response(200, type, "ok;" + uid);
        }
        if (!cmd.endsWith(".cgi") && !sessions.contains(cookie(r)))
            return new Response(401, type, "Unauthorized");
        Object answer = answer(cmd, p);
        if (answer instanceof byte[])
            return new Response(200, type, (byte[]) answer);
        if (answer instanceof String)
            return new Response(200, type, (String) answer);
        return new Response(200, type, new Gson().toJson(answer == null ? map("result", "fail") : answer));
    }

    /** The answer to one call: a JSON object as a map, the m3u8 text or the JPEG bytes; null fails. */
    private Object answer(String cmd, Map<String, String> p) throws IOException {
        String no = p.get("no");
        List<long[]> recorded = list(ranges, no == null ? "" : no);
        long from = number(p.get("time-from")), to = number(p.get("time-to"));
        if (cmd.equals("getplaylist.m3u8")) {
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
            // The segment URLs listed here are not served: answer has no case for "segment", so
            // fetching one gives {"result":"fail"} rather than the video data a recorder's
            // playlist segments carry.
            for (long[] span : recorded)
                if (span[1] > number(p.get("target")))
                    m3u8.append("#EXTINF:").append(span[1] - span[0]).append(",\n").append(ROOT).append("segment?no=")
                            .append(no).append("&from=").append(span[0]).append("&to=").append(span[1]).append('\n');
            return m3u8.append("#EXT-X-ENDLIST\n").toString();
        }
        if (cmd.equals("querystarttime") || cmd.equals("getrecordrange")) {
            if (recorded.isEmpty())
                return null;
            long first = Long.MAX_VALUE, last = Long.MIN_VALUE;
            for (long[] span : recorded) {
                first = Math.min(first, span[0]);
                last = Math.max(last, span[1]);
            }
            return cmd.equals("querystarttime") ? ok("time", first) : ok("time-from", first, "time-to", last);
        }
        if (cmd.equals("querytimerange")) {
            List<Object> data = new ArrayList<Object>();
            for (long[] span : recorded)
                if (span[1] > from && span[0] < to)
                    data.add(map("time-from", Math.max(from, span[0]), "time-to", Math.min(to, span[1])));
            return ok("data", data);
        }
        if (cmd.equals("queryevent")) {
            List<Object> data = new ArrayList<Object>();
            for (Map<String, Object> e : list(events, no))
                if ((Long) e.get("time") >= from && (Long) e.get("time") <= to)
                    data.add(e);
            return ok("data", data);
        }
        if (cmd.equals("queryusedtime")) {
            long seconds = 0;
            for (long[] span : recorded)
                seconds += span[1] - span[0];
            return ok("duration", seconds);
        }
        if (cmd.equals("qsboarding")) {
            List<Object> data = new ArrayList<Object>();
            for (long t = from; t <= to && number(p.get("gap")) > 0; t += number(p.get("gap")))
                if (covered(recorded, t, t))
                    data.add(t);
            return ok("data", data);
        }
        if (cmd.equals("preimage"))
            return covered(recorded, number(p.get("time")), number(p.get("time"))) ? picture(number(p.get("time"))) : null;
        if (cmd.equals("createclip")) {
            long begin = number(p.get("clip-begin")), end = number(p.get("clip-end"));
            return begin < end && covered(recorded, begin, end) ? clip(no, begin, end, p.get("file-name")) : null;
        }
        if (cmd.equals("downloadeventclip")) {
            long t = number(p.get("timestamp"));
            for (Map<String, Object> e : list(events, no))
                if ((Long) e.get("time") == t && covered(recorded, t, t))
                    return clip(no, t - 5, t + 5, e.get("event-type") + "-" + t);
            return null;
        }
        if (cmd.equals("querylist")) {
            List<Object> data = new ArrayList<Object>();
            for (Map<String, Object> c : clips.values())
                if (c.get("no").equals(no))
                    data.add(c);
            return ok("data", data);
        }
        Map<String, Object> clip = clips.get((int) number(p.get("clip-id")));
        if (cmd.equals("deleteclip"))
            return clips.remove((int) number(p.get("clip-id"))) != null ? ok() : null;
        if (cmd.equals("renameclip") || cmd.equals("uploadclip")) {
            if (clip == null || (cmd.equals("renameclip") && p.get("new-name") == null))
                return null;
            if (cmd.equals("renameclip"))
                clip.put("file-name", p.get("new-name"));
            else
                clip.put("upload", new LinkedHashMap<String, String>(p));
            return ok();
        }
        if (cmd.equals("clipstatus"))
            return clip == null ? null : ok("clip-id", clip.get("clip-id"), "status", clip.get("status"));
        if (cmd.equals("setthreshold")) {
            thresholds.put(no, number(p.get("threshold")));
            return ok();
        }
        if (cmd.equals("querythreshold"))
            return thresholds.containsKey(no) ? ok("threshold", thresholds.get(no)) : null;
        if (cmd.equals("eventnotify")) {
            notify.put(no, new LinkedHashMap<String, String>(p));
            return ok();
        }
        String camera = p.get("mydlinkno") != null ? p.get("mydlinkno") : no;
        if (cmd.equals("initmapping")) {
            mappings.put(camera, new LinkedHashMap<String, String>(p));
            return ok();
        }
        if (cmd.equals("unbindmapping") || cmd.equals("unbindsetting.cgi")) {
            List<String> which = new ArrayList<String>(cmd.equals("unbindmapping") ? java.util.Collections.singleton(camera)
                    : mappings.keySet());
            boolean any = false;
            for (String key : which) {
                Map<String, String> m = mappings.remove(key);
                if (m != null)
                    any = unbound.add(m);
            }
            return any || cmd.equals("unbindsetting.cgi") ? ok() : null;
        }
        if (cmd.equals("getunbindmapping"))
            return ok("data", unbound);
        if (cmd.equals("autodiscover.cgi"))
            return ok("data", new ArrayList<Object>(mappings.values()));
        if (cmd.equals("setconf.cgi")) {
            conf.putAll(p);
            return ok();
        }
        if (cmd.equals("queryconf.cgi")) {
            Map<String, Object> answer = ok();
            answer.putAll(conf);
            return answer;
        }
        if (cmd.equals("lockprofile.cgi"))
            return locked.add(camera + ":" + p.get("vprofile")) ? ok() : null;
        if (cmd.equals("unlockprofile.cgi"))
            return locked.remove(camera + ":" + p.get("vprofile")) ? ok() : null;
        return null;
    }

    private Map<String, Object> clip(String no, long begin, long end, String name) {
        int id = nextClip++;
        clips.put(id, map("clip-id", id, "no", no, "file-name", name == null ? "clip" + id : name,
                "clip-begin", begin, "clip-end", end, "status", 1));
        return ok("clip-id", id);
    }

    private static boolean covered(List<long[]> recorded, long begin, long end) {
        for (long[] span : recorded)
            if (span[0] <= begin && end <= span[1])
                return true;
        return false;
    }

    /** The recorded picture at a time: a 320x240 JPEG whose shade follows the time. */
    private static byte[] picture(long time) throws IOException {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // Every picture is one flat colour whose red part is time % 200 + 30, so time 1234 gives
        // red 64; no camera frame is in it, unlike a recorder's stored picture.
        g.setColor(new Color((int) (time % 200) + 30, 80, 120));
        g.fillRect(0, 0, 320, 240);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    private static String cookie(Request r) {
        String c = r.headers.get("cookie");
        return c != null && c.startsWith("uid=") ? c.substring(4) : null;
    }

    private static <T> List<T> list(Map<String, List<T>> map, String key) {
        List<T> l = map.get(key);
        if (l == null)
            map.put(key, l = new ArrayList<T>());
        return l;
    }

    private static Map<String, Object> ok(Object... keyValues) {
        Map<String, Object> m = map(keyValues);
        m.put("result", "ok");
        return m;
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keyValues.length; i += 2)
            m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text);
        } catch (Exception e) {
            return 0;
        }
    }
}
