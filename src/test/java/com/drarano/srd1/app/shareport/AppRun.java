/*
 * Helpers used by the Robolectric tests and the start command to put the app into a known state
 * and look at it. system calls fresh to reset the app's static state, grants the permissions,
 * turns Wi-Fi on, and registers SharePortService, MusicService and DownloadQueueService so
 * bindService hands over their binders. end destroys exactly the services bindOnRequest created.
 * waitFor and idle advance the main looper in 50 ms steps while real time passes, so work posted
 * to the main thread and the app's background threads both move on. screen and png turn the
 * current window into text and into an image.
 */
package com.drarano.srd1.app.shareport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.drarano.srd1.app.shareport.page.FlowPage;
import com.drarano.srd1.app.shareport.page.MusicPage;
import com.drarano.srd1.app.shareport.service.DownloadQueueService;
import com.drarano.srd1.app.shareport.service.MusicService;
import com.drarano.srd1.app.shareport.service.SharePortService;
import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What the tests and the start command need around the app: the system's part (permissions,
 * Wi-Fi, service binding, the main looper and its clock), a fresh start of the app's process-wide
 * state, and a print and a picture of the screen.
 */
final class AppRun {
    /**
     * Granted all together through the shadow application in system.
     */
    static final String[] PERMISSIONS = { Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION };

    private AppRun() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The system's part of a start: permissions granted, Wi-Fi up, services bound on request. */
    static void system() throws Exception {
        // Runs first so statics left by an earlier test in the same process don't reach the
        // services created below.
        fresh();
        shadowOf(app()).grantPermissions(PERMISSIONS);
        wifi(true);
        bindOnRequest(SharePortService.class);
        bindOnRequest(MusicService.class);
        bindOnRequest(DownloadQueueService.class);
    }

    /** Wi-Fi connected (with the loopback address as the phone's) or no network at all. */
    static void wifi(boolean connected) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected gives an active Wi-Fi network in CONNECTED state; not connected sets the
        // active network to null.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(connected);
        // A new WifiInfo on every call; only a connected one gets the loopback address, so
        // switching off also drops the old address.
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (connected)
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wm).setConnectionInfo(info);
    }

    /**
     * Every controller bindOnRequest has built; static, so it outlives one test and is emptied
     * only by end.
     */
    static final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();

    /** As the system does for bindService: the service is created and its binder handed over. */
    static <T extends Service> T bindOnRequest(Class<T> cls) {
        // create runs the service's onCreate before onBind is asked for the binder that
        // bindService will deliver.
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        services.add(controller);
        Intent intent = new Intent(app(), cls);
        // The intent names the service's class, so an app bindService with an equal explicit
        // intent gets this binder.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), cls),
                controller.get().onBind(intent));
        return controller.get();
    }

    /** The process ends: its services are destroyed (which ends their background tasks). */
    static void end() {
        // Destroys every service in the order bound, then clears the list so the next end doesn't
        // destroy them a second time.
        for (ServiceController<? extends Service> c : services)
            c.destroy();
        services.clear();
    }

    /** FM keeps the app's state in statics for the life of the process: each run starts afresh. */
    static void fresh() throws Exception {
        // Each FM setting is put back to its start value for the run; a new static in FM needs a
        // line here, or its value leaks from one test to the next.
        FM.setUserData(null);
        FM.setLinkState(0);
        FM.getInstance().setFavoriteOnly(false);
        FM.getInstance().setLogout(false);
        FM.getInstance().setDownloadService(null);
        FM.setCombineDevice(null);
        FM.setMyDlinkDeviceList(null);
        FM.setDeviceList(null);
        FM.setMdnsList(null);
        FM.setFavCtrl(null);
        FM.setTechMode(false);
        FM.setKeepChangePortInfo(null);
        FM.setKeepDevice(null);
        FM.setDoNotReConnect(true);
        FM.setIsTunnelErr(false);
        FM.setIsOpenFile(false);
        FM.setShowLoginString(false);
        FM.setMusicService(null);
        FM.setMusicServiceCtrl(null);
        Main.IS_MYDLINK_APP = true;
        // The shared SettingInfo is changed in place, not replaced, so any holder of it sees the
        // reset values.
        SettingInfo si = FM.getInstance().getSettingInfo();
        si.setId("admin");
        si.setPwd("");
        si.setIp("");
        si.setPort(8181);
        si.setMydlinkAccount("");
        si.setMydlinkPwd("");
        // the FileProvider keeps its roots, the last run's storage folder, for the process's life too
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // and the pages their last selection count
        Field selected = FlowPage.class.getDeclaredField("mLastSelCnt");
        selected.setAccessible(true);
        selected.setInt(null, 0);
        // the music player's modes and track, the playlists and the one last opened
        for (String mode : new String[] { "mReptCnt", "mIsRandomMode", "mIsPlaying", "mOnPauseEvent", "mIsPlayFromList",
                "mRemotePathKeep" }) {
            // Each named field must exist on MusicPage and be static, since it is read and written
            // with a null target.
            Field f = MusicPage.class.getDeclaredField(mode);
            f.setAccessible(true);
            // int fields get 0, boolean fields false and anything else null; a field of another
            // primitive type would make set throw.
            f.set(null, f.getType() == int.class ? (Object) 0 : f.getType() == boolean.class ? (Object) false : null);
        }
        FM.setPlayList(null);
        FM.setSelPositionPlayList(-1);
        FM.setCurMusicPlayPath(null);
        FM.setMusicCurClick(-1);
    }

    /** Runs the main looper with its clock in step with real time until done or timeout (ms). */
    static boolean waitFor(Callable<Boolean> done, long timeoutMs) throws Exception {
        // Each step runs 50 ms of main-looper time, checks the condition, then sleeps 50 ms of
        // real time; a timeout of 20000 gives up to 400 steps.
        for (long t = 0; t < timeoutMs; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.call())
                return true;
            Thread.sleep(50);
        }
        // One last check after the loop, so a condition met during the final sleep still counts;
        // on timeout false is returned, nothing is thrown.
        return done.call();
    }

    static void idle(long ms) throws Exception {
        // A condition that is never met, so the looper and real time both run for the whole ms
        // given.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        }, ms);
    }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is looked at, and a dismissed one counts as none.
        return (d != null && d.isShowing()) ? d : null;
    }

    /** The texts the screen shows: the activity's visible views, then a dialog on top of it. */
    static String screen(Activity a) {
        // Texts are joined with " | " in view-tree order, the dialog's after a " | dialog:"
        // marker.
        StringBuilder sb = new StringBuilder();
        texts(a.getWindow().getDecorView(), sb);
        Dialog d = dialog();
        if (d != null) {
            sb.append(" | dialog:");
            texts(d.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        // Both INVISIBLE and GONE views are skipped together with everything inside them.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // Empty texts are left out, so they add no empty separators.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
        // An AdapterView with no adapter is not walked into; every other ViewGroup's children are,
        // in child order.
        if (v instanceof ViewGroup && !(v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() == null)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                texts(g.getChildAt(i), sb);
        }
    }

    /** Draws the activity's window onto a bitmap and writes it as target/<name>.png. */
    static File png(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, as a window not yet laid out has; the
        // size is then at least 1 × 1.
        Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // Relative to the working directory, which is created if missing.
        File out = new File("target", name + ".png");
        out.getParentFile().mkdirs();
        // The quality argument has no effect on PNG output, which is lossless.
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }
}
