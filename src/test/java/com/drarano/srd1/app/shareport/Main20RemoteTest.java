/*
 * Tests Main20's remote paths end to end on loopback. cloud() starts the cloud service;
 * remoteDevice() starts a device behind a relay that is registered at a signalling server;
 * filterList and network set what the app reads from the phone. launch starts Main20 and waits for
 * it to settle, and signIn types the account in Settings and waits again; tests then pick a device
 * from DevicePage2 and wait for a direct or tunnel link. The cloud, signal and site fields let
 * tests check and change server state, such as bids, sign-ins, sent mail or a device going
 * unready.
 */
package com.drarano.srd1.app.shareport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.drarano.srd1.app.shareport.page.DevicePage2;
import com.drarano.srd1.app.shareport.page.FolderPage;
import com.drarano.srd1.app.shareport.page.SettingPage;
import com.drarano.srd1.app.shareport.page.WebCamPage;
import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;

import standin.camera.IpCamera;
import standin.cloud.CloudService;
import standin.device.DrwsDevice;
import standin.publicip.PublicIpService;
import standin.tunnel.RelayServer;
import standin.tunnel.SignalServer;

/**
 * The remote jobs from Main20's start: the cloud account typed in Settings (the only way the app
 * gets it, see FM.ENCRYPTION_KEY), the cloud service, the signalling site, the relay and the
 * public-IP services as stand-ins on loopback, the storage device behind them.
 */
public class Main20RemoteTest extends AppTest {
    /**
     * Set by cloud(); tests read its sign-in count and outbox, or expire its next token.
     */
    CloudService cloud;
    PublicIpService publicIp;
    SignalServer signal;
    /**
     * The device's entry at the signalling site; a10 sets its ready flag to false to make the
     * device unreachable.
     */
    SignalServer.SiteDevice site;

    CloudService cloud() throws Exception {
        cloud = new CloudService(CloudService.ACCOUNTS);
        cloud.start();
        // Stopped after the test through open.
        open.add(new AutoCloseable() {
            public void close() {
                cloud.stop();
            }
        });
        return cloud;
    }

    /** The storage device behind the relay, signed in at the signalling site as cloud device no. */
    DrwsDevice remoteDevice(int no, int port) throws Exception {
        // Each device gets its own empty root; port 0 lets the system choose, and a8 passes 8080
        // for a fixed port.
        DrwsDevice nas = new DrwsDevice(tmp.newFolder(), "admin").bind("127.0.0.1", port).start();
        open.add(nas);
        final RelayServer relay = new RelayServer("127.0.0.5", true, 0);
        // The relay knows the device as PEER plus the number, such as PEER30000001; the site entry
        // below uses the same id.
        relay.attachDevice("PEER" + no, "127.0.0.1");
        signal = new SignalServer("127.0.0.4", 80, relay);
        open.add(new AutoCloseable() {
            public void close() {
                signal.close();
                relay.close();
            }
        });
        // Registered under the cloud device number, with the peer id and the key "a" plus the
        // number.
        site = signal.addDevice(no, "PEER" + no, "a" + no, 0x200);
        // The site reports the device's own port twice, each time alongside 4433.
        site.sharePort = new int[] {nas.getPort(), 4433, nas.getPort(), 4433};
        // A public-IP service starts with every remote device; a8 and a9 read its answer counts.
        publicIp = new PublicIpService();
        open.add(publicIp);
        return nas;
    }

