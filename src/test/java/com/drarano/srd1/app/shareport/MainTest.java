package com.drarano.srd1.app.shareport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import com.drarano.srd1.app.shareport.page.WelcomePage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.concurrent.Callable;

import standin.device.DrwsDevice;

/**
 * L1: Main started on its own (an explicit intent), as the app without the cloud flag or in tech
 * mode runs it: mDNS, then DDNS, then the guessed router address.
 */
public class MainTest extends AppTest {

    /** Main started, run until its discovery and login settle. */
    static Main startMain() throws Exception {
        final Main main = Robolectric.buildActivity(Main.class).setup().get();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Either condition ends the wait: a hidden spinner means discovery finished, and a
                // dialog catches a failed run. So startMain returns early rather than after 30 s,
                // and callers still have to check loggedIn.
                return main.mProgLoading.getVisibility() != View.VISIBLE || AppRun.dialog() != null;
            }
        }, 30000);
        return main;
    }

    /** Logged in to the device: its roots listed, the carousel unlocked. */
    static boolean loggedIn(Main main) {
        // All of these must hold; a roots list that is null or empty means the device's storage
        // was never read, even if the spinner is gone.
        return !main.mCategoryLock && main.mProgLoading.getVisibility() != View.VISIBLE
                && FM.getInstance().getRootInfos() != null && !FM.getInstance().getRootInfos().isEmpty();
    }

    /** What Settings (SettingPageForTest) leaves: the device's port, a DDNS name or none. */
    static void settings(DrwsDevice nas, String domain) {
        // commit writes synchronously, so the values are stored before Main is built and reads
        // them. The port goes in as decimal text, and an empty domain stands for no DDNS name.
        AppRun.app().getSharedPreferences("SETTINGS", 0).edit().putString("DOMAIN", domain)
                .putString("PORT", String.valueOf(nas.getPort())).commit();
    }

    @Test
    public void l1_withoutTheCloudFlagTheSplashShowsAndMdnsFindsTheDevice() throws Exception {
        DrwsDevice nas = device("127.0.0.1", "", "NAS-1", MAC);
        // The flag is static and outlives the test, so it is set before Main is built.
        Main.IS_MYDLINK_APP = false;
        final Main main = Robolectric.buildActivity(Main.class).setup().get();
        final WelcomePage welcome = next(main, WelcomePage.class);
        assertEquals(R.drawable.shareport_portrait,
                shadowOf(welcome.findViewById(R.id.layout_welcome).getBackground()).getCreatedFromResId());

        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return loggedIn(main) && welcome.isFinishing();
            }
        }, 20000));
        System.out.println("Main shows: " + AppRun.screen(main));
        assertTrue(main.mIsMdnsConnected);
        assertEquals(nas.getPort(), FM.getInstance().getSettingInfo().getPort().intValue());
        assertEquals(View.VISIBLE, main.mBtnSetting.getVisibility());
    }

    @Test
    public void l1_inTechModeTheDdnsNameLeadsToTheDevice() throws Exception {
        DrwsDevice nas = device("127.0.0.1", "", "NAS-1", MAC);
        settings(nas, "nas.ddns.example");
        FM.setTechMode(true);
        Main main = startMain();

        assertTrue(loggedIn(main));
        assertFalse(Main.IS_MYDLINK_APP);
        assertTrue(main.mIsDDNSConnected);
        assertEquals("127.0.0.1", FM.getInstance().getSettingInfo().getIp());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void l1_whenTheDdnsNameDoesNotResolveTheGuessedRouterAddressIsTried() throws Exception {
        DrwsDevice nas = device("127.0.0.1", "", "NAS-1", MAC);
        settings(nas, "");
        // the system's part: the phone's own address on the Wi-Fi
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.20"));
        shadowOf((WifiManager) AppRun.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        FM.setTechMode(true);
        Main main = startMain();

        assertTrue(loggedIn(main));
        // The DDNS flag stays down, so the IP asserted below came from the router guess, not a
        // name.
        assertFalse(main.mIsDDNSConnected);
        assertEquals("127.0.0.1", FM.getInstance().getSettingInfo().getIp());
    }
}
