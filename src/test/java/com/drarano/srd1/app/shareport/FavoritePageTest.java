/*
 * Tests the favourites flow. starred() builds a device holding Docs/plan, taps its star on the
 * folder page and waits for one download request; each test then plays the download manager's part
 * with downloadManagerDelivers. On success the copy in the working folder must match the bytes,
 * the star must change icon, and the favourites tile must still list and open the file after
 * disconnecting. On failure nothing is marked, and the star can queue a second request.
 */
package com.drarano.srd1.app.shareport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.drarano.srd1.app.shareport.page.FavoritePage;
import com.drarano.srd1.app.shareport.page.FolderPage;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class FavoritePageTest extends ContentTest {

    /** The star of the row that shows the name, as the list draws it. */
    static ImageButton star(Activity page, String name) throws Exception {
        ListView lv = list(page);
        int i = row(page, name);
        // Always scrolls and idles 200 ms, then reads the star from the on-screen child, not from
        // a fresh getView.
        lv.setSelection(i);
        AppRun.idle(200);
        return (ImageButton) lv.getChildAt(i - lv.getFirstVisiblePosition()).findViewById(R.id.imgFavor);
    }

    static int stars(ImageButton star) {
        // The resource id the drawable was made from, or 0 without one, to compare with ids such
        // as R.drawable.favor_icon64b.
        return star.getDrawable() == null ? 0 : shadowOf(star.getDrawable()).getCreatedFromResId();
    }

    /** The device holds Docs/plan; the folder page at Docs, its star tapped and the download queued. */
    FolderPage starred(byte[] plan) throws Exception {
        // nas is set before put, as put needs.
        nas = device("127.0.0.1", "", "NAS-1", MAC);
        put("Docs/plan", plan);
        startLoggedIn();
        FolderPage folder = docs("plan");
        star(folder, "plan").performClick();
        // Exactly one request counts as queued; the failure test's second tap must raise it to 2.
        await("queued", () -> shadowOf(dm()).getRequestCount() == 1);
        return folder;
    }

    static DownloadManager dm() {
        return (DownloadManager) AppRun.app().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Test
    public void a24_aMarkedFileIsDownloadedListedAndOpenedWithNoLinkThenUnmarked() throws Exception {
        // 40000 bytes seeded with 40000, so the copy can be compared byte for byte.
        byte[] plan = bytes(40000);
        // the star: the download queue fetches the file (the system's download manager does its part)
        final FolderPage folder = starred(plan);
        // One request delivered, whose copy must hold exactly these bytes.
        assertEquals(1, downloadManagerDelivers(true));
        final File copy = new File(FM.getInstance().getWorkingFolder(), "plan");
        assertArrayEquals(plan, Files.readAllBytes(copy.toPath()));
        await("marked", () -> stars(star(folder, "plan")) == R.drawable.favor_icon64b);
        // Two backs walk from Docs to the volume and then to the USB1 list; back() then closes the
        // page and returns its result to main.
        folder.onBackPressed();
        awaitRows(folder, "Docs", "Music");
        folder.onBackPressed();
        awaitRows(folder, "USB1");
        back(folder);

        // no link: the device is gone, the device-list button disconnects; the favourite tile still opens
        nas.close();
        main.mBtnLogout.performClick();
        assertEquals(0, FM.getLinkState());
        // Consumes the activity the logout click started, so the next started activity read is the
        // favourites page.
        shadowOf(main).getNextStartedActivity();
        final FavoritePage fav = open(FAVORITES, FavoritePage.class);
        awaitRows(fav, "plan");
        // the file types' names are blank in the first commit: only a name with no extension
        // gets one (a document), which the page hands on as text
        tapRow(fav, "plan");
        Intent view = shadowOf(fav).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/*", view.getType());
        // The data must be the copy's FileProvider URI under AUTHORITY.
        assertEquals(FileProvider.getUriForFile(fav, AUTHORITY, copy), view.getData());

        // unmark: edit, check, delete (the page asks nothing); the copy and the mark are gone
        tap(fav, R.id.imgEdit);
        check(fav, "plan");
        tap(fav, R.id.imgDelete);
        // No names: waits for an empty list.
        awaitRows(fav);
        assertFalse(copy.exists());
        assertEquals(View.VISIBLE, fav.findViewById(R.id.emptyFav).getVisibility());
        assertEquals(0, FM.getFavCtrl(fav).size());
    }

    /** A failed download leaves the file unmarked, its star free for another try. */
    @Test
    public void a24_aFailedDownloadLeavesTheStarFreeForAnotherTry() throws Exception {
        final FolderPage folder = starred(bytes(100));
        assertEquals(1, downloadManagerDelivers(false));
        AppRun.idle(500);
        // The failed delivery wrote nothing, and the favourite count stays 0.
        assertEquals(0, FM.getFavCtrl(folder).size());
        star(folder, "plan").performClick();
        await("queued again", () -> shadowOf(dm()).getRequestCount() == 2);
    }
}
