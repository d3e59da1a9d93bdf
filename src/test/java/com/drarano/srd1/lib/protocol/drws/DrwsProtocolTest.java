/*
 * Drives DrwsProtocol and DrwsUpload end to end against a DrwsDevice that serves a temporary
 * folder as volume usb1_1 on a local port. Each test gets a client through login, which starts the
 * device on first use, then issues commands. It checks both what the calls return and what the
 * device left on disk. Every error callback from any listener lands in the shared errors list, so
 * most tests end by asserting that the list is empty or holds exactly the expected values.
 * Transfers finish off the test thread, so those tests poll, draining the main looper, until
 * callbacks arrive or a deadline passes.
 */
package com.drarano.srd1.lib.protocol.drws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;

import com.drarano.srd1.lib.protocol.drws.data.DrwsFileInfo;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFilePath;
import com.drarano.srd1.lib.protocol.drws.data.DrwsRootInfo;
import com.drarano.srd1.lib.protocol.drws.data.DrwsSvrInfo;
import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;
import com.drarano.srd1.lib.protocol.drws.param.ParamForAddDir;
import com.drarano.srd1.lib.protocol.drws.param.ParamForCopyFile;
import com.drarano.srd1.lib.protocol.drws.param.ParamForDelFile;
import com.drarano.srd1.lib.protocol.drws.param.ParamForGetDirectServer;
import com.drarano.srd1.lib.protocol.drws.param.ParamForListFile;
import com.drarano.srd1.lib.protocol.drws.param.ParamForListGategory;
import com.drarano.srd1.lib.protocol.drws.param.ParamForMoveFile;
import com.drarano.srd1.lib.protocol.drws.param.ParamForRenameFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.device.DrwsDevice;

/**
 * P1-P5 through DrwsProtocol and DrwsUpload against the stand-in device, and the client's error
 * paths.
 */
