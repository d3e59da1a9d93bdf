/*
 * Shared helpers for the content-page tests. A test builds its device with put, calls
 * startLoggedIn, reaches a page through open or docs, then reads and drives that page's list with
 * rows, awaitRows, tapRow, check and info. The nas and main fields carry the device and the
 * started Main20 between these helpers, so put needs nas set first, and open, docs and back need
 * startLoggedIn to have run. Every list helper goes through list(), which picks whichever of the
 * paged or plain ListView holds an adapter, so the same calls work on both layouts. Waits poll
 * with AppRun.idle or AppRun.waitFor, except in pull, which must keep frames from being drawn.
 */
package com.drarano.srd1.app.shareport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drarano.srd1.app.shareport.page.FolderPage;

import org.junit.Before;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import standin.device.DrwsDevice;

/**
 * The content pages' tests: the app started and logged in to a stand-in device that holds the
 * given files, a page opened from its carousel tile, its list read and used as the user does.
 */
abstract class ContentTest extends AppTest {
    /**
     * Positions of the carousel tiles, each passed to open as both the clicked position and its
     * id.
     */
    static final int PHOTOS = 0, MOVIES = 1, MUSIC = 2, FOLDERS = 3, FAVORITES = 4, DOCUMENTS = 5;
    /**
     * The FileProvider authority used to rebuild, with FileProvider.getUriForFile, the content URI
     * the app hands to viewers; getUriForFile throws if no provider with this authority is
     * declared.
     */
    static final String AUTHORITY = "com.drarano.srd1.app.shareport.fileprovider";

    /**
     * Each test assigns this before calling put, which resolves every path under its root.
     */
    DrwsDevice nas;
    /**
     * Set by startLoggedIn; open and back read it, so they fail with a NullPointerException before
     * that call.
     */
    Main20 main;

    /**
     * The system's part: the phone's storage is mounted, with its public Download folder (the app
     * keeps its working folder there, picks upload files there, fetches images through Download/_tmp).
     */
    @Before
    public void mountStorage() {
        // Runs before every test, because Robolectric resets shadow state between tests.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // mkdirs also makes missing parents and does nothing when the folder exists; its result is
        // ignored.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
    }

    /** Writes a file on the stand-in device (path under its volume), its bytes the given ones. */
    File put(String path, byte[] data) throws Exception {
        // Paths are relative to the device's volume root, so put("Docs/plan") writes
        // root/Docs/plan; with nas unset this throws a NullPointerException.
        File f = new File(nas.getRoot(), path);
        // Makes missing folders such as Docs or Many, so nested paths need no separate setup; an
        // existing folder is left as it is.
        f.getParentFile().mkdirs();
        // Files.write replaces whatever the path held before.
        Files.write(f.toPath(), data);
        return f;
    }

