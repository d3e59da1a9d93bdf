package com.drarano.srd1.app.shareport;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import com.drarano.srd1.app.shareport.page.DocumentPage;
import com.drarano.srd1.app.shareport.page.FilmPage;
import com.drarano.srd1.app.shareport.page.MusicPage;
import com.drarano.srd1.app.shareport.page.PhotoPage;

import org.junit.Test;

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
}
