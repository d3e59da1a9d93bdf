package com.drarano.srd1.app.shareport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.drarano.srd1.app.shareport.page.DocumentPage;
import com.drarano.srd1.app.shareport.page.FilmPage;
import com.drarano.srd1.app.shareport.page.MusicPage;
import com.drarano.srd1.app.shareport.page.PhotoPage;
import com.drarano.srd1.app.shareport.page.SliderPage;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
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

    /** A small PNG of one colour. */
    static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static String photoName(Activity slider) {
        return ((TextView) slider.findViewById(R.id.photoName)).getText().toString();
    }

    static void swipe(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    /** The colour of the photo the slider shows. */
    static int shownColor(Activity slider) {
        ViewFlipper frame = (ViewFlipper) slider.findViewById(R.id.imageFrames);
        return ((BitmapDrawable) ((ImageView) frame.getCurrentView()).getDrawable()).getBitmap().getPixel(0, 0);
    }

    /** Shares the shown photo and gives the colour at the centre of the file the share sends. */
    static int sharedColor(Activity slider, String name) throws Exception {
        slider.findViewById(R.id.imgShare).performClick();
        await("shared " + name, () -> shadowOf(slider).peekNextStartedActivity() != null);
        shadowOf(slider).getNextStartedActivity();
        Bitmap b = BitmapFactory.decodeFile(new File(FM.getShareportStoreDir(), "_share/" + name).getPath());
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    static void assertNear(int expected, int color) {
        assertTrue(Integer.toHexString(color), Math.abs(Color.red(expected) - Color.red(color))
                + Math.abs(Color.green(expected) - Color.green(color)) + Math.abs(Color.blue(expected) - Color.blue(color)) < 30);
    }

    static int shownRes(ImageButton b) {
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void a19_theSliderShowsSlidesSwipesMarksSharesOpensAndDeletes() throws Exception {
        nas = device("127.0.0.1", "", "NAS-1", MAC);
        int[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA };
        byte[][] images = new byte[5][];
        for (int i = 0; i < 5; i++)
            images[i] = png(colors[i]);
        // Robolectric's native image decoder sets itself up on its first use, too deep for the
        // stack of the app's image threads: that first use is here, on the main thread
        File first = File.createTempFile("first", ".png");
        Files.write(first.toPath(), images[0]);
        BitmapFactory.decodeFile(first.getPath());
        try (FileInputStream in = new FileInputStream(first)) {
            BitmapFactory.decodeStream(in);
        }
        String[] names = { "a.png", "b.png", "c.png", "d.png", "e.png" };
        for (int i = 0; i < 5; i++)
            put("Photos/" + names[i], images[i]);
        startLoggedIn();
        final PhotoPage photo = open(PHOTOS, PhotoPage.class);
        awaitRows(photo, names);

        // the slideshow button: full screen, the show moves on by itself
        tap(photo, R.id.imgSlide);
        final SliderPage slider = next(photo, SliderPage.class);
        assertTrue((slider.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("1/5 a.png", photoName(slider));
        await("slideshow", () -> photoName(slider).equals("2/5 b.png"));
        // a tap shows the toolbar and ends the show; a swipe to the left shows the next photo
        View frame = slider.findViewById(R.id.imageFrames);
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 200, 200, 0));
        assertEquals(View.VISIBLE, slider.findViewById(R.id.toolbarLinearLayout_slider).getVisibility());
        AppRun.idle(3000);
        final String shown = photoName(slider);
        int at = Integer.parseInt(shown.substring(0, 1)) - 1;
        swipe(frame, 400, 50);
        final int cur = (at + 1) % 5;
        await("swiped", () -> photoName(slider).equals((cur + 1) + "/5 " + names[cur]));
        AppRun.idle(2000);
        assertEquals((cur + 1) + "/5 " + names[cur], photoName(slider));
        // each photo is fetched through a temporary file, which is closed again
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                assertFalse(fd + " open", Files.readSymbolicLink(fd.toPath()).toString().contains("/_tmp/tmp.png"));
            } catch (NoSuchFileException closedSinceListed) {
            }
        }

        // favourite: the download queue fetches it (the system's download manager does its part)
        ImageButton fav = (ImageButton) slider.findViewById(R.id.imgFavChk);
        assertEquals(R.drawable.fav_icon64, shownRes(fav));
        fav.performClick();
        DownloadManager dm = (DownloadManager) AppRun.app().getSystemService(Context.DOWNLOAD_SERVICE);
        await("queued", () -> shadowOf(dm).getRequestCount() == 1);
        assertEquals(1, downloadManagerDelivers(true));
        await("marked", () -> shownRes(fav) == R.drawable.fav_icon64b);
        assertArrayEquals(images[cur], Files.readAllBytes(new File(FM.getInstance().getWorkingFolder(), names[cur]).toPath()));

        // share and open with: the shown photo, through the FileProvider
        File store = new File(FM.getShareportStoreDir());
        slider.findViewById(R.id.imgShare).performClick();
        await("shared", () -> shadowOf(slider).peekNextStartedActivity() != null);
        Intent share = shadowOf(slider).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        File shared = new File(store, "_share/" + names[cur]);
        assertTrue(shared.length() > 0);
        assertEquals(FileProvider.getUriForFile(slider, AUTHORITY, shared), share.getParcelableExtra(Intent.EXTRA_STREAM));
        slider.findViewById(R.id.imgOpenin).performClick();
        await("opened", () -> shadowOf(slider).peekNextStartedActivity() != null);
        Intent openWith = shadowOf(slider).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, openWith.getAction());
        assertEquals("image/*", openWith.getType());
        assertEquals(FileProvider.getUriForFile(slider, AUTHORITY, new File(store, "dlcache")), openWith.getData());

        // delete: asked first, then gone from the device and from the show; the third photo, then
        // the last one, in one session, each time the viewer on the photo that follows, which
        // shows and shares its own picture, as the one swiped to next does
        for (int i = 0; i < 5 && !photoName(slider).startsWith("3/"); i++) {
            swipe(frame, 400, 50);
            AppRun.idle(1000);
        }
        assertEquals("3/5 c.png", photoName(slider));
        slider.findViewById(R.id.imgDel).performClick();
        await("asked", () -> AppRun.dialog() != null);
        assertTrue(AppRun.screen(slider).contains(String.format(main.getString(R.string.DoDeleteFileName), "c.png")));
        answer(null);
        await("deleted", () -> !new File(nas.getRoot(), "Photos/c.png").exists() && photoName(slider).equals("3/4 d.png"));
        await("d shown", () -> shownColor(slider) == Color.YELLOW);
        assertNear(Color.YELLOW, sharedColor(slider, "d.png"));
        swipe(frame, 400, 50);
        await("e shown", () -> photoName(slider).equals("4/4 e.png") && shownColor(slider) == Color.MAGENTA);
        assertNear(Color.MAGENTA, sharedColor(slider, "e.png"));
        slider.findViewById(R.id.imgDel).performClick();
        await("asked again", () -> AppRun.dialog() != null);
        answer(null);
        await("deleted again", () -> !new File(nas.getRoot(), "Photos/e.png").exists() && photoName(slider).equals("1/3 a.png"));
        await("a shown", () -> shownColor(slider) == Color.RED);
        slider.onBackPressed();
        returnResult(slider, photo);
        awaitRows(photo, "a.png", "b.png", "d.png");
    }
}
