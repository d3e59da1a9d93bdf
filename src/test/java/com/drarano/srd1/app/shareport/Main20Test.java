/*
 * Runs the Main20 start screen under Robolectric, from the runtime permission request through
 * device search, admin login and the tile carousel, on to the device list, music playback, Wi-Fi
 * loss and phone calls. Each test creates its own simulated devices with device(...) and starts
 * the activity with startMain20(), then checks the activity's fields and the shared FM state
 * directly. Pages that Main20 starts are fetched with next(...), and their results are handed back
 * with returnResult(...). AppRun.idle and AppRun.waitFor run the looper so the asynchronous search
 * and login steps can finish before the assertions.
 */
package com.drarano.srd1.app.shareport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.drarano.srd1.app.shareport.ctrl.MdnsDevice;
import com.drarano.srd1.app.shareport.page.DevicePage2;
import com.drarano.srd1.app.shareport.page.FavoritePage;
import com.drarano.srd1.app.shareport.page.MusicPage;
import com.drarano.srd1.app.shareport.page.SettingPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import standin.device.DrwsDevice;

public class Main20Test extends AppTest {

    @Test
    public void a1_startAsksForPermissionsThenBindsTheServicesAndSearches() throws Exception {
        // With every permission denied, the activity stops at the request: even after the looper
        // runs, no service is bound, which the null sharePortService shows.
        shadowOf(AppRun.app()).denyPermissions(AppRun.PERMISSIONS);
        Main20 asking = Robolectric.buildActivity(Main20.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(AppRun.PERMISSIONS, request.requestedPermissions);
        AppRun.idle(500);
        assertNull(asking.sharePortService);

        // Granting the same list lets a fresh activity bind all three services and start
        // searching, shown by the visible spinner and the search-device text, with six tiles in
        // the gallery.
        shadowOf(AppRun.app()).grantPermissions(AppRun.PERMISSIONS);
        Main20 main = Robolectric.buildActivity(Main20.class).setup().get();
        AppRun.idle(500);
        assertNotNull(main.sharePortService);
        assertNotNull(main.mMusicService);
        assertNotNull(main.mDownloadService);
        assertEquals(6, main.mGallery.getCount());
        assertEquals(View.VISIBLE, main.mProgLoading.getVisibility());
        assertEquals(main.getString(R.string.searchdevice), main.mTxtLoading.getText().toString());
        assertEquals(main.getString(R.string.devlist), main.mBtnLogout.getText().toString());
    }

    /** Also the start command: prints what the screen shows and writes target/main20.png. */
    @Test
    public void a2_findsTheDeviceLogsInAsAdminAndUnlocksTheCarousel() throws Exception {
        // The second argument is the device's admin password; left empty, login succeeds here,
        // while the next test shows that "secret" is refused.
        DrwsDevice nas = device("127.0.0.1", "", "NAS-1", MAC);
        Main20 main = startMain20();

        // The printed lines are for a person reading the run; only the assertions below decide the
        // result.
        System.out.println("Main20 shows: " + AppRun.screen(main));
        System.out.println("link state " + FM.getLinkState() + " to " + FM.getInstance().getSettingInfo().getIp() + ":"
                + FM.getInstance().getSettingInfo().getPort() + ", carousel " + (main.mCategoryLock ? "locked" : "unlocked")
                + ", tiles " + main.mCategory + ", volume " + FM.getInstance().getRootInfos().get(0).getVolname());
        System.out.println("picture: " + AppRun.png(main, "main20").getAbsolutePath());

        assertTrue(unlocked(main));
        // The saved setting carries the discovered device's port, and the first root volume
        // reported after login is USB1.
        assertEquals(nas.getPort(), FM.getInstance().getSettingInfo().getPort().intValue());
        assertEquals("USB1", FM.getInstance().getRootInfos().get(0).getVolname());
        assertEquals(View.VISIBLE, main.mImgRadioColor.getVisibility());
        // No dialog may remain open after a clean login.
        assertNull(AppRun.dialog());
    }

    @Test
    public void a2_wrongAdminPasswordShowsAuthAdminFailWithSetup() throws Exception {
        // With the wrong password the carousel stays locked and the link state stays 0, while the
        // dialog's OK button is relabelled setup.
        device("127.0.0.1", "secret", "NAS-1", MAC);
        Main20 main = startMain20();

        assertTrue(main.mDlgWM.isShowing());
        assertTrue(AppRun.screen(main).contains(main.getString(R.string.AuthAdminFail)));
        Button setup = (Button) main.mDlgWM.findViewById(R.id.btnOK);
        assertEquals(main.getString(R.string.setup), setup.getText().toString());
        assertTrue(main.mCategoryLock);
        assertEquals(0, FM.getLinkState());

        // Clicking setup must start SettingPage, read from the shadow's record of the next started
        // intent.
        setup.performClick();
        assertEquals(SettingPage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void a2_noDeviceOnFirstInstallShowsTheSetupNotice() throws Exception {
        // With no device created and no stored settings, the first-install notice appears, and the
        // carousel locks on position 4, the favourites tile (see a25).
        Main20 main = startMain20();

        assertTrue(main.mDlgWM.isShowing());
        String screen = AppRun.screen(main);
        assertTrue(screen, screen.contains(main.getString(R.string.message_a_title)));
        assertEquals(main.getString(R.string.setup),
                ((Button) main.mDlgWM.findViewById(R.id.btnOK)).getText().toString());
        assertTrue(main.mCategoryLock);
        assertEquals(4, main.mGallery.getSelectedItemPosition());
    }

    @Test
    public void a3_twoDevicesAreListedAndThePickedOneLogsIn() throws Exception {
        // Both devices get the extra port 8182; with two found, Main20 opens DevicePage2 instead
        // of logging in to one directly.
        device("127.0.0.1", "", "NAS-1", "00:11:22:33:44:01", 8182);
        DrwsDevice second = device("127.0.0.10", "", "NAS-2", "00:11:22:33:44:02", 8182);
        Main20 main = startMain20();

        final DevicePage2 list = next(main, DevicePage2.class);
        AppRun.idle(1000);
        String screen = AppRun.screen(list);
        // The screen text joins each row's name and status with " | ", so both devices must read
        // Ready, NAS-1 first.
        assertTrue(screen, screen.contains("NAS-1 | Ready | NAS-2 | Ready"));
        MdnsDevice row = FM.getCombineDevice().getMdnsDeviceList().get(1);
        // The second combined entry is NAS-2, and its MAC is kept without colons:
        // 00:11:22:33:44:02 becomes 001122334402.
        assertEquals("NAS-2 001122334402", row.getModelName() + " " + row.getMac());

        ListView devices = (ListView) list.findViewById(R.id.listDevice);
        shadowOf(devices).performItemClick(1);
        assertTrue(list.isFinishing());
        returnResult(list, main);
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return unlocked(main);
            }
        }, 20000));
        assertEquals("127.0.0.10", FM.getInstance().getSettingInfo().getIp());
        assertEquals(second.getPort(), FM.getInstance().getSettingInfo().getPort().intValue());
    }

    @Test
    public void a11_theDeviceListButtonDisconnectsAndItsExitDialogEnds() throws Exception {
        // playing() returns the music page and passes Main20 out through this one-slot array.
        Main20[] m = new Main20[1];
        MusicPage music = playing(m, 8182);
        final Main20 main = m[0];
        // back on the carousel the song plays on
        music.onBackPressed();
        // Handing the music page's result back to Main20 must not stop the player, and the session
        // is still not logged out.
        returnResult(music, main);
        assertTrue(main.mMusicService.getPlayerHandle().isPlaying());
        assertFalse(FM.getInstance().isLogout());

        // The device-list button stops the song, drops the link state to 0, marks logout and opens
        // DevicePage2, where the same device shows up again as Ready.
        main.mBtnLogout.performClick();
        assertFalse(main.mMusicService.getPlayerHandle().isPlaying());
        assertEquals(0, FM.getLinkState());
        assertTrue(FM.getInstance().isLogout());
        final DevicePage2 list = next(main, DevicePage2.class);
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.screen(list).contains("NAS-1 | Ready");
            }
        }, 20000));

        // Back on the device list asks to exit the app; confirming finishes the list, and that
        // result, handed to Main20, finishes Main20 too.
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog exit = AppRun.dialog();
        assertTrue(AppRun.screen(list).contains(main.getString(R.string.ExitApp)));
        exit.findViewById(R.id.btnOK).performClick();
        assertTrue(list.isFinishing());
        returnResult(list, main);
        assertTrue(main.isFinishing());
    }

    /** Main20 logged in to a device holding a song, its music page open and playing the song. */
    MusicPage playing(Main20[] mainOut, int... commonPorts) throws Exception {
        // The song is 1000 zero bytes under Music on the device's root; its content never matters,
        // because the media info provider below sets its length.
        DrwsDevice nas = device("127.0.0.1", "", "NAS-1", MAC, commonPorts);
        Files.write(new File(nas.getRoot(), "Music/song.mp3").toPath(), new byte[1000]);
        // the system's media player: every stream plays for ten minutes
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        final Main20 main = startMain20();
        // the loading overlay may hide for a moment between the flow's stages
        assertTrue(AppRun.waitFor(() -> unlocked(main), 10000));
        // Tile position 2 opens MusicPage; after 1.5 seconds of idle time for the listing, row 0
        // is clicked.
        main.mGallery.performItemClick(null, 2, 2);
        final MusicPage music = next(main, MusicPage.class);
        AppRun.idle(1500);
        shadowOf((ListView) music.findViewById(R.id.listViewBase)).performItemClick(0);
        // Both the page's static mIsPlaying flag and the service's player must report playing
        // before the helper returns.
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MusicPage.mIsPlaying && main.mMusicService.getPlayerHandle().isPlaying();
            }
        }, 5000));
        mainOut[0] = main;
        return music;
    }

    @Test
    public void a12_wifiLossStopsMusicShowsItsNoticeAndLeavesFavouritesOnly() throws Exception {
        Main20[] m = new Main20[1];
        MusicPage music = playing(m);
        Main20 main = m[0];

        // Wi-Fi is switched off and the connectivity broadcast is sent, after which Main20 must
        // have stopped the song, finished the music page and shown the no-link alert.
        AppRun.wifi(false);
        AppRun.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.idle(500);
        assertFalse(main.mMusicService.getPlayerHandle().isPlaying());
        assertTrue(main.mAlertNoLink.isShowing());
        assertTrue(music.isFinishing());
        // the notice's OK alone locks the carousel here (the music page's result, not handed back, does the same)
        main.mAlertNoLink.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle(100);

        // After OK, the carousel is locked on tile 4 with link state 0, and the logout button
        // again reads as the device-list button.
        assertTrue(main.mCategoryLock);
        assertEquals(0, FM.getLinkState());
        assertEquals(4, main.mGallery.getSelectedItemPosition());
        assertEquals(main.getString(R.string.devlist), main.mBtnLogout.getText().toString());
    }

    @Test
    public void a13_anIncomingCallPausesTheMusicAndItsEndResumesIt() throws Exception {
        Main20[] m = new Main20[1];
        playing(m);
        Main20 main = m[0];
        // the system's part: the user allowed phone state; the phone rings, then hangs up
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager phone = (TelephonyManager) AppRun.app().getSystemService(Context.TELEPHONY_SERVICE);
        // The phone-state broadcast goes out after the permission is granted and before either
        // setCallState call.
        AppRun.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        AppRun.idle(200);

        // Ringing must clear both the page's flag and the player; the idle state below must set
        // both again, so a pause that never resumes fails the second pair.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        AppRun.idle(200);
        assertFalse(MusicPage.mIsPlaying);
        assertFalse(main.mMusicService.getPlayerHandle().isPlaying());

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        AppRun.idle(200);
        assertTrue(MusicPage.mIsPlaying);
        assertTrue(main.mMusicService.getPlayerHandle().isPlaying());
    }

    @Test
    public void a25_withNoLinkTheCarouselOpensOnlyFavourites() throws Exception {
        // not a first install: settings were applied before, so no device means favourites only
        AppRun.app().getSharedPreferences("SETTINGS", 0).edit().putString("ENCRYPT", "1").commit();
        // Both preference files get the ENCRYPT key before the start; with no device, Main20 then
        // shows the OnlyPlayLocal notice rather than the first-install notice of
        // a2_noDeviceOnFirstInstall.
        AppRun.app().getSharedPreferences("LOGIN_INFO", 0).edit().putString("ENCRYPT", "1").commit();
        Main20 main = startMain20();

        assertTrue(AppRun.screen(main).contains(main.getString(R.string.OnlyPlayLocal)));
        AppRun.dialog().dismiss();
        assertTrue(main.mCategoryLock);
        assertEquals(4, main.mGallery.getSelectedItemPosition());

        // While locked, tile 0 is refused: the only-local alert shows, the selection stays on 4
        // and no activity starts.
        main.mGallery.performItemClick(null, 0, 0);
        assertTrue(main.mAlertDlgOnlyPlayLocal.isShowing());
        assertEquals(4, main.mGallery.getSelectedItemPosition());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Tile 4 stays allowed and opens FavoritePage.
        main.mGallery.performItemClick(null, 4, 4);
        assertEquals(FavoritePage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
