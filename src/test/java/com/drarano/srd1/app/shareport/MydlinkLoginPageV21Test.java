package com.drarano.srd1.app.shareport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.drarano.srd1.app.shareport.ctrl.MyDlinkDevice;
import com.drarano.srd1.app.shareport.page.DevicePage;
import com.drarano.srd1.app.shareport.page.HelpPage;
import com.drarano.srd1.app.shareport.page.MydlinkLoginPageV21;
import com.drarano.srd1.app.shareport.page.SettingPageForTest;
import com.drarano.srd1.lib.protocol.mydlink.DeviceParserV100;
import com.drarano.srd1.lib.protocol.mydlink.SupportDevice;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.Callable;

import standin.cloud.CloudService;
import standin.legacy.DeviceCatalogue;
import standin.legacy.LegacySignIn;

/**
 * L3: the login page started on its own, its local (mDNS) and cloud (legacy sign-in) logins, and its
 * help page's way to the test settings.
 */
public class MydlinkLoginPageV21Test extends AppTest {
    /**
     * The legacy sign-in host and the device catalogue. (The system's part, the phone's trust in
     * the sign-in host's certificate, is the test JVM's trust store: surefire's argLine.)
     */
    static AutoCloseable legacyCloud() throws Exception {
        final LegacySignIn signIn = new LegacySignIn(CloudService.ACCOUNTS).start();
        final DeviceCatalogue catalogue = new DeviceCatalogue(DeviceCatalogue.FOLDER).start();
        return new AutoCloseable() {
            public void close() {
                signIn.stop();
                catalogue.stop();
            }
        };
    }

    @Before
    public void startCloud() throws Exception {
        open.add(legacyCloud());
    }

    static MydlinkLoginPageV21 startLogin() {
        return Robolectric.buildActivity(MydlinkLoginPageV21.class).setup().get();
    }

