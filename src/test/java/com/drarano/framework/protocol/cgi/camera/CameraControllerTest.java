/*
 * Drives CameraController end to end against an IpCamera HTTP server on a loopback port that
 * demands credentials, with one feature area per test. Each test makes an asynchronous controller
 * call and passes a listener that stores the reply in an Answer. It then blocks in Answer.get
 * until the controller's worker thread delivers, and only after that asserts on the reply or on
 * the server's stored settings, position and SD card folder. setUp builds a fresh server and
 * controller for every test, so no setting written in one test is seen by another. A few tests
 * change the running server mid-test, by switching its auth scheme or closing it, to check how the
 * controller answers then.
 */
package com.drarano.framework.protocol.cgi.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.drarano.framework.protocol.cgi.camera.PtzController.PTZAction;
import com.drarano.framework.protocol.cgi.camera.WirelessController.OnGetWirelessListener;
import com.drarano.framework.protocol.cgi.camera.WirelessController.OnSetWirelessListener;
import com.drarano.framework.protocol.common.BaseExInfo;
import com.drarano.framework.protocol.common.CmdResult;
import com.drarano.framework.protocol.common.ICmdListener;
import com.drarano.framework.protocol.entity.CameraType;
import com.drarano.framework.protocol.entity.PtzInfo;
import com.drarano.framework.protocol.entity.WirelessInfo;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.camera.IpCamera;

