package com.drarano.srd1.app.shareport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.widget.EditText;

import com.drarano.srd1.app.shareport.page.MusicPage;
import com.drarano.srd1.app.shareport.page.PlayListContentPage;
import com.drarano.srd1.app.shareport.page.PlayListPage;
import com.drarano.srd1.app.shareport.page.SelectMusicPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MusicPagesTest extends ContentTest {

    static MediaPlayer player() {
        return FM.getMusicService().getPlayerHandle();
    }

    /** The file name of the stream the music service's player has, "" when none. */
    static String track() {
        MediaPlayer p = player();
        return (p == null || shadowOf(p).getSourceUri() == null) ? ""
                : shadowOf(p).getSourceUri().getQueryParameter("filename");
    }

    static void awaitPlaying(String name) throws Exception {
        await(name + " playing, not " + track(), () -> track().equals(name) && player().isPlaying());
    }

    /** The music page from its carousel tile, its lifecycle kept for the system's part. */
    ActivityController<MusicPage> openMusic() {
        main.mGallery.performItemClick(null, MUSIC, MUSIC);
        return Robolectric.buildActivity(MusicPage.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** The user leaves the page with the back key; the system pauses, stops and destroys it. */
    void leave(ActivityController<MusicPage> page) {
        back(page.get());
        page.pause().stop().destroy();
    }

    @Test
    public void a22_theServicePlaysTheQueueNextPreviousRepeatRandomAndInTheBackground() throws Exception {
        nas = device("127.0.0.1", "", "NAS-1", MAC);
        byte[] a = bytes(3000);
        put("Music/a.mp3", a);
        put("Music/b.mp3", bytes(3001));
        put("Music/c.mp3", bytes(3002));
        // the system's media player: a stream plays for as long as the test sets when it is opened
        int[] length = { 600000 };
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(length[0], 0));
        startLoggedIn();

        ActivityController<MusicPage> musicPage = openMusic();
        MusicPage music = musicPage.get();
        awaitRows(music, "a.mp3", "b.mp3", "c.mp3");
        tapRow(music, "a.mp3");
        awaitPlaying("a.mp3");
        assertArrayEquals(a, fetch(shadowOf(player()).getSourceUri().toString()));
        tap(music, R.id.imgNextPlay);
        awaitPlaying("b.mp3");
        tap(music, R.id.imgPrevPlay);
        awaitPlaying("a.mp3");
        tap(music, R.id.imgPrevPlay);
        awaitPlaying("c.mp3");

        // repeat all: short tracks play to their end, the last goes on with the first
        tap(music, R.id.imgRepeat);
        length[0] = 1000;
        tap(music, R.id.imgPrevPlay);
        awaitPlaying("b.mp3");
        awaitPlaying("c.mp3");
        awaitPlaying("a.mp3");
        length[0] = 600000;
        awaitPlaying("b.mp3");

        // repeat one: a short track starts again at its end
        tap(music, R.id.imgRepeat);
        length[0] = 1000;
        tap(music, R.id.imgNextPlay);
        awaitPlaying("c.mp3");
        AppRun.idle(2500);
        assertEquals("c.mp3", track());
        assertTrue(player().isPlaying());

        // random, no repeat: after this track, the others each once in some order, then the end
        tap(music, R.id.imgRepeat);
        tap(music, R.id.imgRandom);
        List<String> order = new ArrayList<String>();
        for (int t = 0; t < 100 && (player().isPlaying() || order.size() < 3); t++) {
            if (order.isEmpty() || !order.get(order.size() - 1).equals(track()))
                order.add(track());
            AppRun.idle(50);
        }
        assertEquals(order.toString(), 3, order.size());
        assertEquals("c.mp3", order.get(0));
        assertTrue(order.toString(), order.containsAll(Arrays.asList("a.mp3", "b.mp3")));
        AppRun.idle(1500);
        assertFalse(player().isPlaying());
        // random and repeat all: next goes to any other track, the last one too
        tap(music, R.id.imgRepeat);
        List<String> picked = new ArrayList<String>();
        for (int t = 0; t < 20 && !picked.contains("c.mp3"); t++) {
            tap(music, R.id.imgNextPlay);
            await("next", () -> player().isPlaying());
            picked.add(track());
        }
        assertTrue(picked.toString(), picked.contains("c.mp3"));
        tap(music, R.id.imgRepeat);
        tap(music, R.id.imgRepeat);
        tap(music, R.id.imgRandom);

        // background playback (the setting's default): the page left and gone, the music plays on
        length[0] = 600000;
        tapRow(music, "b.mp3");
        awaitPlaying("b.mp3");
        leave(musicPage);
        AppRun.idle(1000);
        assertTrue(player().isPlaying());
        // with it off, leaving the page stops the music
        AppRun.app().getSharedPreferences("SETTINGS", 0).edit().putString("BG", "1").commit();
        musicPage = openMusic();
        music = musicPage.get();
        awaitRows(music, "a.mp3", "b.mp3", "c.mp3");
        tapRow(music, "a.mp3");
        awaitPlaying("a.mp3");
        leave(musicPage);
        assertFalse(player().isPlaying());
    }

    static String dpl(String name) throws Exception {
        return new String(Files.readAllBytes(new File(name).toPath()), StandardCharsets.UTF_8);
    }

    /** The list files on the device, by name. */
    static List<String> dpls(File lists) {
        List<String> names = new ArrayList<String>(Arrays.asList(lists.list()));
        Collections.sort(names);
        return names;
    }

    /** The list files on the device when the app, after its delete, has queued them to be sent (on the main looper). */
    static List<String> beforeUpload(File lists) throws Exception {
        for (int t = 0; t < 200 && !FM.mHandler.hasMessages(1); t++)
            Thread.sleep(50);
        return dpls(lists);
    }

    @Test
    public void a23_playlistsAreMadeFilledRenamedDeletedKeptAsDplFilesAndReadBack() throws Exception {
        nas = device("127.0.0.1", "", "NAS-1", MAC);
        put("Music/a.mp3");
        put("Music/b b.mp3");
        put("Music/c.mp3");
        // a list saved in an earlier session
        put("_dpl/admin/Old.dpl", dplOf("Old", entry("c.mp3")));
        // and two the changes below leave as they are
        for (String name : new String[] { "Gym", "Morning" })
            put("_dpl/admin/" + name + ".dpl", dplOf(name, ""));
        File lists = new File(nas.getRoot(), "_dpl/admin");
        startLoggedIn();
        MusicPage music = open(MUSIC, MusicPage.class);
        awaitRows(music, "a.mp3", "b b.mp3", "c.mp3");
        tap(music, R.id.imgPlayList);
        PlayListPage page = next(music, PlayListPage.class);
        String lastAdded = main.getString(R.string.lastAdd), add = main.getString(R.string.addplaylist);
        awaitRows(page, lastAdded, "Gym", "Morning", "Old", add);

        // a new list; the mistakes: an empty name, a name taken
        tapRow(page, add);
        Dialog named = AppRun.dialog();
        answer("");
        AppRun.idle(500);
        assertTrue(named.isShowing());
        answer("Old");
        assertTrue(AppRun.screen(page).contains(main.getString(R.string.fileExist)));
        AppRun.dialog().dismiss();
        ((EditText) named.findViewById(R.id.editName)).setText("Road");
        named.findViewById(R.id.btnOK).performClick();
        awaitRows(page, lastAdded, "Gym", "Morning", "Old", "Road", add);
        await("Road.dpl", () -> new File(lists, "Road.dpl").isFile());
        assertTrue(dpl(lists + "/Road.dpl").matches("\\{\"ver\":\"1\",\"date\":\"[-0-9 :]+\",\"listname\":\"Road\",\"list\":\\[\\]\\}"));

        // filled from the music list
        tapRow(page, "Road");
        PlayListContentPage content = next(page, PlayListContentPage.class);
        awaitRows(content, main.getString(R.string.addMusic));
        tapRow(content, main.getString(R.string.addMusic));
        SelectMusicPage select = next(content, SelectMusicPage.class);
        awaitRows(select, "a.mp3", "b b.mp3", "c.mp3");
        check(select, "b b.mp3");
        check(select, "a.mp3");
        tap(select, R.id.imgSave);
        // the changed list's file goes before all are sent again; the others stay
        assertEquals(Arrays.asList("Gym.dpl", "Morning.dpl", "Old.dpl"), beforeUpload(lists));
        await("saved", () -> select.isFinishing());
        returnResult(select, content);
        awaitRows(content, "b b.mp3", "a.mp3", main.getString(R.string.addMusic));
        String road = dpl(lists + "/Road.dpl");
        assertTrue(road, road.matches(".*\"listname\":\"Road\",\"list\":\\[\\{\"song\":\"b b.mp3\",\"path\":\"usb1_1/Music\","
                + "\"count\":1,\"rate\":0,\"volid\":\"usb1_1\",.*\\{\"song\":\"a.mp3\",\"path\":\"usb1_1/Music\",.*"));
        // the list plays its own songs, in its order
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        tapRow(content, "a.mp3");
        awaitPlaying("a.mp3");
        tap(content, R.id.imgNextPlay);
        awaitPlaying("b b.mp3");
        assertArrayEquals(Files.readAllBytes(new File(nas.getRoot(), "Music/b b.mp3").toPath()),
                fetch(shadowOf(player()).getSourceUri().toString()));
        content.onBackPressed();
        returnResult(content, page);

        // renamed, after a look at another list: the file under its new name, the same songs
        tapRow(page, "Gym");
        content = next(page, PlayListContentPage.class);
        awaitRows(content, main.getString(R.string.addMusic));
        content.onBackPressed();
        returnResult(content, page);
        tap(page, R.id.imgEdit);
        check(page, "Road");
        tap(page, R.id.imgRename);
        answer("Trip");
        assertEquals(Arrays.asList("Gym.dpl", "Morning.dpl", "Old.dpl"), beforeUpload(lists));
        await("renamed", () -> AppRun.dialog() == null && new File(lists, "Trip.dpl").isFile());
        awaitRows(page, lastAdded, "Gym", "Morning", "Old", "Trip", add);
        assertFalse(new File(lists, "Road.dpl").exists());
        assertEquals(road.replace("\"Road\"", "\"Trip\""), dpl(lists + "/Trip.dpl"));

        // deleted
        tap(page, R.id.imgEdit);
        check(page, "Old");
        tap(page, R.id.imgDelete);
        answer(null);
        awaitRows(page, lastAdded, "Gym", "Morning", "Trip", add);
        assertEquals(Arrays.asList("Gym.dpl", "Morning.dpl", "Trip.dpl"), dpls(lists));

        // read back from the device when the music page opens again
        page.onBackPressed();
        returnResult(page, music);
        back(music);
        music = open(MUSIC, MusicPage.class);
        awaitRows(music, "a.mp3", "b b.mp3", "c.mp3");
        tap(music, R.id.imgPlayList);
        page = next(music, PlayListPage.class);
        awaitRows(page, lastAdded, "Gym", "Morning", "Trip", add);
        tapRow(page, "Trip");
        content = next(page, PlayListContentPage.class);
        awaitRows(content, "b b.mp3", "a.mp3", main.getString(R.string.addMusic));
    }

    /** A list file as the app keeps it, its songs' entries given. */
    static byte[] dplOf(String name, String entries) {
        return ("{\"ver\":\"1\",\"date\":\"2024-01-02 03:04:05\",\"listname\":\"" + name + "\",\"list\":["
                + entries + "]}").getBytes(StandardCharsets.UTF_8);
    }

    static String entry(String song) {
        return "{\"song\":\"" + song + "\",\"path\":\"usb1_1/Music\",\"count\":1,\"rate\":0,\"volid\":\"usb1_1\","
                + "\"size\":\"3\",\"date\":\"x\"}";
    }

    /** The songs a list file holds, in its order. */
    static List<String> songs(String dpl) {
        List<String> songs = new ArrayList<String>();
        for (Matcher m = Pattern.compile("\"song\":\"([^\"]*)\"").matcher(dpl); m.find();)
            songs.add(m.group(1));
        return songs;
    }

    /** Logged in, the music page, its playlists, then the one named. */
    PlayListContentPage openPlayList(String name) throws Exception {
        startLoggedIn();
        MusicPage music = open(MUSIC, MusicPage.class);
        awaitRows(music, "a.mp3", "b.mp3", "c.mp3");
        tap(music, R.id.imgPlayList);
        PlayListPage page = next(music, PlayListPage.class);
        awaitRows(page, main.getString(R.string.lastAdd), name, main.getString(R.string.addplaylist));
        tapRow(page, name);
        return next(page, PlayListContentPage.class);
    }

    @Test
    public void a23_aSongDeletedWhileSearchingIsTheOneTickedAndLeavesTheRowsShown() throws Exception {
        nas = device("127.0.0.1", "", "NAS-1", MAC);
        for (String song : new String[] { "a.mp3", "b.mp3", "c.mp3" })
            put("Music/" + song);
        byte[] road = dplOf("Road", entry("a.mp3") + "," + entry("b.mp3") + "," + entry("c.mp3"));
        File file = put("_dpl/admin/Road.dpl", road);
        PlayListContentPage content = openPlayList("Road");
        String addMusic = main.getString(R.string.addMusic);
        awaitRows(content, "a.mp3", "b.mp3", "c.mp3", addMusic);

        // the search leaves the last song only; it is ticked and deleted
        ((EditText) content.findViewById(R.id.autoCompleteTextView)).setText("c");
        awaitRows(content, "c.mp3", addMusic);
        tap(content, R.id.imgEdit);
        check(content, "c.mp3");
        tap(content, R.id.imgDelete);
        answer(null);
        await("Road.dpl sent again", () -> file.isFile() && !Arrays.equals(road, Files.readAllBytes(file.toPath())));
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), songs(dpl(file.getPath())));
        // still searching, nothing the list holds now matches
        awaitRows(content, addMusic);
    }

    @Test
    public void a23_aSongNameWhoseLetterCrossesTheListFilesFirst1024BytesReadsBackWhole() throws Exception {
        nas = device("127.0.0.1", "", "NAS-1", MAC);
        for (String song : new String[] { "a.mp3", "b.mp3", "c.mp3" })
            put("Music/" + song);
        // spaces between the entries put the two bytes of \u00e9 at 1023 and 1024
        String before = new String(dplOf("Trip", entry("a.mp3") + ","), StandardCharsets.UTF_8).replace("]}", "");
        int pad = 1023 - (before + "{\"song\":\"Caf").getBytes(StandardCharsets.UTF_8).length;
        assertTrue(pad > 0);
        String cafe = "Caf\u00e9.mp3";
        put("_dpl/admin/Trip.dpl", dplOf("Trip", entry("a.mp3") + "," + " ".repeat(pad) + entry(cafe)));
        PlayListContentPage content = openPlayList("Trip");
        awaitRows(content, "a.mp3", cafe, main.getString(R.string.addMusic));
    }
}