    /** n bytes, the same for the same n. */
    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Seeding Random with n makes the content depend only on n: two calls of bytes(100) give
        // equal arrays, which is how a17 checks the uploaded notes.txt against a fresh bytes(100).
        new Random(n).nextBytes(b);
        return b;
    }

    File put(String path) throws Exception {
        // The default content is "content of " plus the path in UTF-8, so put("top.jpg") writes
        // the bytes of "content of top.jpg", and file sizes differ by path length.
        return put(path, ("content of " + path).getBytes(StandardCharsets.UTF_8));
    }

    /** The device on 127.0.0.1 and Main20 started, logged in, the carousel unlocked. */
    void startLoggedIn() throws Exception {
        main = startMain20();
        // Waits up to 10000 ms for unlocked; the assertion message is Main20's screen text, so a
        // timeout shows what was displayed.
        assertTrue(AppRun.screen(main), AppRun.waitFor(() -> unlocked(main), 10000));
    }

    /** The page the carousel tile opens. */
    <T extends Activity> T open(int tile, Class<T> cls) {
        // The row view is null because the gallery's click listener gets the position and id,
        // which are all that pick the tile.
        main.mGallery.performItemClick(null, tile, tile);
        return next(main, cls);
    }

    /** Folders, then USB1, then Docs: the folder page at Docs. */
    FolderPage docs(String... rows) throws Exception {
        FolderPage folder = open(FOLDERS, FolderPage.class);
        // Each level is awaited before its row is tapped, because tapRow asserts the named row is
        // already listed.
        awaitRows(folder, "USB1");
        tapRow(folder, "USB1");
        awaitRows(folder, "Docs", "Music");
        tapRow(folder, "Docs");
        awaitRowsInAnyOrder(folder, rows);
        return folder;
    }

    static void await(String what, Callable<Boolean> done) throws Exception {
        // Polls done for up to 15000 ms; what becomes the failure message.
        assertTrue(what, AppRun.waitFor(done, 15000));
    }

    /** The page's list: the paged one or the plain one, whichever holds the adapter. */
    static ListView list(Activity page) {
        ListView paged = (ListView) page.findViewById(R.id.listViewBase);
        // When the paged list has no adapter, the plain list is returned even if it has none
        // either, so a caller can get a list whose getAdapter() is null.
        return paged.getAdapter() != null ? paged : (ListView) page.findViewById(R.id.listViewBaseLegacy);
    }

    /** The names the list's rows show. */
    static List<String> rows(Activity page) {
        ListView lv = list(page);
        ListAdapter adapter = lv.getAdapter();
        List<String> names = new ArrayList<String>();
        // Each row is built fresh with getView(i, null, lv) instead of being read from on-screen
        // children, so rows scrolled out of view count too; a null adapter gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, lv);
            TextView name = (TextView) row.findViewById(R.id.txtName);
            // Folder rows carry txtName; other row layouts fall back to txtFileName.
            if (name == null)
                name = (TextView) row.findViewById(R.id.txtFileName);
            // Hidden or empty name views are skipped, so a row with a blank name is left out of
            // the result.
            if (name != null && name.getVisibility() == View.VISIBLE && name.getText().length() > 0)
                names.add(name.getText().toString());
        }
        return names;
    }

    static void awaitRows(Activity page, String... names) throws Exception {
        // Exact order: the same wait as awaitRowsInAnyOrder without sorting.
        awaitRows(false, page, names);
    }

    /** The rows shown, in any order (the folder pages group files by a type kept from earlier lists). */
    static void awaitRowsInAnyOrder(Activity page, String... names) throws Exception {
        awaitRows(true, page, names);
    }

    static void awaitRows(final boolean anyOrder, final Activity page, String... names) throws Exception {
        final List<String> expected = Arrays.asList(names);
        // Sorting in place works because Arrays.asList is backed by the varargs array and supports
        // set; with no names the wait is for an empty list.
        if (anyOrder)
            Collections.sort(expected);
        Callable<List<String>> shown = new Callable<List<String>>() {
            public List<String> call() {
                List<String> r = rows(page);
                // rows returns a new list on each call, so sorting it changes nothing on the page.
                if (anyOrder)
                    Collections.sort(r);
                return r;
            }
        };
        // Up to 300 polls 50 ms apart, about 15 s; the final read lets a failure report the
        // expected rows against the rows last shown.
        for (int t = 0; t < 300 && !shown.call().equals(expected); t++)
            AppRun.idle(50);
        assertEquals(expected, shown.call());
    }

    /** The second line of the row that shows the name (size, date or progress). */
    static String info(Activity page, String name) {
        ListView lv = list(page);
        // Matches on txtName only and returns an empty string when no row has the name; rows are
        // built with getView, so off-screen ones are searched too.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (name.equals(((TextView) row.findViewById(R.id.txtName)).getText().toString()))
                return ((TextView) row.findViewById(R.id.txtInfo)).getText().toString();
        }
        return "";
    }

    static int row(Activity page, String name) {
        // The index is into the rows() list, which equals the adapter position only while no row
        // is skipped for a blank or hidden name.
        int i = rows(page).indexOf(name);
        // When the name is missing, the message lists the rows that are shown.
        assertTrue(name + " in " + rows(page), i >= 0);
        return i;
    }

    /** A tap on the row that shows the name. */
    static void tapRow(Activity page, String name) {
        // ShadowListView.performItemClick calls the list's item click listener for that position.
        shadowOf(list(page)).performItemClick(row(page, name));
    }

    /** A tap on the row's check box (edit mode), the row scrolled into view first. */
    static void check(Activity page, String name) throws Exception {
        ListView lv = list(page);
        int i = row(page, name);
        // Unlike rows, the check box must be a laid-out child, found at the position minus the
        // first visible position: row 30 with row 25 first on screen is child 5.
        View child = lv.getChildAt(i - lv.getFirstVisiblePosition());
        if (child == null) {
            // An off-screen row is scrolled to and given 200 ms of layout before the child is
            // looked up again.
            lv.setSelection(i);
            AppRun.idle(200);
            child = lv.getChildAt(i - lv.getFirstVisiblePosition());
        }
        assertNotNull(name + " shown", child);
        child.findViewById(R.id.checkBox).performClick();
    }

    /** The user leaves the page with the back key; the carousel gets its result. */
    void back(Activity page) {
        // The page must be finishing before returnResult hands its result to main.
        page.onBackPressed();
        assertTrue(page.isFinishing());
        returnResult(page, main);
    }

    /**
     * The user drags the paged list past its end (up) or its start (down) and lets go. While the
     * page loads, the list's adapter must hold the rows the list was last told of: the next frame
     * drawn lays the list out, and a list whose adapter changed under it fails.
     */
    static void pull(Activity page, boolean up) throws Exception {
        ScrollView sv = (ScrollView) page.findViewById(R.id.myScrollView1);
        // Starts the drag at the edge it pulls past: the content's full height for up, 0 for down.
        sv.scrollTo(0, up ? sv.getChildAt(0).getHeight() : 0);
        AppRun.idle(100);
        long t = SystemClock.uptimeMillis();
        // Seven points 50 apart: for up, y falls from 600 to 300, a finger moving up past the end;
        // down is the mirror order.
        float[] ys = up ? new float[] { 600, 550, 500, 450, 400, 350, 300 } : new float[] { 300, 350, 400, 450, 500, 550, 600 };
        for (int i = 0; i < ys.length; i++) {
            // The first event is a press, the last a release, all others moves, 20 ms apart from
            // one down time, x fixed at 100.
            int action = (i == 0) ? MotionEvent.ACTION_DOWN : (i == ys.length - 1) ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            sv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, 100, ys[i], 0));
        }
        // the page's check after the bounce starts the load, and the button says so
        Button b = (Button) page.findViewById(up ? R.id.btnRefreshBottom : R.id.btnRefreshTop);
        // Main-looper tasks run one at a time, at most 100, so the loop stops right after the task
        // that sets the button's update text and later main-thread work stays queued.
        for (int i = 0; i < 100 && !b.getText().toString().equals(page.getString(R.string.update)); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        Thread.sleep(1000); // the load ends, and no frame is drawn meanwhile
        ListView lv = list(page);
        // The list's count is what it was told at its last change, the adapter's count what it
        // holds now; equal counts mean the load did not change the adapter behind the list.
        assertEquals("rows the list was told of", lv.getCount(), lv.getAdapter().getCount());
        // Only now does the queued main-thread work, including the layout, run.
        AppRun.idle(500);
    }

    static void tap(Activity page, int id) {
        View v = page.findViewById(id);
        // The message names the view's resource entry, so a hidden button fails by name instead of
        // being clicked while the user could not see it.
        assertEquals("shown: " + page.getResources().getResourceEntryName(id), View.VISIBLE, v.getVisibility());
        v.performClick();
    }

    /** The dialog on top: its name field filled in (when given), then its OK button. */
    static void answer(String name) {
        Dialog d = AppRun.dialog();
        assertNotNull("a dialog", d);
        // answer(null) is for dialogs that only need OK, such as the delete question in a16;
        // answer("") types an empty name.
        if (name != null)
            ((EditText) d.findViewById(R.id.editName)).setText(name);
        d.findViewById(R.id.btnOK).performClick();
    }

    static String title(Activity page) {
        // The header text, for example "Docs/" inside Docs in a15.
        return ((TextView) page.findViewById(R.id.txtListViewTitle)).getText().toString();
    }

    static byte[] fetch(String url) throws Exception {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * The system's download manager: fetches each request it holds (not yet delivered) into
     * its destination, then reports it complete (or failed) as the system broadcasts it.
     */
    static int downloadManagerDelivers(boolean ok) throws Exception {
        DownloadManager dm = (DownloadManager) AppRun.app().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(dm);
        int done = 0;
        // The shadow is read by id, so ids 0 to 9999 are probed; ids never handed out return null
        // and are skipped.
        for (long id = 0; id < 10000; id++) {
            DownloadManager.Request r = shadow.getRequest(id);
            // Any status other than 0 was set here earlier, so a second call delivers nothing
            // twice.
            if (r == null || shadowOf(r).getStatus() != 0)
                continue; // none, or delivered before
            if (ok) {
                // The request's URI is read through java.net.URL and copied over any file at the
                // destination; when ok is false nothing is written.
                try (InputStream in = new URL(shadowOf(r).getUri().toString()).openStream()) {
                    Files.copy(in, new File(shadowOf(r).getDestination().getPath()).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // The status is set before the broadcast, so whatever the broadcast triggers sees the
            // final state.
            shadowOf(r).setStatus(ok ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
            AppRun.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            done++;
        }
        // Gives the app 300 ms to handle the broadcasts; the return value counts the requests
        // delivered, 1 after one star tap.
        AppRun.idle(300);
        return done;
    }
}