    /** The filter list the native filter library keeps in the app's folder, read by a fresh filter control. */
    static void filterList(String lines) throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "_tmp");
        dir.mkdirs();
        // The file goes to Download/_tmp/filterlist.
        Files.write(new File(dir, "filterlist").toPath(), lines.getBytes(StandardCharsets.UTF_8));
        Field control = FM.class.getDeclaredField("mFilterCtl");
        control.setAccessible(true);
        // The static field is cleared through reflection, which set(null, null) allows because it
        // needs no instance; without this a cached control would keep the previous list.
        control.set(null, null);
    }

    /** The phone's network as the system reports it: Wi-Fi, mobile data only, or none. */
    static void network(String kind) throws Exception {
        // Wi-Fi is on only for "wifi"; "mobile" then makes the active network a connected mobile
        // one, and any other string leaves no network.
        AppRun.wifi(kind.equals("wifi"));
        if (kind.equals("mobile")) {
            ConnectivityManager cm = (ConnectivityManager) AppRun.app().getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        }
    }

    /** Main20 started from the launcher, its first flow settled and its notice closed. */
    ActivityController<Main20> launch() throws Exception {
        // setup drives create, start and resume; the result of the wait is not checked, so a flow
        // that does not settle in 30000 ms still lets the test go on.
        ActivityController<Main20> launch = Robolectric.buildActivity(Main20.class).setup();
        final Main20 main = launch.get();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return settled(main);
            }
        }, 30000);
        // A notice left by the first flow is closed, so later dialog checks start with none on
        // screen.
        if (AppRun.dialog() != null)
            AppRun.dialog().dismiss();
        return launch;
    }

    /** The cloud account typed in Settings and applied; the flow runs again with it until it settles. */
    static void signIn(final Main20 main, String email, String password) throws Exception {
        main.mBtnSetting.performClick();
        SettingPage settings = next(main, SettingPage.class);
        SettingPageTest.type(settings, R.id.editMydlinkAccount, email);
        SettingPageTest.type(settings, R.id.editMydlinkPassword, password);
        SettingPageTest.click(settings, R.id.btnApply);
        // The applied result must reach Main20 before its flow can run again with the account.
        returnResult(settings, main);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return settled(main);
            }
        }, 60000);
    }

    static void waitUntil(Callable<Boolean> done, long ms) throws Exception {
        // Unlike the wait in launch, a timeout fails the test.
        assertTrue(AppRun.waitFor(done, ms));
    }

    static boolean shows(Activity a, String text) {
        // Matches anywhere in the whole text AppRun.screen gathers for the activity.
        return AppRun.screen(a).contains(text);
    }

    /** Picks a row of the device list and waits for the list to hand back to Main20. */
    static void pick(final DevicePage2 list, int row, Main20 main) throws Exception {
        shadowOf((ListView) list.findViewById(R.id.listDevice)).performItemClick(row);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The list must finish on its own after the row is picked; returnResult then
                // passes the choice to Main20.
                return list.isFinishing();
            }
        }, 60000);
        returnResult(list, main);
    }

    /** The OK button of the notice on screen. */
    static void ok() throws Exception {
        ((AlertDialog) AppRun.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle(100);
    }

    static boolean linked(Main20 main, int state) {
        // All three must hold: the state matches, the carousel lock is off and the loading spinner
        // is not visible.
        return FM.getLinkState() == state && !main.mCategoryLock && main.mProgLoading.getVisibility() != View.VISIBLE;
    }

    /** Waits until Main20 is linked in the given state (2 direct, 4 tunnel), the carousel unlocked. */
    static void awaitLinked(final Main20 main, final int state, long ms) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return linked(main, state);
            }
        }, ms);
    }

    /** The user leaves the app (another app comes to the front) and comes back to it. */
    static void leaveAndComeBack(ActivityController<Main20> launch) throws Exception {
        // The process reads as cached before pause and stop and as foreground before restart and
        // resume, so a check of whether the app is in front sees the matching state at each step.
        appInFront(false);
        launch.pause().stop();
        AppRun.idle(200);
        appInFront(true);
        launch.restart().resume();
    }

    static void appInFront(boolean front) {
        ActivityManager am = (ActivityManager) AppRun.app().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(
                AppRun.app().getPackageName(), android.os.Process.myPid(), null);
        p.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // This single entry, for this package and pid, replaces whatever process list the shadow
        // reported.
        shadowOf(am).setProcesses(Collections.singletonList(p));
    }

    @Test
    public void a6_theAccountsDevicesAreFilteredMergedWithTheLanOnesAndListed() throws Exception {
        cloud();
        filterList("NAS-0 f\n");
        // No network while Main20 starts; Wi-Fi comes only after both LAN devices listen on port
        // 8182.
        network("none");
        Main20 main = launch().get();
        // on the LAN: one device the app logs in to, and the cloud's "Garage" under another admin password
        device("127.0.0.1", "", "NAS-1", MAC, 8182);
        device("127.0.0.10", "secret", "NAS-2", "00:AA:11:BB:22:D0", 8182);
        network("wifi");
        // the token of this sign-in has expired by the time the app asks for the device list
        cloud.expireNextToken();
        signIn(main, "family@example.com", "cloud-pass4");

        DevicePage2 list = next(main, DevicePage2.class);
        AppRun.idle(500);
        // the cloud's "Den" is the LAN's NAS-1 (same MAC), "Old Box" a filtered model, the LAN's NAS-2
        // (no login) gives way to the cloud's "Garage"
        assertTrue(AppRun.screen(list), shows(list, "Devices | Garage | NAS-1/30000006 | NAS-1 | Ready | "));
        // Of the two LAN devices, only one stays in the combined device's mDNS list.
        assertEquals(1, FM.getCombineDevice().getMdnsDeviceList().size());
        // one new sign-in brought the list
        assertEquals(2, cloud.signIns());
    }

    @Test
    public void a6_onMobileDataTheAccountsDevicesAloneAreListed_aWrongPasswordLeavesFavouritesOnly() throws Exception {
        cloud();
        filterList("NAS-0 f\n");
        network("mobile");
        Main20 main = launch().get();

        signIn(main, "family@example.com", "wrong-pass");
        assertTrue(shows(main, main.getString(R.string.OnlyPlayLocal)));
        // A wrong password leaves only local play: the notice shows OnlyPlayLocal and the carousel
        // stays locked.
        assertTrue(main.mCategoryLock);
        AppRun.dialog().dismiss();

        signIn(main, "family@example.com", "cloud-pass4");
        DevicePage2 list = next(main, DevicePage2.class);
        AppRun.idle(500);
        assertTrue(AppRun.screen(list), shows(list, "Devices | Den | NAS-1/30000005 | Garage | NAS-1/30000006 | "));
        // On mobile data the mDNS list is null, not empty.
        assertNull(FM.getCombineDevice().getMdnsDeviceList());
    }

    @Test
    public void a7_aPickedCloudDeviceIsReachedThroughTheRelayTunnel_anOfflineOneIsRefused() throws Exception {
        cloud();
        DrwsDevice nas = remoteDevice(30000001, 0);
        // A 10-byte notes.txt that the folder page must list through the tunnel at the end.
        Files.write(new File(nas.getRoot(), "notes.txt").toPath(), new byte[10]);
        network("mobile");
        final Main20 main = launch().get();
        signIn(main, "owner@example.com", "cloud-pass1");

        DevicePage2 list = next(main, DevicePage2.class);
        AppRun.idle(500);
        assertTrue(AppRun.screen(list), shows(list, "Devices | Home NAS | NAS-1/30000001 | Travel | NAS-1/30000002 | "));
        // Row 1 is Travel: the offline notice shows, OK closes the list and Main20 stays locked.
        shadowOf((ListView) list.findViewById(R.id.listDevice)).performItemClick(1);
        AppRun.idle(200);
        assertTrue(shows(list, main.getString(R.string.offlineDev)));
        ok();
        assertTrue(list.isFinishing());
        returnResult(list, main);
        assertTrue(main.mCategoryLock);

        // the account typed before is not kept (see FM.ENCRYPTION_KEY): the user types it again
        signIn(main, "owner@example.com", "cloud-pass1");
        pick(next(main, DevicePage2.class), 0, main);
        // Up to 30000 ms for link state 4.
        awaitLinked(main, 4, 30000);
        // DRWS goes to the tunnel's local port, which the relay joins to the device
        SettingInfo si = FM.getInstance().getSettingInfo();
        assertEquals("127.0.0.1", si.getIp());
        assertNotEquals(nas.getPort(), si.getPort().intValue());
        // Exactly one bid is held at the signalling server; a8 expects none once its direct login
        // holds.
        assertEquals(1, signal.getBids().size());

        // Position 3 is the folders tile, as ContentTest.FOLDERS.
        main.mGallery.performItemClick(null, 3, 3);
        final FolderPage folder = next(main, FolderPage.class);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shows(folder, "USB1");
            }
        }, 10000);
        // the page lists in its paged or its plain list, by the device's API and the link
        ListView rows = (ListView) folder.findViewById(R.id.listViewBaseLegacy);
        shadowOf(rows.isShown() ? rows : (ListView) folder.findViewById(R.id.listViewBase)).performItemClick(0);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shows(folder, "notes.txt");
            }
        }, 10000);
    }

    @Test
    public void a8_afterTheTunnelLoginThePublicAddressLeadsToADirectLogin() throws Exception {
        cloud();
        // the device's direct server is open at 8080, the first port the app wishes for
        remoteDevice(30000001, 8080).directServer("127.0.0.1", 8080);
        network("mobile");
        final Main20 main = launch().get();
        signIn(main, "owner@example.com", "cloud-pass1");

        pick(next(main, DevicePage2.class), 0, main);
        awaitLinked(main, 2, 40000);
        assertEquals("127.0.0.1:8080", FM.getInstance().getSettingInfo().getIp() + ":" + FM.getInstance().getSettingInfo().getPort());
        // The public-IP service's answer count at index 1 is exactly 1.
        assertEquals(1, publicIp.answers()[1]);
        // the tunnel is given back once the direct login holds
        assertTrue(signal.getBids().isEmpty());
        // One root is listed through the direct link.
        assertEquals(1, FM.getDrws().listRoot().size());
    }

    @Test
    public void a9_anExpiredAccountStopsAtItsNotice_anUnverifiedOneResendsItsEmailAndGoesOn() throws Exception {
        cloud();
        DrwsDevice nas = remoteDevice(30000003, 0);
        nas.directServer("127.0.0.1", nas.getPort());
        // No network at launch, then Wi-Fi before the sign-in.
        network("none");
        final Main20 main = launch().get();
        network("wifi");
        signIn(main, "expired@example.com", "cloud-pass3");
        String expired = main.getString(R.string.sign_in_email_verify_expired_title);
        assertTrue(AppRun.screen(main), shows(main, expired));
        // OK on the expired notice leads to the OnlyPlayLocal notice.
        main.mDlgWM.findViewById(R.id.btnOK).performClick();
        assertTrue(shows(main, main.getString(R.string.OnlyPlayLocal)));
        AppRun.dialog().dismiss();
        // the device list stays closed to it
        main.mBtnLogout.performClick();
        AppRun.idle(200);
        // The logout button shows the expired notice again and starts no activity.
        assertTrue(shows(main, expired));
        assertNull(shadowOf(main).getNextStartedActivity());
        main.mDlgWM.dismiss();

        signIn(main, "unverified@example.com", "cloud-pass2");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The not-verified title is read from the shadow of mDlgWM once it shows.
                return main.mDlgWM.isShowing() && main.getString(R.string.sign_in_email_not_verified_title)
                        .equals(String.valueOf(shadowOf(main.mDlgWM).getTitle()));
            }
        }, 10000);
        // Cancel on that dialog must put the address into the cloud's outbox.
        main.mDlgWM.findViewById(R.id.btnCancel).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return cloud.outbox().contains("unverified@example.com");
            }
        }, 10000);
        // its only device is reached through the tunnel, then directly at the address the check-IP page gave
        awaitLinked(main, 2, 40000);
        assertEquals(1, publicIp.answers()[0]);
        // The direct port is the device's own, since its direct server was opened on that same
        // port.
        assertEquals(nas.getPort(), FM.getInstance().getSettingInfo().getPort().intValue());
    }

    @Test
    public void a10_backInTheAppTheLanDeviceIsFoundAgain() throws Exception {
        DrwsDevice nas = device("127.0.0.1", "", "NAS-1", MAC);
        // Built directly rather than through launch: no cloud and no network change, and the wait
        // is for the carousel to unlock.
        ActivityController<Main20> launch = Robolectric.buildActivity(Main20.class).setup();
        final Main20 main = launch.get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return unlocked(main);
            }
        }, 30000);
        // while the user is away the device starts again, at another address
        nas.close();
        // Port 0 takes a new port, so the expected port is read from nas afterwards.
        nas.bind("127.0.0.10", 0).start();
        leaveAndComeBack(launch);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return FM.getInstance().getSettingInfo().getIp().equals("127.0.0.10") && unlocked(main);
            }
        }, 20000);
        assertEquals(nas.getPort(), FM.getInstance().getSettingInfo().getPort().intValue());
        AppRun.idle(1000);
        assertEquals(1, FM.getDrws().listRoot().size());
    }

    @Test
    public void a10_backInTheAppTheTunnelIsBuiltAgain_orItsErrorShown() throws Exception {
        cloud();
        remoteDevice(30000001, 0);
        network("mobile");
        ActivityController<Main20> launch = launch();
        final Main20 main = launch.get();
        signIn(main, "owner@example.com", "cloud-pass1");
        pick(next(main, DevicePage2.class), 0, main);
        awaitLinked(main, 4, 30000);
        // The first tunnel's bids, kept to tell a new bid from the old one.
        final Set<String> first = signal.getBids();

        leaveAndComeBack(launch);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Exactly one bid, different from the first, with the tunnel link in place: the
                // tunnel was built again on return.
                return signal.getBids().size() == 1 && !signal.getBids().equals(first) && linked(main, 4);
            }
        }, 30000);
        assertEquals(1, FM.getDrws().listRoot().size());

        // the device has left the signalling site meanwhile
        site.ready = false;
        leaveAndComeBack(launch);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shows(main, main.getString(R.string.QueryIpError));
            }
        }, 30000);
        // The QueryIpError notice carries the DEVICE_NOT_READY code.
        assertTrue(AppRun.screen(main), shows(main, "DEVICE_NOT_READY"));
        ok();
        // After OK the carousel is locked and the link state is 0.
        assertTrue(main.mCategoryLock);
        assertEquals(0, FM.getLinkState());
    }

    @Test
    public void a10_backInTheAppTheDirectLoginIsMadeAgain_orItsErrorShown() throws Exception {
        cloud();
        DrwsDevice nas = remoteDevice(30000001, 8080).directServer("127.0.0.1", 8080);
        network("mobile");
        ActivityController<Main20> launch = launch();
        final Main20 main = launch.get();
        signIn(main, "owner@example.com", "cloud-pass1");
        pick(next(main, DevicePage2.class), 0, main);
        awaitLinked(main, 2, 40000);

        leaveAndComeBack(launch);
        AppRun.idle(300);
        awaitLinked(main, 2, 20000);
        // The direct link comes back with no dialog, and sharePortService lists one root.
        assertNull(AppRun.dialog());
        assertEquals(1, main.sharePortService.getDrws().listRoot().size());

        nas.close();
        // With the device closed, coming back must show the err9002 notice.
        leaveAndComeBack(launch);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shows(main, main.getString(R.string.err9002));
            }
        }, 30000);
        ok();
        assertTrue(main.mCategoryLock);
        assertEquals(0, FM.getLinkState());
    }

    /**
     * ShadowScreenSurfaceView stands for the view that draws the live view; its screen bitmap
     * holds the drawn frames the test reads.
     */
    @Test
    @Config(shadows = ShadowScreenSurfaceView.class)
    public void a14_theCameraTileShowsTheLiveStream_andTheCameraClockIsSet() throws Exception {
        filterList("DCS-300 t\n");
        // the camera's web pages on the device's address, its live view on the port WebCamPage asks
        open.add(new IpCamera(InetAddress.getByName("127.0.0.1"), 80));
        open.add(new IpCamera(InetAddress.getByName("127.0.0.1"), 8185));
        device("127.0.0.1", "", "NAS-1", MAC);
        final Main20 main = startMain20();
        assertTrue(unlocked(main));
        // Seven tiles; the camera tile is the seventh, at index 6.
        assertEquals(7, main.mGallery.getCount());
        assertEquals(main.getString(R.string.ipcam), main.mCategory.get(6));
        String clock = new String(readAll(new URL("http://127.0.0.1/config/datetime.cgi").openStream()), StandardCharsets.UTF_8);
        // The camera's datetime page must hold today's date in LocalDate's yyyy-MM-dd form, which
        // shows the app set the clock.
        assertTrue(clock, clock.contains("date=" + LocalDate.now()));

        main.mGallery.performItemClick(null, 6, 6);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        }, 10000);
        WebCamPage cam = next(main, WebCamPage.class);
        // The content frame's first child is the view whose shadow holds the bitmap.
        final Bitmap screen = ((ShadowScreenSurfaceView) Shadow.extract(
                ((ViewGroup) cam.findViewById(android.R.id.content)).getChildAt(0))).screen;
        // the camera's picture: a dark blue-green field
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                int c = screen.getPixel(160, 40);
                // Polls the pixel at (160, 40) until each channel is within 11 of red 40, green
                // 60, blue 60.
                return Math.abs(Color.red(c) - 40) < 12 && Math.abs(Color.green(c) - 60) < 12 && Math.abs(Color.blue(c) - 60) < 12;
            }
        }, 10000);
        cam.onPause();
    }

    static byte[] readAll(InputStream in) throws Exception {
        // try-with-resources closes the stream passed in, even when a read fails.
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads 4096 bytes at a time and stops when read returns -1 or 0.
            for (int n; (n = i.read(buf)) > 0;)
                out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
