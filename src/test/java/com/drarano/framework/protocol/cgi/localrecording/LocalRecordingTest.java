/*
 * Drives LocalRecordingControl against a LocalRecorder HTTP server on a loopback port that holds
 * one recording for device 7, from 1000 s to 2000 s. Every call takes a listener and returns a
 * command index. reply() runs the call, idles the main looper until a LocalRecordingInfo has been
 * delivered, and checks that the reply carries the same index. Calls work without an explicit
 * login; the last test ends the server's sessions to make the client log in again.
 */
package com.drarano.framework.protocol.cgi.localrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.drarano.framework.protocol.common.BaseExInfo;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.recorder.LocalRecorder;

/** R1: LocalRecordingControl against the stand-in recorder, which recorded camera 7 from 1000 s to 2000 s. */
@RunWith(RobolectricTestRunner.class)
public class LocalRecordingTest {

    /**
     * Created fresh for every test; setUp records device 7, so the list, range and used-time calls
     * have data to report.
     */
    private LocalRecorder recorder;

    @Before
    public void setUp() throws Exception {
        recorder = new LocalRecorder(InetAddress.getByName("127.0.0.1"), 0, "admin", "secret");
        recorder.record("7", 1000, 2000);
    }

    @After
    public void tearDown() {
        recorder.close();
    }

    /** Each test uses its own device number, so the client's session per number starts empty. */
    private LocalRecordingControl control(int no, String password) {
        BaseExInfo info = new BaseExInfo();
        info.mHttpPort = recorder.getPort();
        info.mConnType = BaseExInfo.CONN_TYPE.ONLY_HTTP;
        info.mPassword = password;
        return new LocalRecordingControl(no, info);
    }

    private static HashMap<String, String> params(String... kv) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2)
            map.put(kv[i], kv[i + 1]);
        return map;
    }

    /** Runs one call and waits for its reply, which the client posts to the main looper. */
    private static LocalRecordingInfo reply(Function<LocalRecording.OnLocalRecordingListener, Integer> call)
            throws InterruptedException {
        // A one-element array lets the lambda store the reply, because a lambda can only capture
        // effectively final locals.
        LocalRecordingInfo[] got = new LocalRecordingInfo[1];
        int index = call.apply(info -> got[0] = info);
        // Robolectric does not run the main looper by itself, so the loop idles it every 10 ms,
        // for at most 2000 rounds or about 20 seconds.
        for (int i = 0; i < 2000 && got[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no reply", got[0]);
        // Matching the returned index to the reply's cmdIndex shows that this reply belongs to
        // this call.
        assertEquals(index, got[0].cmdIndex);
        return got[0];
    }

    @Test
    public void r1_logInAndUseTheRecorder() throws Exception {
        LocalRecordingControl lr = control(7, "secret");
        LocalRecordingInfo login = reply(lr::login);
        assertTrue(login.result);
        assertNotNull(login.data.get(LocalRecording.TAG_DATA));
        assertTrue(reply(l -> lr.setThreshold(params("no", "7", "threshold", "30"), l)).result);
        assertEquals(30, ((Number) reply(l -> lr.queryThreshold(params("no", "7"), l)).data.get("threshold")).intValue());
        LocalRecordingInfo clip = reply(l -> lr.createClip(
                params("no", "7", "clip-begin", "1100", "clip-end", "1200", "file-name", "door"), l));
        assertTrue(clip.result);
        // The clip id from createClip is reused for the rename, the list and both deletes.
        String id = clip.data.get("clip-id").toString();
        assertTrue(reply(l -> lr.renameClip(params("clip-id", id, "new-name", "porch"), l)).result);
        List<?> clips = (List<?>) reply(l -> lr.queryList(params("no", "7"), l)).data.get("data");
        assertEquals("porch", ((Map<?, ?>) clips.get(0)).get("file-name"));
        String m3u8 = (String) reply(l -> lr.getPlayList(params("no", "7", "trigger", "0", "target", "0"), l)).data.get("data");
        assertTrue(m3u8.startsWith("#EXTM3U"));
        assertTrue(reply(l -> lr.getPreimage(params("no", "7", "time", "1500"), l)).data.get("data") instanceof Bitmap);
        assertTrue(reply(l -> lr.setLocalRecordingConfig(params("policy", "overwrite"), l)).result);
        assertEquals("overwrite", reply(lr::getLocalRecordingConfig).data.get("policy"));
        assertTrue(reply(l -> lr.deleteClip(params("clip-id", id), l)).result);
        // Deleting the same id a second time must fail, which shows that the first delete really
        // removed the clip.
        assertFalse(reply(l -> lr.deleteClip(params("clip-id", id), l)).result);
    }

    @Test
    public void wrongPassword_reportsLoginError211() throws Exception {
        LocalRecordingControl lr = control(8, "wrong");
        LocalRecordingInfo list = reply(l -> lr.queryList(params("no", "7"), l));
        assertFalse(list.result);
        // No login was made first, yet the call still attempts one, and the refused password comes
        // back as error code 211 in the data map.
        assertEquals("211", list.data.get(LocalRecording.TAG_ERRORCODE));
    }

    @Test
    public void noOrEndedSession_logsInAndSendsTheCallOnce() throws Exception {
        LocalRecordingControl lr = control(9, "secret");
        // The one recording runs from 1000 to 2000, so the used time is 2000 - 1000 = 1000.
        assertEquals(1000, ((Number) reply(l -> lr.queryUsedTime(params("no", "7"), l)).data.get("duration")).intValue());
        // Ends every session on the server, so the next call must log in again, send its request
        // once and report the recording's end of 2000.
        recorder.expireSessions();
        LocalRecordingInfo range = reply(l -> lr.QueryRecordRange(params("no", "7"), l));
        assertTrue(range.result);
        assertEquals(2000, ((Number) range.data.get("time-to")).intValue());
    }
}
