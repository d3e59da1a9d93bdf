package com.drarano.srd1.app.shareport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.srd1.app.shareport.page.CopyPage;
import com.drarano.srd1.app.shareport.page.FolderPage;
import com.drarano.srd1.app.shareport.page.MovePage;
import com.drarano.srd1.app.shareport.page.UploadContentPage;
import com.drarano.srd1.app.shareport.page.UploadPage;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class FolderPageTest extends ContentTest {

    @Test
    public void a15_browsesRootsAndFoldersGoesBackSortsSearchesAndListsAFolderOfManyEntries() throws Exception {
        nas = device("127.0.0.1", "", "NAS-1", MAC);
        put("Docs/a.txt", new byte[30]);
        put("Docs/bb.txt", new byte[10]);
        put("Docs/c.pdf", new byte[20]);
        for (int i = 0; i < 120; i++)
            put(String.format("Many/f%03d.txt", i));
        put("top.jpg");
        startLoggedIn();

        FolderPage folder = open(FOLDERS, FolderPage.class);
        awaitRows(folder, "USB1");
        // one volume with one node: the node level is skipped
        tapRow(folder, "USB1");
        awaitRows(folder, "Docs", "Many", "Music", "top.jpg");
        assertEquals("usb1_1/", title(folder));
        tapRow(folder, "Docs");
        awaitRowsInAnyOrder(folder, "a.txt", "bb.txt", "c.pdf");
        assertEquals("Docs/", title(folder));

        // sort by size, then again the other way
        tap(folder, R.id.imgEdit);
        tap(folder, R.id.imgSort);
        AppRun.dialog().findViewById(R.id.btnBySize).performClick();
        AppRun.idle(1000);
        List<String> first = rows(folder);
        tap(folder, R.id.imgEdit);
        tap(folder, R.id.imgSort);
        AppRun.dialog().findViewById(R.id.btnBySize).performClick();
        AppRun.idle(1000);
        List<String> second = rows(folder);
        List<String> smallFirst = Arrays.asList("bb.txt", "c.pdf", "a.txt");
        List<String> largeFirst = Arrays.asList("a.txt", "c.pdf", "bb.txt");
        assertTrue(first + " " + second, first.equals(smallFirst) ? second.equals(largeFirst)
                : first.equals(largeFirst) && second.equals(smallFirst));

        // search within the folder, then clear it
        ((EditText) folder.findViewById(R.id.autoCompleteTextView)).setText("b");
        awaitRows(folder, "bb.txt");
        ((EditText) folder.findViewById(R.id.autoCompleteTextView)).setText("");
        awaitRowsInAnyOrder(folder, "a.txt", "bb.txt", "c.pdf");

        folder.onBackPressed();
        awaitRows(folder, "Docs", "Many", "Music", "top.jpg");
        // a folder of 120 entries: the folder page lists them all in its plain list (no pages)
        tapRow(folder, "Many");
        AppRun.idle(1000);
        List<String> many = rows(folder);
        assertEquals(120, many.size());
        assertEquals("f119.txt", many.get(119));
        assertEquals(list(folder), folder.findViewById(R.id.listViewBaseLegacy));
        assertEquals(View.GONE, folder.findViewById(R.id.myScrollView1).getVisibility());

        folder.onBackPressed();
        awaitRows(folder, "Docs", "Many", "Music", "top.jpg");
        folder.onBackPressed();
        awaitRows(folder, "USB1");
        assertEquals(main.getString(R.string.folder), title(folder));
    }

    @Test
    public void a16_makesRenamesDeletesMovesAndCopiesAndRefusesAnEmptyName() throws Exception {
        nas = device("127.0.0.1", "", "NAS-1", MAC);
        for (String name : new String[] { "old.txt", "gone.txt", "mv.txt", "cp.txt" })
            put("Docs/" + name);
        new File(nas.getRoot(), "Docs/Sub").mkdir();
        startLoggedIn();
        FolderPage folder = open(FOLDERS, FolderPage.class);
        awaitRows(folder, "USB1");
        tapRow(folder, "USB1");
        awaitRows(folder, "Docs", "Music");
        tapRow(folder, "Docs");
        awaitRowsInAnyOrder(folder, "Sub", "cp.txt", "gone.txt", "mv.txt", "old.txt");
        File docs = new File(nas.getRoot(), "Docs");

        // new folder; the mistake: an empty name leaves the dialog open and sends nothing
        tap(folder, R.id.imgEdit);
        tap(folder, R.id.imgNewFolder);
        Dialog named = AppRun.dialog();
        answer("");
        AppRun.idle(500);
        assertTrue(named.isShowing());
        assertEquals(5, docs.list().length);
        answer("New Dir");
        awaitRowsInAnyOrder(folder, "New Dir", "Sub", "cp.txt", "gone.txt", "mv.txt", "old.txt");
        assertTrue(new File(docs, "New Dir").isDirectory());

        tap(folder, R.id.imgEdit);
        check(folder, "old.txt");
        tap(folder, R.id.imgRename);
        answer("new name.txt");
        awaitRowsInAnyOrder(folder, "New Dir", "Sub", "cp.txt", "gone.txt", "mv.txt", "new name.txt");
        assertTrue(new File(docs, "new name.txt").isFile());
        assertFalse(new File(docs, "old.txt").exists());

        tap(folder, R.id.imgEdit);
        check(folder, "gone.txt");
        tap(folder, R.id.imgDelete);
        answer(null);
        awaitRowsInAnyOrder(folder, "New Dir", "Sub", "cp.txt", "mv.txt", "new name.txt");
        assertFalse(new File(docs, "gone.txt").exists());

        // move: the destination page lists the folders; pasting into the source folder is refused
        tap(folder, R.id.imgEdit);
        check(folder, "mv.txt");
        tap(folder, R.id.imgMove);
        MovePage move = next(folder, MovePage.class);
        AppRun.idle(500);
        tap(move, R.id.btnPaste);
        assertTrue(AppRun.screen(move).contains(main.getString(R.string.patherror)));
        AppRun.dialog().dismiss();
        tapRow(move, "Sub");
        AppRun.idle(1000);
        tap(move, R.id.btnPaste);
        await("moved", () -> move.isFinishing());
        assertTrue(new File(docs, "Sub/mv.txt").isFile());
        assertFalse(new File(docs, "mv.txt").exists());
        returnResult(move, folder);
        awaitRowsInAnyOrder(folder, "New Dir", "Sub", "cp.txt", "new name.txt");

        tap(folder, R.id.imgEdit);
        check(folder, "cp.txt");
        tap(folder, R.id.imgCopy);
        CopyPage copy = next(folder, CopyPage.class);
        assertEquals(String.format(main.getString(R.string.copyitem), "1"),
                ((TextView) copy.findViewById(R.id.txtStatus)).getText().toString());
        AppRun.idle(500);
        tapRow(copy, "Sub");
        AppRun.idle(1000);
        tap(copy, R.id.btnPaste);
        await("copied", () -> copy.isFinishing());
        assertTrue(new File(docs, "Sub/cp.txt").isFile());
        assertTrue(new File(docs, "cp.txt").isFile());
        returnResult(copy, folder);
        awaitRowsInAnyOrder(folder, "New Dir", "Sub", "cp.txt", "new name.txt");
    }

    @Test
    public void a16_aRecycledRowKeepsTheSelectionAndLeavingEditModeShowsNoRowMarked() throws Exception {
        nas = device("127.0.0.1", "", "NAS-1", MAC);
        new File(nas.getRoot(), "Docs/A").mkdirs();
        new File(nas.getRoot(), "Docs/B").mkdirs();
        startLoggedIn();
        FolderPage folder = docs("A", "B");
        tap(folder, R.id.imgEdit);
        check(folder, "A");
        check(folder, "B");
        check(folder, "B");
        // the list binds B to the view that shows A, whose box is ticked; A stays selected
        ListView lv = list(folder);
        int rowA = row(folder, "A");
        View a = lv.getChildAt(rowA);
        lv.getAdapter().getView(row(folder, "B"), a, lv);
        assertTrue("the edit toolbar", folder.findViewById(R.id.imgDelete).isShown());
        lv.getAdapter().getView(rowA, a, lv);

        // back leaves edit mode; until the parent folder arrives, A's row is drawn again unmarked
        folder.onBackPressed();
        lv.getAdapter().getView(rowA, a, lv);
        assertTrue("A's row unmarked", ((BitmapDrawable) a.findViewById(R.id.image1).getBackground()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(folder.getResources(), R.drawable.file_folder)));
    }

    /** The folder the upload page opens on: the phone's storage. */
    static File phone(String name, byte[] data) throws Exception {
        File f = new File(FM.getInstance().getSDRoot(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** From the folder page's upload button: the two phone files picked and their upload started. */
    static UploadContentPage upload(FolderPage folder, String first, String second) throws Exception {
        tap(folder, R.id.imgUpload);
        final UploadPage pick = next(folder, UploadPage.class);
        await("phone files listed", () -> rows(pick).containsAll(Arrays.asList(first, second)));
        check(pick, first);
        check(pick, second);
        tap(pick, R.id.btnUpload);
        return next(pick, UploadContentPage.class);
    }

    @Test
    public void a17_uploadsPickedPhoneFilesShowingTheQueueAndItsProgress() throws Exception {
        nas = device("127.0.0.1", "", "NAS-1", MAC).uploadRate(1 << 20);
        put("Docs/a.txt");
        startLoggedIn();
        byte[] photo = bytes(1500000);
        phone("photo1.jpg", photo);
        phone("notes.txt", bytes(100));
        FolderPage folder = docs("a.txt");

        final UploadContentPage upload = upload(folder, "photo1.jpg", "notes.txt");
        await("progress and queue shown", () -> info(upload, "photo1.jpg").matches(".*, [0-9]+%.*")
                && info(upload, "notes.txt").endsWith(main.getString(R.string.WaitToUpload)));

        final File docs = new File(nas.getRoot(), "Docs");
        await("uploaded", () -> upload.isFinishing());
        assertArrayEquals(photo, Files.readAllBytes(new File(docs, "photo1.jpg").toPath()));
        assertArrayEquals(bytes(100), Files.readAllBytes(new File(docs, "notes.txt").toPath()));
        NotificationManager nm = (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(main.getString(R.string.uploadComplete),
                shown.get(shown.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The device-list button disconnects: it cancels the upload under way (its queued file is not sent). */
    @Test
    public void a17_disconnectingCancelsTheUploadUnderWay() throws Exception {
        nas = device("127.0.0.1", "", "NAS-1", MAC).uploadRate(1 << 20);
        put("Docs/a.txt");
        startLoggedIn();
        phone("big.bin", bytes(3000000));
        phone("second.txt", bytes(100));
        FolderPage folder = docs("a.txt");
        final UploadContentPage upload = upload(folder, "big.bin", "second.txt");
        await("under way", () -> info(upload, "big.bin").matches(".*, [0-9]+%.*"));

        main.mBtnLogout.performClick();
        assertEquals(0, FM.getLinkState());
        AppRun.idle(5000);
        assertFalse(new File(nas.getRoot(), "Docs/second.txt").exists());
    }
}
