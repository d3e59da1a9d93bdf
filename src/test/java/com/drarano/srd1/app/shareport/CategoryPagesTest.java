package com.drarano.srd1.app.shareport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;

import com.drarano.srd1.app.shareport.page.DocumentPage;
import com.drarano.srd1.app.shareport.page.FilmPage;
import com.drarano.srd1.app.shareport.page.MusicPage;
import com.drarano.srd1.app.shareport.page.PhotoPage;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class CategoryPagesTest extends ContentTest {

    static String[] photos(int from, int to) {
        List<String> names = new ArrayList<String>();
        for (int i = from; i < to; i++)
            names.add(String.format("p%03d.jpg", i));
        return names.toArray(new String[0]);
    }

    @Test
    public void a18_photoFilmMusicAndDocumentPagesListTheirCategoriesInPagesOfAHundred() throws Exception {
        nas = device("127.0.0.1", "", "NAS-1", MAC);
        for (String p : photos(0, 120))
            put("Photos/" + p);
        put("Films/trip.mp4");
        put("Music/song.mp3");
        put("Docs/report.pdf");
        put("Docs/notes.txt");
        startLoggedIn();

        PhotoPage photo = open(PHOTOS, PhotoPage.class);
        awaitRows(photo, photos(0, 100));
        Button next = (Button) photo.findViewById(R.id.btnRefreshBottom);
        Button prev = (Button) photo.findViewById(R.id.btnRefreshTop);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(main.getString(R.string.pullup), next.getText().toString());
        assertEquals(View.GONE, prev.getVisibility());
        pull(photo, true);
        awaitRows(photo, photos(100, 120));
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.VISIBLE, prev.getVisibility());
        pull(photo, false);
        awaitRows(photo, photos(0, 100));
        back(photo);

        FilmPage film = open(MOVIES, FilmPage.class);
        awaitRows(film, "trip.mp4");
        back(film);
        MusicPage music = open(MUSIC, MusicPage.class);
        awaitRows(music, "song.mp3");
        back(music);
        // the device lists notes.txt as a document too; the page keeps the types it knows
        DocumentPage doc = open(DOCUMENTS, DocumentPage.class);
        awaitRows(doc, "report.pdf");
        back(doc);
    }

    @Test
    public void a20_aFilmsGetFileUrlGoesToAPlayerAndServesTheFile() throws Exception {
        nas = device("127.0.0.1", "", "NAS-1", MAC);
        byte[] film = bytes(200000);
        put("Films/trip one.mp4", film);
        startLoggedIn();

        FilmPage page = open(MOVIES, FilmPage.class);
        awaitRows(page, "trip one.mp4");
        tapRow(page, "trip one.mp4");
        Intent play = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        String url = play.getData().toString();
        assertTrue(url, url.startsWith("http://127.0.0.1:" + nas.getPort() + "/dws/api/GetFile?id=admin&uid="));
        // the player's part: it fetches the URL (once to probe, once to play)
        assertArrayEquals(film, fetch(url));
        assertArrayEquals(film, fetch(url));
    }

    @Test
    public void a21_aDocumentIsDownloadedToTheWorkingFolderAndHandedOnThroughTheFileProvider() throws Exception {
        nas = device("127.0.0.1", "", "NAS-1", MAC);
        byte[] pdf = bytes(50000);
        put("Docs/annual report.pdf", pdf);
        startLoggedIn();

        final DocumentPage page = open(DOCUMENTS, DocumentPage.class);
        awaitRows(page, "annual report.pdf");
        tapRow(page, "annual report.pdf");
        await("handed on", () -> shadowOf(page).peekNextStartedActivity() != null);
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = view.getData();
        File copy = new File(FM.getInstance().getWorkingFolder(), "annual report.pdf");
        assertArrayEquals(pdf, Files.readAllBytes(copy.toPath()));
        assertEquals(FileProvider.getUriForFile(page, AUTHORITY, copy), uri);
    }
}