@RunWith(RobolectricTestRunner.class)
public class DrwsProtocolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The folder the device serves as its one volume. setUp gives it four top folders; Photos
     * holds three files of 3, 2 and 1 bytes, which the size and paging asserts rely on.
     */
    File vol;
    /**
     * At most one running device per test. login starts it only when this is null, and tearDown
     * closes it.
     */
    DrwsDevice device;
    /**
     * The first argument of every error callback, in arrival order. For commands the asserts treat
     * this value as an errno (9004, 9102, 5105); for uploads they treat it as the item ID (2, 3).
     */
    final List<Integer> errors = new ArrayList<Integer>();
    /**
     * Listener for plain commands: only errors are recorded, so progress and completion go
     * unchecked here.
     */
    final IDrwsListener listener = new IDrwsListener() {
        public void progress(int id, int p) {
        }

        public void taskCompleted(long id, String r, String l) {
        }

        public void error(int id, String s) {
            errors.add(id);
        }
    };

    @Before
    public void setUp() throws Exception {
        vol = tmp.newFolder("usb");
        write("Photos/b.jpg", "bb");
        write("Photos/a b.jpg", "aaa");
        write("Photos/c.png", "c");
        write("Music/song.mp3", "la la");
        write("Movies/film.mp4", "frames");
        write("Docs/note.txt", "text");
    }

    @After
    public void tearDown() {
        // Null when a test failed before any device was started.
        if (device != null)
            device.close();
    }

    void write(String rel, String text) throws Exception {
        File f = new File(vol, rel);
        // Creates the file's parent folder, such as Photos, before the write, which would
        // otherwise fail.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reuses a device a test has already built, so a test that needs special device settings sets
     * device first; the version argument then has no effect. That is why p4 passes version("0204")
     * itself. A successful init is expected to return 1.
     */
    DrwsProtocol login(String version, String pwd) throws Exception {
        if (device == null)
            device = new DrwsDevice(vol, "secret").version(version).start();
        SettingInfo info = new SettingInfo();
        info.setId("admin");
        info.setPwd(pwd);
        info.setIp("127.0.0.1");
        info.setPort(device.getPort());
        DrwsProtocol drws = new DrwsProtocol();
        assertEquals(1L, drws.init(info, listener));
        return drws;
    }

    /**
     * Keeps the order the client returned, so the asserts on this list also check the device's
     * sort and paging.
     */
    static List<String> names(List<DrwsFileInfo> list) {
        List<String> r = new ArrayList<String>();
        for (DrwsFileInfo f : list)
            r.add(f.getName());
        return r;
    }

    /**
     * The names go out exactly as given, so callers pass them already percent-encoded, for example
     * a space as %20.
     */
    static ArrayList<String> encoded(String... names) {
        return new ArrayList<String>(Arrays.asList(names));
    }

    @Test
    public void p1_logInWithChallengeAndHmacThenSignedCommandsWork() throws Exception {
        // The version string "0204" is expected back as the Integer 204, without its leading zero.
        DrwsProtocol drws = login("0204", "secret");
        assertEquals(Integer.valueOf(204), drws.getDrwsVer());
        assertTrue(drws.isNewDrwsAPI());
        assertEquals(1, drws.listRoot().size());
    }

    @Test
    public void p1_wrongPasswordGives5003() throws Exception {
        // Built directly rather than through login, because login asserts success. The SettingInfo
        // here has no id set.
        device = new DrwsDevice(vol, "secret").start();
        SettingInfo info = new SettingInfo();
        info.setPwd("wrong");
        info.setIp("127.0.0.1");
        info.setPort(device.getPort());
        assertEquals(5003L, new DrwsProtocol().init(info, listener));
    }

    @Test
    public void p2_listRootsFilesAndCategoriesWithPagingAndSort() throws Exception {
        DrwsProtocol drws = login("0204", "secret");
        List<DrwsRootInfo> roots = drws.listRoot();
        assertEquals("usb1_1", roots.get(0).getVolid());
        // The single root's node names are expected to be just its volid.
        assertEquals(Arrays.asList("usb1_1"), roots.get(0).getNodeName());

        ParamForListFile p = new ParamForListFile();
        p.volid = "usb1_1";
        p.path = "usb1_1";
        // No sort is set here, yet the four folders are expected in ascending name order.
        List<DrwsFileInfo> top = drws.listFile(p, listener);
        assertEquals(Arrays.asList("Docs", "Movies", "Music", "Photos"), names(top));
        assertTrue(top.get(0).getType().contains(DrwsFileInfo.TYPE_FOLDER));

        // Paths in requests are percent-encoded, with %2F for each slash below the volume.
        p.path = "usb1_1%2FPhotos";
        p.sortType = "name";
        p.sortOrder = "desc";
        // pageOffset counts pages from 1, not items. With maxCount 2 over the descending list
        // [c.png, b.jpg, a b.jpg], page 1 holds c.png and b.jpg and page 2 holds a b.jpg.
        p.pageOffset = 1;
        p.maxCount = 2;
        List<DrwsFileInfo> page1 = drws.listFile(p, listener);
        assertEquals(Arrays.asList("c.png", "b.jpg"), names(page1));
        // Entries carry their folder's path, still encoded. Their size is the byte count as a
        // string: "2" for the two bytes of "bb".
        assertEquals("usb1_1%2FPhotos", page1.get(0).getPath());
        assertEquals("2", page1.get(1).getSize());
        p.pageOffset = 2;
        List<DrwsFileInfo> page2 = drws.listFile(p, listener);
        assertEquals(Arrays.asList("a b.jpg"), names(page2));
        assertTrue(page2.get(0).getType().contains(DrwsFileInfo.TYPE_FILE));

        String[][] expected = { { "photo", "a b.jpg,b.jpg,c.png" }, { "music", "song.mp3" },
                { "movie", "film.mp4" }, { "document", "note.txt" } };
        for (String[] e : expected) {
            ParamForListGategory c = new ParamForListGategory();
            c.filter = e[0];
            // The filter name doubles as the assert message, so a failure shows which category
            // went wrong. Each list is expected in ascending name order.
            assertEquals(e[0], Arrays.asList(e[1].split(",")), names(drws.listCategory(c, listener)));
        }
        ParamForListGategory c = new ParamForListGategory();
        c.filter = "photo";
        // Category paging works like folder paging. Page 2 of size 2 over [a b.jpg, b.jpg, c.png]
        // leaves only c.png, whose entry still names the folder it lives in.
        c.pageOffset = 2;
        c.maxCount = 2;
        List<DrwsFileInfo> photos2 = drws.listCategory(c, listener);
        assertEquals(Arrays.asList("c.png"), names(photos2));
        assertEquals("usb1_1%2FPhotos", photos2.get(0).getPath());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void p3_addFolderRenameMoveCopyAndDelete() throws Exception {
        // The steps build on each other. The folder made here receives the moved files, is then
        // copied as a whole, and is finally deleted, so reordering them breaks the later asserts.
        DrwsProtocol drws = login("0204", "secret");
        ParamForAddDir add = new ParamForAddDir();
        add.volid = "usb1_1";
        add.path = "usb1_1%2FPhotos";
        // The folder name is sent encoded; on disk it appears decoded as "New Dir".
        add.dirName = "New%20Dir";
        assertTrue(drws.addDir(add, listener));
        assertTrue(new File(vol, "Photos/New Dir").isDirectory());

        ParamForRenameFile ren = new ParamForRenameFile();
        ren.volid = "usb1_1";
        ren.path = "usb1_1%2FPhotos";
        ren.fileName = "a%20b.jpg";
        ren.dstFileName = "a%20c.jpg";
        assertTrue(drws.renameFile(ren, listener));
        assertTrue(new File(vol, "Photos/a c.jpg").isFile());

        ParamForMoveFile mv = new ParamForMoveFile();
        mv.volid = mv.dstVolid = "usb1_1";
        mv.path = "usb1_1%2FPhotos";
        mv.dstPath = "usb1_1%2FPhotos%2FNew%20Dir";
        // Moves the renamed file and b.jpg together. Afterwards Photos holds only c.png and New
        // Dir.
        mv.arrFileName = encoded("a%20c.jpg", "b.jpg");
        assertTrue(drws.moveFile(mv, listener));
        assertFalse(new File(vol, "Photos/b.jpg").exists());
        assertTrue(new File(vol, "Photos/New Dir/a c.jpg").isFile());

        ParamForCopyFile cp = new ParamForCopyFile();
        cp.volid = cp.dstVolid = "usb1_1";
        cp.path = "usb1_1%2FPhotos";
        cp.dstPath = "usb1_1%2FDocs";
        // The copy is recursive. b.jpg, moved into New Dir above, must turn up under Docs/New Dir
        // with its content "bb".
        cp.arrFileName = encoded("New%20Dir");
        assertTrue(drws.copyFile(cp, listener));
        assertEquals("bb", new String(Files.readAllBytes(new File(vol, "Docs/New Dir/b.jpg").toPath()), StandardCharsets.UTF_8));

        ParamForDelFile del = new ParamForDelFile();
        del.volid = "usb1_1";
        del.path = "usb1_1%2FPhotos";
        // Deleting the folder and c.png must leave Photos empty, while the copy under Docs keeps
        // its files.
        del.arrFileName = encoded("New%20Dir", "c.png");
        assertTrue(drws.delFile(del, listener));
        assertEquals(0, new File(vol, "Photos").list().length);
        assertTrue(new File(vol, "Docs/New Dir/a c.jpg").isFile());
        assertTrue(errors.isEmpty());
    }

    /**
     * Builds one transfer item on volume usb1_1. Its ID is the value that completion and upload
     * error callbacks report. The remote path names the file for a download and the destination
     * folder for an upload.
     */
    static DrwsFilePath item(int id, String name, String local, String remote) {
        DrwsFilePath fp = new DrwsFilePath();
        fp.setID(id);
        fp.setFileName(name);
        fp.setLocalPath(local);
        fp.setRemotePath(remote);
        fp.setVolid("usb1_1");
        return fp;
    }

    /** The part of the system's DownloadManager: fetch what the request names (here with a Range). */
    static String fetch(String url, String range) throws Exception {
        // Plays the part of the system's downloader: under Robolectric the request is only
        // recorded, so the test fetches its URL itself.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null)
            c.setRequestProperty("Range", range);
        try (InputStream in = c.getInputStream()) {
            // One read of up to 100 bytes is enough for the short test files.
            byte[] b = new byte[100];
            int n = in.read(b);
            // Math.max turns the -1 of an empty body into an empty string. The result joins code
            // and body, as in "200:aaa".
            return c.getResponseCode() + ":" + new String(b, 0, Math.max(n, 0), StandardCharsets.UTF_8);
        }
    }

    /**
     * Checks downloads, then four uploads: one plain, one cancelled before it starts, one
     * cancelled mid-transfer, and one queued after the cancelled one.
     */
    @Test
    public void p4_getFileUrlAndUploadWithProgressAndCancel() throws Exception {
        // a slow disk, so that a cancel can come while a file is under way
        device = new DrwsDevice(vol, "secret").version("0204").uploadRate(1 << 20).start();
        // Reuses the device built just above, with its upload rate.
        DrwsProtocol drws = login("0204", "secret");
        Context context = RuntimeEnvironment.getApplication();
        File local = tmp.newFile("dl.jpg");
        // The remote path names the 3-byte file Photos/a b.jpg.
        List<Long> ids = drws.getFileWithDM(context,
                Arrays.asList(item(7, "a b.jpg", local.getPath(), "usb1_1%2FPhotos%2Fa%20b.jpg")), listener);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        // Reads back the URL of the request the client queued, as the download would use it.
        String url = shadowOf(sdm.getRequest(ids.get(0))).getUri().toString();
        assertEquals("200:aaa", fetch(url, null));
        // A Range starting at byte 1 of the three-byte "aaa" must give status 206 and the last two
        // bytes.
        assertEquals("206:aa", fetch(url, "bytes=1-"));

        // A byte pattern of i mod 256, so a reordered, shifted or cut upload fails the compare
        // below.
        byte[] big = new byte[30000];
        for (int i = 0; i < big.length; i++)
            big[i] = (byte) i;
        File up1 = tmp.newFile("up1.bin");
        Files.write(up1.toPath(), big);
        // Left empty; it is cancelled before it starts.
        File up2 = tmp.newFile("up2.bin");
        // far more than the sockets between hold: its sender waits on the slow disk, still under way
        File up3 = tmp.newFile("up3.bin");
        Files.write(up3.toPath(), new byte[16000000]);
        File up4 = tmp.newFile("up4.bin");
        // The first 500 bytes of the pattern, compared again after the upload.
        Files.write(up4.toPath(), Arrays.copyOf(big, 500));
        final List<Integer> progress = new ArrayList<Integer>();
        final List<Long> done = new ArrayList<Long>();
        IDrwsListener upListener = new IDrwsListener() {
            public void progress(int id, int p) {
                // Packs item and percentage into one number: 1034 is item 1 at 34%, and 3001 is
                // item 3 at 1%.
                progress.add(id * 1000 + p);
            }

            public void taskCompleted(long id, String r, String l) {
                done.add(id);
            }

            public void error(int id, String s) {
                errors.add(id);
            }
        };
        // A mutable list in the order 1 to 4. Each remote path is the destination folder.
        List<DrwsFilePath> queue = new ArrayList<DrwsFilePath>(Arrays.asList(
                item(1, "up1.bin", up1.getPath(), "usb1_1%2FMusic"), item(2, "up2.bin", up2.getPath(), "usb1_1%2FMusic"),
                item(3, "up3.bin", up3.getPath(), "usb1_1%2FMusic"), item(4, "up4.bin", up4.getPath(), "usb1_1%2FMusic")));
        DrwsUpload upload;
        // the transfer waits for the mutex, so the second file is cancelled before it starts
        synchronized (DrwsDownload.mutex) {
            upload = drws.uploadFile("usb1_1", queue, upListener);
            // Cancels item 2 while the lock still holds the transfer back.
            upload.setCancel(2);
        }
        // the third is cancelled under way; the fourth, queued after it, still goes
        long end = System.currentTimeMillis() + 15000;
        boolean cancelled = false;
        // Stops once two items have completed, or after 15 seconds.
        while (done.size() < 2 && System.currentTimeMillis() < end) {
            // Runs whatever has been posted to the main looper, so callbacks delivered that way
            // reach upListener.
            shadowOf(Looper.getMainLooper()).idle();
            // Cancels item 3 only after it has reported 1%, so the cancel hits a transfer already
            // under way.
            if (!cancelled && progress.contains(3001)) {
                upload.setCancel(3);
                cancelled = true;
            }
            Thread.sleep(20);
        }
        // Only items 1 and 4 complete, and in queue order.
        assertEquals(Arrays.asList(1L, 4L), done);
        // Item 1 must report 34%, 68% and 100%; the list is the failure message.
        assertTrue(progress.toString(), progress.contains(1034) && progress.contains(1068) && progress.contains(1100));
        assertTrue(Arrays.equals(big, Files.readAllBytes(new File(vol, "Music/up1.bin").toPath())));
        assertFalse(new File(vol, "Music/up2.bin").exists());
        // The cancelled transfer leaves no partial file behind.
        assertFalse(new File(vol, "Music/up3.bin").exists());
        assertTrue(Arrays.equals(Arrays.copyOf(big, 500), Files.readAllBytes(new File(vol, "Music/up4.bin").toPath())));
        // uploadFile leaves the caller's list as it was.
        assertEquals(4, queue.size());
        // Upload errors carry item IDs: the two cancelled items are reported, and the two finished
        // ones are not.
        assertTrue(errors.toString(), errors.contains(2) && errors.contains(3) && !errors.contains(1) && !errors.contains(4));
    }

    @Test
    public void p5_getDirectServerReportsTheDevicesSettings() throws Exception {
        // Configured and started before login, which then reuses it.
        device = new DrwsDevice(vol, "secret").directServer("127.0.0.1", 8181);
        device.start();
        DrwsProtocol drws = login("0204", "secret");
        ParamForGetDirectServer p = new ParamForGetDirectServer();
        // The client address is sent as given. The answer must echo the device's configured
        // server: IP, errno 0 as an int, and the port as the string "8181".
        p.clientip = "203.0.113.7";
        DrwsSvrInfo info = drws.GetDirectServer(p, listener);
        assertEquals("ok", info.getStatus());
        assertEquals(0, info.getErrno());
        assertEquals("127.0.0.1", info.getServerIP());
        assertEquals("8181", info.getPort());
    }

    @Test
    public void failureRepliesReachTheListenerWithTheirErrno() throws Exception {
        DrwsProtocol drws = login("0204", "secret");
        ParamForListFile missing = new ParamForListFile();
        missing.volid = "usb1_1";
        missing.path = "usb1_1%2Fnone";
        // A folder that does not exist gives null, with 9004 reported to the listener.
        assertNull(drws.listFile(missing, listener));
        ParamForAddDir add = new ParamForAddDir();
        add.volid = "usb1_1";
        add.path = "usb1_1";
        add.dirName = "Docs";
        // Adding a folder named like the existing Docs fails and reports 9102.
        assertFalse(drws.addDir(add, listener));
        ParamForGetDirectServer ds = new ParamForGetDirectServer();
        ds.clientip = "203.0.113.7";
        // This device has no direct server configured, so the call returns status fail with errno
        // 5105 and also reports 5105 to the listener.
        DrwsSvrInfo none = drws.GetDirectServer(ds, listener);
        assertEquals("fail", none.getStatus());
        assertEquals(5105, none.getErrno());
        // All three failures reached the listener, in call order.
        assertEquals(Arrays.asList(9004, 9102, 5105), errors);
    }

    @Test
    public void noAnswerGives9002AndAStoppedDeviceGivesNoList() throws Exception {
        DrwsProtocol drws = login("0204", "secret");
        // Kept before close so that a fresh init can be aimed at the port nobody answers on
        // anymore.
        int port = device.getPort();
        device.close();
        // With the device gone, listings come back as null rather than as empty lists.
        assertNull(drws.listRoot());
        ParamForListFile p = new ParamForListFile();
        p.volid = "usb1_1";
        p.path = "usb1_1";
        assertNull(drws.listFile(p, listener));
        SettingInfo info = new SettingInfo();
        info.setIp("127.0.0.1");
        info.setPort(port);
        // A client that gets no answer at init is expected to return 9002.
        assertEquals(9002L, new DrwsProtocol().init(info, listener));
    }

    /** The device checks tok, the upload token and the GetFile URL by the rules of its version. */
    @Test
    public void tokenFollowsTheVersionRules() throws Exception {
        for (String version : new String[] { "0190", "0200", "0204" }) {
            // Clearing the field makes login start a fresh device with this version. The finally
            // below closes that device before the next round starts.
            device = null;
            DrwsProtocol drws = login(version, "secret");
            try {
                ParamForListFile p = new ParamForListFile();
                p.volid = "usb1_1";
                p.path = "usb1_1%2FMusic";
                // The version is the assert message, so a failure shows which version's rules
                // broke.
                assertEquals(version, Arrays.asList("song.mp3"), names(drws.listFile(p, listener)));
                Context context = RuntimeEnvironment.getApplication();
                List<Long> ids = drws.getFileWithDM(context, Arrays.asList(item(3, "song.mp3",
                        tmp.getRoot() + "/s" + version, "usb1_1%2FMusic%2Fsong.mp3")), listener);
                ShadowDownloadManager sdm = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
                // Takes the last ID in the returned list, the one this round just queued.
                assertEquals(version, "200:la la", fetch(shadowOf(sdm.getRequest(ids.get(ids.size() - 1))).getUri().toString(), null));

                // An empty file named after the version, so each round's upload lands under its
                // own name in Docs.
                File up = tmp.newFile("v" + version + ".txt");
                final List<Long> done = new ArrayList<Long>();
                drws.uploadFile("usb1_1", new ArrayList<DrwsFilePath>(Arrays.asList(item(4, up.getName(), up.getPath(), "usb1_1%2FDocs"))),
                        new IDrwsListener() {
                            public void progress(int id, int pr) {
                            }

                            public void taskCompleted(long id, String r, String l) {
                                done.add(id);
                            }

                            public void error(int id, String s) {
                                errors.add(id);
                            }
                        });
                long end = System.currentTimeMillis() + 10000;
                // Waits for completion or for the first error, at most 10 seconds. errors is
                // shared with earlier rounds, so any earlier error also ends the wait and fails
                // this round.
                while (done.isEmpty() && errors.isEmpty() && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
                assertTrue(version, new File(vol, "Docs/" + up.getName()).isFile());
                assertTrue(version, errors.isEmpty());
            } finally {
                device.close();
            }
        }
    }
}
