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

    File vol;
    DrwsDevice device;
    final List<Integer> errors = new ArrayList<Integer>();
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
        if (device != null)
            device.close();
    }

    void write(String rel, String text) throws Exception {
        File f = new File(vol, rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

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

    static List<String> names(List<DrwsFileInfo> list) {
        List<String> r = new ArrayList<String>();
        for (DrwsFileInfo f : list)
            r.add(f.getName());
        return r;
    }

    static ArrayList<String> encoded(String... names) {
        return new ArrayList<String>(Arrays.asList(names));
    }

    @Test
    public void p1_logInWithChallengeAndHmacThenSignedCommandsWork() throws Exception {
        DrwsProtocol drws = login("0204", "secret");
        assertEquals(Integer.valueOf(204), drws.getDrwsVer());
        assertTrue(drws.isNewDrwsAPI());
        assertEquals(1, drws.listRoot().size());
    }

    @Test
    public void p1_wrongPasswordGives5003() throws Exception {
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
        assertEquals(Arrays.asList("usb1_1"), roots.get(0).getNodeName());

        ParamForListFile p = new ParamForListFile();
        p.volid = "usb1_1";
        p.path = "usb1_1";
        List<DrwsFileInfo> top = drws.listFile(p, listener);
        assertEquals(Arrays.asList("Docs", "Movies", "Music", "Photos"), names(top));
        assertTrue(top.get(0).getType().contains(DrwsFileInfo.TYPE_FOLDER));

        p.path = "usb1_1%2FPhotos";
        p.sortType = "name";
        p.sortOrder = "desc";
        p.pageOffset = 1;
        p.maxCount = 2;
        List<DrwsFileInfo> page1 = drws.listFile(p, listener);
        assertEquals(Arrays.asList("c.png", "b.jpg"), names(page1));
        assertEquals(3, page1.get(0).getCount());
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
            assertEquals(e[0], Arrays.asList(e[1].split(",")), names(drws.listCategory(c, listener)));
        }
        ParamForListGategory c = new ParamForListGategory();
        c.filter = "photo";
        c.pageOffset = 2;
        c.maxCount = 2;
        List<DrwsFileInfo> photos2 = drws.listCategory(c, listener);
        assertEquals(Arrays.asList("c.png"), names(photos2));
        assertEquals("usb1_1%2FPhotos", photos2.get(0).getPath());
        assertTrue(errors.isEmpty());
    }
}
