/*
 * Checks the settings page. Apply stores the chosen background, language and port in the SETTINGS
 * preferences, keeps the password only in the running setting info, and returns a retry result.
 * Bad ports are refused, and Cancel returns without storing. Legal texts come from bundled
 * resources offline but open the browser online. type and click are shared helpers that other
 * tests use for fields and buttons.
 */
package com.drarano.srd1.app.shareport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarano.srd1.app.shareport.page.LegalPage;
import com.drarano.srd1.app.shareport.page.SettingPage;
import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.Callable;

public class SettingPageTest extends AppTest {

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        // Calls the click listener directly, skipping touch handling.
        a.findViewById(id).performClick();
    }

    @Test
    public void a4_applyKeepsTheSettingsAndRunsTheFlowAgain() throws Exception {
        device("127.0.0.1", "secret", "NAS-1", MAC);
        final Main20 main = startMain20();
        ((Button) main.mDlgWM.findViewById(R.id.btnOK)).performClick();
        SettingPage settings = next(main, SettingPage.class);

        type(settings, R.id.editPassword, "secret");
        ((Spinner) settings.findViewById(R.id.spinnerBackground)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.spinnerLang)).setSelection(1);
        click(settings, R.id.btnApply);

        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(1, shadowOf(settings).getResultIntent().getIntExtra("retry", 0));
        SharedPreferences prefs = settings.getSharedPreferences("SETTINGS", 0);
        assertEquals("1", prefs.getString("BG", ""));
        assertEquals("1", prefs.getString("LANG", ""));
        // The port field's default, 8181, is stored even though it was left alone.
        assertEquals("8181", prefs.getString("PORT", ""));
        // No key in the preferences may hold the password.
        assertFalse(prefs.getAll().containsValue("secret"));
        SettingInfo si = FM.getInstance().getSettingInfo();
        assertEquals("secret", si.getPwd());
        assertFalse(si.getBackgroundMode());
        assertEquals(1, si.getLang().intValue());

        // Handing the result back makes Main20 run its flow again with the new settings.
        returnResult(settings, main);
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return unlocked(main);
            }
        }, 20000));

        // the next start reads the stored choices back
        Main20 again = Robolectric.buildActivity(Main20.class).setup().get();
        AppRun.idle(500);
        assertNotNull(again.mFlow);
        assertFalse(FM.getInstance().getSettingInfo().getBackgroundMode());
        assertEquals(1, FM.getInstance().getSettingInfo().getLang().intValue());
    }

    @Test
    public void a4_anEmptyOrOutOfRangePortIsRefusedAndCancelReturns() throws Exception {
        SettingPage settings = Robolectric.buildActivity(SettingPage.class).setup().get();
        assertEquals("8181", ((EditText) settings.findViewById(R.id.editPort)).getText().toString());

        type(settings, R.id.editPort, "");
        click(settings, R.id.btnApply);
        // An empty port gets the invalid-port notice, not the range one.
        assertTrue(AppRun.screen(settings).contains(settings.getString(R.string.InvalidPort)));
        // too long to read as a number
        type(settings, R.id.editPort, "99999999999");
        click(settings, R.id.btnApply);
        assertTrue(AppRun.screen(settings).contains(settings.getString(R.string.PortLimit)));
        // 70000 is above 65535, the highest TCP port.
        type(settings, R.id.editPort, "70000");
        click(settings, R.id.btnApply);
        assertTrue(AppRun.screen(settings).contains(settings.getString(R.string.PortLimit)));
        assertFalse(settings.isFinishing());

        click(settings, R.id.btnCancel);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        // Cancel also asks for a retry, and nothing refused above reached the preferences.
        assertEquals(1, shadowOf(settings).getResultIntent().getIntExtra("retry", 0));
        assertTrue(settings.getSharedPreferences("SETTINGS", 0).getAll().isEmpty());
    }

    static String raw(int id) {
        InputStream in = AppRun.app().getResources().openRawResource(id);
        // \A matches only at the start of input, so next() returns the whole resource as one
        // token; an empty resource would throw NoSuchElementException.
        return new Scanner(in).useDelimiter("\\A").next();
    }

    @Test
    public void a5_legalTextsOfflineComeFromTheAppAndOnlineGoToTheBrowser() throws Exception {
        // Wi-Fi is off before the page is built and before each tap, since the choice between
        // local text and browser follows it.
        AppRun.wifi(false);
        SettingPage settings = Robolectric.buildActivity(SettingPage.class).setup().get();
        click(settings, R.id.btnTermsOfUse);
        LegalPage terms = next(settings, LegalPage.class);
        assertEquals(raw(R.raw.terms_of_use), ((TextView) terms.findViewById(R.id.textViewContent)).getText().toString());
        click(settings, R.id.btnPrivacyPollcy);
        LegalPage privacy = next(settings, LegalPage.class);
        assertEquals(raw(R.raw.privacy_policy), ((TextView) privacy.findViewById(R.id.textViewContent)).getText().toString());

        AppRun.wifi(true);
        click(settings, R.id.btnPrivacyPollcy);
        // Online, the same button starts a browser view of an https page at /privacyPolicy instead
        // of LegalPage.
        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https", browser.getData().getScheme());
        assertEquals("/privacyPolicy", browser.getData().getPath());
    }
}