    static boolean started(final Activity from) throws Exception {
        return AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        }, 30000);
    }

    @Test
    public void l3_localLoginFindsTheDeviceAndOpensMain() throws Exception {
        device("127.0.0.1", "secret", "NAS-1", MAC);
        MydlinkLoginPageV21 login = startLogin();
        SettingPageTest.click(login, R.id.btnLocalLogin);
        SettingPageTest.type(login, R.id.editAdminPwd, "secret");
        SettingPageTest.click(login, R.id.btnLogin);

        assertTrue(started(login));
        assertEquals(1, FM.getLinkState());
        final Main main = next(login, Main.class);
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MainTest.loggedIn(main);
            }
        }, 20000));
        assertEquals("secret", FM.getInstance().getSettingInfo().getPwd());
    }

    /** The login page's cloud sign-in, up to the device list it opens. */
    static DevicePage cloudDevices(String email, String password) throws Exception {
        MydlinkLoginPageV21 login = startLogin();
        SettingPageTest.type(login, R.id.editAccount, email);
        SettingPageTest.type(login, R.id.editPwd, password);
        // a finger on Log in where the screen shows it, delivered through the window
        View logIn = login.findViewById(R.id.btnLogin);
        int[] at = new int[2];
        logIn.getLocationInWindow(at);
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
            login.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    at[0] + logIn.getWidth() / 2f, at[1] + logIn.getHeight() / 2f, 0));
        assertTrue(started(login));
        return next(login, DevicePage.class);
    }

    @Test
    public void l3_cloudLoginListsTheAccountsDevicesInDevicePage() throws Exception {
        DevicePage list = cloudDevices("owner@example.com", "cloud-pass1");
        AppRun.idle(500);
        String screen = AppRun.screen(list);
        System.out.println("DevicePage shows: " + screen);
        assertTrue(screen, screen.contains("Home NAS | NAS-1/30000001 | Travel | NAS-1/30000002"));
        List<MyDlinkDevice> devs = FM.getMyDlinkDeviceList();
        assertTrue(devs.get(0).isOnline());
        assertFalse(devs.get(1).isOnline());
    }

    @Test
    public void l3_withRememberSwitchedOffTheCloudAccountIsNotKept() throws Exception {
        MydlinkLoginPageV21 login = startLogin();
        View remember = login.findViewById(R.id.btnSwitch);
        remember.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        remember.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        SettingPageTest.type(login, R.id.editAccount, "owner@example.com");
        SettingPageTest.type(login, R.id.editPwd, "cloud-pass1");
        SettingPageTest.click(login, R.id.btnLogin);
        assertTrue(started(login));
        SharedPreferences kept = login.getSharedPreferences("LOGIN_INFO", 0);
        assertEquals("0", kept.getString("REMEMBER", ""));
        assertFalse(kept.contains("ACCOUNT"));
    }

    /** The catalogue lists a supported model whatever the order of its keys, with or without an mdpi icon. */
    @Test
    public void l3_theCatalogueListsASupportedModelWhateverItsKeysOrder() {
        DeviceParserV100 parser = new DeviceParserV100();
        parser.setSupportKeyword("mydlink_shareport");
        List<SupportDevice> listed = parser.getSupportDevice("{\"ver\":\"1.0\",\"router\":["
                + "{\"model\":\"NAS-2\",\"icon\":{\"xhdpi\":\"x2\",\"mdpi\":\"m2\"},\"support\":[\"mydlink_shareport\"]},"
                + "{\"model\":\"NAS-3\",\"support\":[\"mydlink_shareport\"],\"icon\":{\"xhdpi\":\"x3\"}}]}");
        assertEquals(2, listed.size());
        assertEquals("x2", listed.get(0).getXhdpi_path());
        assertEquals("x3", listed.get(1).getXhdpi_path());
    }

    @Test
    public void l3_aWrongCloudPasswordShowsItsNoticeThenFavouritesOnly() throws Exception {
        final MydlinkLoginPageV21 login = startLogin();
        SettingPageTest.type(login, R.id.editAccount, "owner@example.com");
        SettingPageTest.type(login, R.id.editPwd, "wrong");
        SettingPageTest.click(login, R.id.btnLogin);

        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.screen(login).contains(login.getString(R.string.loginMydlinkFail) + "[9006]");
            }
        }, 20000));
        ((AlertDialog) AppRun.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle(100);
        assertTrue(FM.getInstance().isFavoriteOnly());
        assertEquals(Main.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    static MotionEvent fingers(int action, int spread) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[4];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[4];
        for (int i = 0; i < 4; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 200 + (i < 2 ? -1 : 1) * spread + i;
            coords[i].y = 300 + i * 10;
        }
        return MotionEvent.obtain(0, 0, action, 4, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void l3_helpsSpreadGestureOpensTheTestSettingsWhoseApplySetsTechMode() throws Exception {
        MydlinkLoginPageV21 login = startLogin();
        SettingPageTest.click(login, R.id.btnHelp);
        final HelpPage help = next(login, HelpPage.class);
        SettingPageTest.click(help, R.id.btn_help_remote);
        assertEquals(help.getString(R.string.help_remote),
                ((TextView) help.findViewById(R.id.txt_help_content)).getText().toString());

        View image = help.findViewById(R.id.imgHelpInfo);
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 300, 0));
        image.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 20));
        image.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 60));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 300, 0));
        assertTrue(started(help));
        SettingPageForTest settings = next(help, SettingPageForTest.class);

        SettingPageTest.type(settings, R.id.editDomain, "nas.ddns.example");
        SettingPageTest.type(settings, R.id.editPort, "8181");
        SettingPageTest.click(settings, R.id.btnApply);
        assertTrue(settings.isFinishing());
        assertTrue(FM.isTechMode());
        assertEquals("nas.ddns.example", settings.getSharedPreferences("SETTINGS", 0).getString("DOMAIN", ""));
        assertEquals(Main.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