/** C1-C19: CameraController (EmailController for C6) against the stand-in camera, with Basic auth. */
@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {

    /**
     * The HTTP server the controller talks to; tests also read its stored settings, PTZ position,
     * presets and SD card folder directly, to check what a call changed on the camera side.
     */
    private IpCamera camera;
    /**
     * Built in setUp from info(), so it always points at the port of the current test's server.
     */
    private CameraController cam;

    /** The first answer a listener gets on the controller's worker thread. */
    static class Answer<T> {
        /**
         * Counted down once by put; get waits on it, so a listener that never fires fails the test
         * after 20 seconds instead of hanging it.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written under the monitor in put and read under it in get, so a value set on the worker
         * thread is visible to the test thread.
         */
        private T value;

        /**
         * Synchronized so two racing calls cannot both pass the count check and overwrite each
         * other's value.
         */
        synchronized void put(T v) {
            // Only the first answer is kept: once the latch is at zero, a later call leaves value
            // alone, and countDown on a zero latch does nothing.
            if (done.getCount() > 0)
                value = v;
            done.countDown();
        }

        /**
         * A timeout fails with "no answer" rather than returning null, so a null result always
         * means the listener itself delivered null, as GetBitmapFail does.
         */
        T get() throws InterruptedException {
            assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
            synchronized (this) {
                return value;
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, which info() reads back through getPort.
        camera = new IpCamera(InetAddress.getByName("127.0.0.1"), 0);
        // From here on the server refuses requests without matching Basic credentials; the
        // wrong-password test relies on this to get a 401.
        camera.requireAuth("Basic", "admin", "secret");
        // Must come after the server is created, because info() reads the server's port.
        cam = new CameraController(info(), CameraType.NIPCA);
    }

    @After
    public void tearDown() {
        camera.close();
    }

    /**
     * Connection settings shared by CameraController and EmailController: HTTP only, the server's
     * port, the password the server requires and a timeout of 10000.
     */
    private BaseExInfo info() {
        BaseExInfo info = new BaseExInfo();
        info.mHttpPort = camera.getPort();
        info.mConnType = BaseExInfo.CONN_TYPE.ONLY_HTTP;
        info.mPassword = "secret";
        info.mTimeout = 10000;
        return info;
    }

    /**
     * Pairs consecutive arguments into a map, so params("led", "off") gives {led=off}; with an odd
     * count, kv[i + 1] on the last key throws ArrayIndexOutOfBoundsException.
     */
    private static HashMap<String, Object> params(String... kv) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2)
            map.put(kv[i], kv[i + 1]);
        return map;
    }

    /**
     * The lambda receives a::put as its ICmdListener and passes it to the controller call. The
     * helper then waits for that CmdResult and returns its response map, so each call reads as one
     * line.
     */
    private static Map<String, String> result(Consumer<ICmdListener> call) throws InterruptedException {
        Answer<CmdResult> a = new Answer<CmdResult>();
        call.accept(a::put);
        return a.get().getResponseMap();
    }

    @Test
    public void c01_audio() throws Exception {
        Answer<Map<String, String>> mic = new Answer<Map<String, String>>();
        // Setting the microphone replies with the map the camera now holds, so the volume is
        // checked in that reply and again in a separate read.
        cam.setMicrophone(params("volume", "80"), mic::put);
        assertEquals("80", mic.get().get("volume"));
        Answer<Map<String, String>> micRead = new Answer<Map<String, String>>();
        cam.getMicrophone(micRead::put);
        assertEquals("80", micRead.get().get("volume"));
        Answer<Integer> talk = new Answer<Integer>();
        // Two-way audio replies with a state constant rather than a boolean, which is compared to
        // TWA_ON and TWA_OFF.
        cam.setTwoWayAudio(true, talk::put);
        assertEquals(AudioController.TWA_ON, (int) talk.get());
        Answer<Integer> talkOff = new Answer<Integer>();
        cam.setTwoWayAudio(false, talkOff::put);
        assertEquals(AudioController.TWA_OFF, (int) talkOff.get());
        Answer<Integer> talkRead = new Answer<Integer>();
        cam.getTwoWayAudio(talkRead::put);
        assertEquals(AudioController.TWA_OFF, (int) talkRead.get());
        Answer<Boolean> volume = new Answer<Boolean>();
        cam.setSpeakerVolume(60, volume::put);
        assertTrue(volume.get());
        Answer<List<String>> songs = new Answer<List<String>>();
        cam.getMusicListFromCamera(songs::put);
        // Takes the first song the camera lists; an empty list throws IndexOutOfBoundsException
        // here and fails the test.
        String song = songs.get().get(0);
        Answer<Map<String, String>> play = new Answer<Map<String, String>>();
        cam.playMusic(params("file", song, "loop", "yes"), play::put);
        play.get();
        // Reads the server's own player setting, so the test passes only if the play request
        // reached the camera.
        assertEquals(song, camera.setting("/music/audio_player_mode.cgi", "file"));
        Answer<Map<String, String>> mode = new Answer<Map<String, String>>();
        cam.getAudioPlayerMode(mode::put);
        assertEquals(song, mode.get().get("file"));
        cam.stopMusic();
        // stopMusic takes no listener, so this loop polls the server's file setting every 50 ms,
        // for at most 200 rounds or about 10 seconds, until it is empty; the assertion after it
        // fails if it never empties.
        for (int i = 0; i < 200 && !camera.setting("/music/audio_player_mode.cgi", "file").isEmpty(); i++)
            Thread.sleep(50);
        assertEquals("", camera.setting("/music/audio_player_mode.cgi", "file"));
    }

    @Test
    public void c02_babyCamStatus_reportsMotionAfterTheViewMoved() throws Exception {
        Answer<Boolean> md = new Answer<Boolean>();
        // This overload's listener gets a success flag and a map; only the flag is kept.
        cam.setMotionDetection(params("enable", "yes"), (ok, map) -> md.put(ok));
        assertTrue(md.get());
        cam.setPtzInfo(new PtzInfo());
        Answer<Boolean> moved = new Answer<Boolean>();
        cam.changePtzPosition(20, 0, moved::put);
        moved.get();
        // From the fresh server's start at (0, 0), the move must leave the camera at (20, 0).
        assertArrayEquals(new int[] {20, 0}, camera.position());
        Answer<Map<String, String>> status = new Answer<Map<String, String>>();
        // With motion detection on and the view just moved, the first status reply must report md1
        // as on; stopGetStatusDetection afterwards ends what this call started.
        cam.getStatusDetection(true, status::put);
        assertEquals("on", status.get().get("md1"));
        cam.stopGetStatusDetection();
    }

    @Test
    public void c03_snapshot() throws Exception {
        Answer<Bitmap> shot = new Answer<Bitmap>();
        // The anonymous listener turns failure into a null Bitmap, so getWidth then throws and the
        // test fails.
        cam.getBitmap(new BitmapController.OnGetBitmap() {
            public void GetBitmapSuccess(Bitmap bitmap) {
                shot.put(bitmap);
            }

            public void GetBitmapFail() {
                shot.put(null);
            }
        });
        // 320 is the width of the snapshot the server serves.
        assertEquals(320, shot.get().getWidth());
    }

    @Test
    public void c04_dateAndTime() throws Exception {
        Answer<List<String>> set = new Answer<List<String>>();
        cam.setCameraDatetime("8", "ntp.example.org", set::put);
        // Only checks that the set call replied; the read below checks the stored timezone and
        // method.
        assertNotNull(set.get());
        Answer<Map<String, String>> read = new Answer<Map<String, String>>();
        cam.getCameraDatetime(read::put);
        assertEquals("8", read.get().get("timezone"));
        assertEquals("1", read.get().get("method"));
    }

    @Test
    public void c05_deviceInfoAndRename() throws Exception {
        Answer<String> renamed = new Answer<String>();
        // The rename reply is the name the camera now holds, and getBaseInfo then returns that
        // name under INFO_NAME, next to the model.
        cam.setRename("Nursery", renamed::put);
        assertEquals("Nursery", renamed.get());
        Answer<Map<String, String>> info = new Answer<Map<String, String>>();
        cam.getBaseInfo(info::put);
        assertEquals("Nursery", info.get().get(DeviceInfoController.INFO_NAME));
        assertEquals("DCS-300", info.get().get(DeviceInfoController.INFO_MODEL));
    }

    @Test
    public void c06_email() throws Exception {
        // EmailController is obtained through getInstance and configured on its own, so it needs
        // init with the same connection settings and a camera type before any call.
        EmailController email = EmailController.getInstance();
        email.init(info());
        email.setCameraType(CameraType.NIPCA);
        Answer<Boolean> set = new Answer<Boolean>();
        // The settings go as a query string that is already URL-encoded, which is why the address
        // contains %40.
        email.setEmail("smtpServer1=smtp.example.org&receiver1=me%40example.org", set::put);
        assertTrue(set.get());
        Answer<Boolean> read = new Answer<Boolean>();
        email.getEmail(read::put);
        // getEmail only reports success here; the stored values are not checked.
        assertTrue(read.get());
    }

    @Test
    public void c07_extenderMode() throws Exception {
        Answer<Integer> on = new Answer<Integer>();
        // The listener gets a mode and an SSID, and only the mode is kept: turning the extender on
        // must give REPEATER_MODE and turning it off CLIENT_MODE.
        cam.setExtenderMode(true, (mode, ssid) -> on.put(mode));
        assertEquals(ExtenderModeController.REPEATER_MODE, (int) on.get());
        Answer<Integer> read = new Answer<Integer>();
        cam.getNewExtenderMode((mode, ssid) -> read.put(mode));
        assertEquals(ExtenderModeController.REPEATER_MODE, (int) read.get());
        Answer<Integer> off = new Answer<Integer>();
        cam.setExtenderMode(false, (mode, ssid) -> off.put(mode));
        assertEquals(ExtenderModeController.CLIENT_MODE, (int) off.get());
    }

    @Test
    public void c08_motionDetection_fillsAnEmptyMask() throws Exception {
        Answer<Integer> on = new Answer<Integer>();
        // The mask is passed empty on purpose; the read-back shows that the camera then holds a
        // full mask, along with the requested sensitivity of 80.
        cam.setMotionDetection(true, 80, "", on::put);
        assertEquals(MotionDetectionController.MD_ON, (int) on.get());
        Answer<Map<String, String>> read = new Answer<Map<String, String>>();
        cam.getMotionDetection(read::put);
        assertEquals("80", read.get().get("sensitivity"));
        assertEquals("FFFFFFFFFFFFFFFFFFFFFFFFF", read.get().get("mbmask"));
    }

    @Test
    public void c09_nightMode() throws Exception {
        Answer<Integer> set = new Answer<Integer>();
        // The reply is the night mode now in effect, so both the set and the read compare against
        // NIGHT_MODE_ON.
        cam.changeNightMode(NightModeController.NIGHT_MODE_ON, set::put);
        assertEquals(NightModeController.NIGHT_MODE_ON, (int) set.get());
        Answer<Integer> read = new Answer<Integer>();
        cam.getNightMode(read::put);
        assertEquals(NightModeController.NIGHT_MODE_ON, (int) read.get());
    }

    @Test
    public void c10_panTiltAndPresets() throws Exception {
        // The PtzInfo is kept in a local, so the test can see what the init calls write into it.
        PtzInfo ptz = new PtzInfo();
        cam.setPtzInfo(ptz);
        Answer<Boolean> span = new Answer<Boolean>();
        // initPtzSpan fills the pan range from the camera, and this server reports a pan maximum
        // of 170.
        cam.initPtzSpan(span::put);
        assertTrue(span.get());
        assertEquals(170, ptz.getPanMax());
        Answer<Boolean> move = new Answer<Boolean>();
        cam.changePtzPosition(30, 10, move::put);
        move.get();
        assertArrayEquals(new int[] {30, 10}, camera.position());
        Answer<Boolean> store = new Answer<Boolean>();
        // Stores the current position (30, 10) under the name Door, which is checked in the
        // server's preset table.
        cam.storePTZPreset("Door", store::put);
        store.get();
        assertArrayEquals(new int[] {30, 10}, camera.preset("Door"));
        Answer<Boolean> home = new Answer<Boolean>();
        // HOME returns the camera to (0, 0), so the initPtzPosition call that follows reads pan 0
        // into ptz.
        cam.changePTZAction(PTZAction.HOME, home::put);
        home.get();
        assertArrayEquals(new int[] {0, 0}, camera.position());
        Answer<Boolean> position = new Answer<Boolean>();
        cam.initPtzPosition(position::put);
        assertTrue(position.get());
        assertEquals(0, ptz.getPan());
        Answer<Boolean> presets = new Answer<Boolean>();
        // Exactly one preset was stored above, so the list read into ptz has one entry.
        cam.initPTZPresetList(presets::put);
        assertTrue(presets.get());
        assertEquals(1, ptz.getPresets().size());
    }

    @Test
    public void c11_recordingAndSdRecordSettings() throws Exception {
        // The wanted settings are sent in their CGI string form and the read-back is compared in
        // the same form, so a field lost on the way changes the string.
        SDRecordSettings want = new SDRecordSettings();
        want.setSDRecordEnabled(true);
        want.setByMotion("1");
        want.setScheduleEnable(true);
        want.setStartHour("08");
        want.setStartMin("30");
        want.setEndHour("17");
        want.setDay("1");
        Answer<SDRecordSettings> set = new Answer<SDRecordSettings>();
        cam.setSDcardRecordInfo(want.toGetCgiString(), set::put);
        assertNotNull(set.get());
        Answer<SDRecordSettings> read = new Answer<SDRecordSettings>();
        cam.getSDcardRecordInfo(read::put);
        assertEquals(want.toGetCgiString(), read.get().toGetCgiString());
        // SD-full action calls reply with a CmdResult, so result() waits for it and extracts the
        // recycle value.
        assertEquals("0", result(l -> cam.setSDFullAction("0", l)).get("recycle"));
        assertEquals("0", result(l -> cam.getSDFullAction(l)).get("recycle"));
    }

    @Test
    public void c12_sdCardFiles() throws Exception {
        // Creates a clip directly in the server's SD folder, under a date folder and an hour
        // folder; the three list calls below walk those levels in turn.
        File clip = new File(camera.sdCard(), "video/20240101/10/101500.mp4");
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), new byte[] {1, 2, 3});
        // Each listing puts its items under TAG_ITEMS: the date list gives the date folder, the
        // time list for that date gives the hour, and the clip list for date/hour gives the file
        // name.
        assertEquals("ready", result(l -> cam.getSDCardStatus(l)).get(SDCardController.TAG_SDSTATUS));
        assertEquals("20240101", result(l -> cam.getSDPlaybackDateList(1, l)).get(SDCardController.TAG_ITEMS));
        assertEquals("10", result(l -> cam.getSDPlaybackTimeList("20240101", 1, l)).get(SDCardController.TAG_ITEMS));
        assertEquals("101500.mp4", result(l -> cam.getSDPlaybackClipList("20240101/10", 1, l)).get(SDCardController.TAG_ITEMS));
        // The download URL is built from the stream port, so that port is pointed at the server's
        // HTTP port first.
        cam.setStreamPort(camera.getPort());
        HttpURLConnection get = (HttpURLConnection) new URL(cam.getSDPlaybackDownloadUrl("20240101/10", "101500.mp4")).openConnection();
        // The URL is opened outside the controller, so the Basic header has to be added by hand or
        // the server refuses the request.
        get.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes()));
        try (InputStream in = get.getInputStream()) {
            // Reading back the three bytes written above proves that the URL names this exact
            // clip.
            assertArrayEquals(new byte[] {1, 2, 3}, new byte[] {(byte) in.read(), (byte) in.read(), (byte) in.read()});
        }
        // The delete request names the type, the folder path with a leading slash and the file;
        // the clip must then be gone from the SD folder.
        assertEquals("ok", result(l -> cam.deleteFilesFromSDPlaybackList(
                params("type", "video", "path", "/20240101/10", "file", "101500.mp4"), l)).get("result"));
        assertFalse(clip.exists());
        // A temporary file serves as the upload source; deleteOnExit removes it when the JVM ends.
        File song = Files.createTempFile("tune", ".mp3").toFile();
        song.deleteOnExit();
        Files.write(song.toPath(), new byte[] {4, 5, 6});
        Answer<CmdResult> upload = new Answer<CmdResult>();
        // Uploading to the root path under tune.mp3 must store the bytes at music/tune.mp3 in the
        // server's SD folder.
        cam.setSDCardMusicUpload("/", "tune.mp3", song.getPath(), upload::put);
        upload.get();
        assertArrayEquals(new byte[] {4, 5, 6}, Files.readAllBytes(new File(camera.sdCard(), "music/tune.mp3").toPath()));
        assertEquals("tune.mp3", result(l -> cam.setSDCardMusicList(params("path", "/"), l)).get(SDCardController.TAG_ITEMS));
        // Playing from the SD card must set the same player setting that playMusic sets in c01.
        result(l -> cam.sdcardMusicPlay(params("file", "tune.mp3"), l));
        assertEquals("tune.mp3", camera.setting("/music/audio_player_mode.cgi", "file"));
        Answer<CmdResult> format = new Answer<CmdResult>();
        // Formatting replies with HTTP status 200 and must leave the server's SD folder with no
        // entries at all.
        cam.setSDFormat(format::put);
        assertEquals(200, format.get().getResponseInt());
        assertEquals(0, camera.sdCard().list().length);
    }

    @Test
    public void c13_soundDetection() throws Exception {
        Answer<Integer> on = new Answer<Integer>();
        // Enables sound detection with sensitivity 70, which the read-back reports as the string
        // "70".
        cam.setSoundDetectionSwitch(true, 70, on::put);
        assertEquals(SoundDetectionController.SD_ON, (int) on.get());
        Answer<Map<String, String>> read = new Answer<Map<String, String>>();
        cam.getSoundDetection(read::put);
        assertEquals("70", read.get().get("sensitivity"));
    }

    @Test
    public void c14_systemTools() throws Exception {
        Answer<Map<String, String>> led = new Answer<Map<String, String>>();
        // The LED reply carries the setting the camera now holds.
        cam.setLED(params("led", "off"), led::put);
        assertEquals("off", led.get().get("led"));
        Answer<Map<String, String>> privacy = new Answer<Map<String, String>>();
        // The server stores privacy mode true as enable=yes and false as no, so its setting is
        // checked after each call as well as through the read.
        cam.setPrivacyMode(true, privacy::put);
        privacy.get();
        assertEquals("yes", camera.setting("/config/privacy.cgi", "enable"));
        Answer<Map<String, String>> read = new Answer<Map<String, String>>();
        cam.getPrivacyMode(read::put);
        assertEquals("yes", read.get().get("enable"));
        Answer<Map<String, String>> off = new Answer<Map<String, String>>();
        cam.setPrivacyMode(false, off::put);
        off.get();
        assertEquals("no", camera.setting("/config/privacy.cgi", "enable"));
    }

    @Test
    public void c15_temperatureDetection() throws Exception {
        Answer<Map<String, String>> set = new Answer<Map<String, String>>();
        // The set reply echoes the high threshold. After enable=yes the switch must read TD_ON,
        // and switching it off replies TD_OFF.
        cam.setTempDetection(params("enable", "yes", "high_threshold", "35"), set::put);
        assertEquals("35", set.get().get("high_threshold"));
        Answer<Integer> on = new Answer<Integer>();
        cam.getTempDetectionSwitch(on::put);
        assertEquals(TempDetectionController.TD_ON, (int) on.get());
        Answer<Integer> off = new Answer<Integer>();
        cam.setTempDetectionSwitch(false, off::put);
        assertEquals(TempDetectionController.TD_OFF, (int) off.get());
    }

    @Test
    public void c16_video() throws Exception {
        // Seeds the server's stream info directly, so the read can only pass if the value came
        // from the camera.
        camera.set("/config/stream_info.cgi", "vprofileurl1", "/video/video.cgi?profileid=1");
        assertEquals("/video/video.cgi?profileid=1", result(l -> cam.getStreamInfo(l)).get("vprofileurl1"));
    }

    @Test
    public void c17_viewAndMountMode() throws Exception {
        Answer<Integer> set = new Answer<Integer>();
        // The view-mode reply is the mode now in effect, so both the set and the read compare
        // against VM_1O3R.
        cam.setCurrentViewMode(ViewModeController.VM_1O3R, set::put);
        assertEquals(ViewModeController.VM_1O3R, (int) set.get());
        Answer<Integer> read = new Answer<Integer>();
        cam.getCurrentViewMode(read::put);
        assertEquals(ViewModeController.VM_1O3R, (int) read.get());
        // a camera on the wall offers the panorama view
        camera.set("/config/displaymode_info.cgi", "mode", "1O,1P2R,1R");
        Answer<Integer> mount = new Answer<Integer>();
        cam.getCurrentMountType(mount::put);
        assertEquals(ViewModeController.MOUNTTYPE_WALL, (int) mount.get());
    }

    @Test
    public void c18_whiteLight() throws Exception {
        Answer<Integer> set = new Answer<Integer>();
        cam.changeWhiteLight(WhiteLightController.WLED_AUTO, set::put);
        assertEquals(WhiteLightController.WLED_AUTO, (int) set.get());
        Answer<Integer> read = new Answer<Integer>();
        cam.getWhiteLight(read::put);
        assertEquals(WhiteLightController.WLED_AUTO, (int) read.get());
        // an unreachable camera still answers
        camera.close();
        Answer<Integer> unreachable = new Answer<Integer>();
        cam.getWhiteLight(unreachable::put);
        assertEquals(WhiteLightController.WLED_UNKNOW, (int) unreachable.get());
    }

    @Test
    public void c19_wireless() throws Exception {
        // Adds two networks to the server's site survey; the one listed first is the one
        // configured below.
        camera.addNetwork("Home Net", 80, "AES", "WPA2PSK");
        camera.addNetwork("Cafe", 40, "none", "open");
        Answer<ArrayList<WirelessInfo>> survey = new Answer<ArrayList<WirelessInfo>>();
        cam.getWirelessList(survey::put);
        assertEquals(2, survey.get().size());
        WirelessInfo home = survey.get().get(0);
        // The passphrase is set on the survey entry itself and contains a space, which the
        // read-back must return unchanged.
        home.setPassword("s3cret pass");
        Answer<String> set = new Answer<String>();
        // Each of the three outcomes maps to its own string, so a failure shows which path was
        // taken instead of a bare false.
        cam.setDeviceWireless(home, new OnSetWirelessListener() {
            public void onSetWirelessFinish() {
                set.put("finish");
            }

            public void onSetWirelessFail() {
                set.put("fail");
            }

            public void onErrorParams() {
                set.put("params");
            }
        });
        assertEquals("finish", set.get());
        Answer<Map<String, String>> read = new Answer<Map<String, String>>();
        cam.getDeviceWireless(new OnGetWirelessListener() {
            public void onGetWirelessFinish(Map<String, String> wireless) {
                read.put(wireless);
            }

            public void onGetWirelessFail() {
                read.put(null);
            }
        });
        assertEquals("Home Net", read.get().get(WirelessController.TAG_ESSID));
        assertEquals("s3cret pass", read.get().get(WirelessController.TAG_PASSPHRASE));
        Answer<Boolean> ap = new Answer<Boolean>();
        cam.closeAPMode(ap::put);
        // closeAPMode must report true after the wireless setup.
        assertTrue(ap.get());
    }

    @Test
    public void digestChallenge_isAnswered() throws Exception {
        // Switches the same running server to Digest without rebuilding the controller, which must
        // then answer the challenge for both a map reply and an SDRecordSettings reply.
        camera.requireAuth("Digest", "admin", "secret");
        Answer<Map<String, String>> led = new Answer<Map<String, String>>();
        cam.setLED(params("led", "off"), led::put);
        assertEquals("off", led.get().get("led"));
        Answer<SDRecordSettings> record = new Answer<SDRecordSettings>();
        cam.getSDcardRecordInfo(record::put);
        assertNotNull(record.get());
    }

    @Test
    public void wrongPassword_theCamerasRefusalReachesTheCaller() throws Exception {
        // With the wrong password, the server's 401 must appear in the raw CmdResult, while a call
        // with a typed reply falls back to NIGHT_MODE_UNKNOW.
        cam.setPassword("wrong");
        Answer<CmdResult> status = new Answer<CmdResult>();
        cam.getSDCardStatus(status::put);
        assertEquals(401, status.get().responseCode);
        Answer<Integer> night = new Answer<Integer>();
        cam.getNightMode(night::put);
        assertEquals(NightModeController.NIGHT_MODE_UNKNOW, (int) night.get());
    }
}
