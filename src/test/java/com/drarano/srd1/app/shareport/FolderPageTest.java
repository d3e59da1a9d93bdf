package com.drarano.srd1.app.shareport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.drarano.srd1.app.shareport.page.FolderPage;

import org.junit.Test;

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
}
