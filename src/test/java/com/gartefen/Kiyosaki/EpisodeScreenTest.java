/*
 * Drives the list screen and the episode screen through Robolectric controllers, with ServiceHost
 * running the app's services and ShadowMediaPlayer playing fake media. Before each test, four
 * episode addresses get a 30-minute fake duration and a 500 ms preparation delay. Playback only
 * moves as the tests let time pass with host.runFor(), while host.run() handles pending work.
 * Tests check the screen's text and views against the player and cache services. One test also
 * covers the format helpers, the date parser and RepeatingTimer.
 */
package com.gartefen.Kiyosaki;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.preference.ListPreference;
import android.view.*;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.net.InetSocketAddress;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;

/** The episode screen, reached from the list as the user does. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    private static final String EP1 = "https://podcast.example.com/kiyosaki/episode-01.mp3";
    /**
     * replace changes every 01 in the address, which here occurs only in the episode number.
     */
    private static final String EP2 = EP1.replace("01", "02");
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private ActivityController<Podcast21069> listScreen;
    private ActivityController<Podcast21069_Episode> screen;
    private Podcast21069_Episode episode;

    @Before
    public void media() {
        for (int i = 1; i <= 4; i++) {
            // 1 800 000 ms is the 30:00 total that playStreamsThenPause reads; the 500 ms
            // preparation delay is why a play needs host time before it streams.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP1.replace("01", "0" + i)),
                    new ShadowMediaPlayer.MediaInfo(1_800_000, 500));
        }
    }

    /** Starts the app as Start does. */
    private Podcast21069 start() {
        host = new ServiceHost();
        listScreen = Robolectric.buildActivity(Podcast21069.class).setup();
        host.run();
        return listScreen.get();
    }

    /** Taps the row and builds the episode screen the list starts. */
    private void open(Podcast21069 list, int row) {
        ListView rows = list.getListView();
        // Position and id are both the row. The click makes the list start the episode screen,
        // whose intent is then taken from the shadow.
        rows.performItemClick(rows.getChildAt(row), row, row);
        screen = Robolectric.buildActivity(Podcast21069_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
        episode = screen.get();
        host.run();
    }

    /** A playlist the manager saved today (fresh, so the app loads it instead of expanding the arrays). */
    private void savedPlaylist(AudioItem... items) throws Exception {
        // Written before start() so the list screen finds it when created.
        Playlist p = new Playlist("podcast_playlist_595752_483435_21069", "Kiyosaki", "Podcast21069");
        p.items.addAll(Arrays.asList(items));
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Podcast21069_playlist.json", 0))) {
            new PlaylistStore(p).write(out);
        }
    }

    private static AudioItem item(String uri, String description, int seconds, String date) {
        // Every test item has the title Two and is REMOTE; only uri, description, duration in
        // seconds and date vary.
        return new AudioItem(uri, "Two", description, seconds, date, null, null, null, AudioType.REMOTE);
    }

    private String text(int id) { return ((TextView) episode.findViewById(id)).getText().toString(); }

    private boolean shown(int id) { return episode.findViewById(id).getVisibility() == View.VISIBLE; }

    private SeekBar seekBar() { return (SeekBar) episode.findViewById(R.id.seekbar); }

    private void tap(int id) {
        episode.findViewById(id).performClick();
        host.run();
    }

    private void option(int id) {
        // The item comes from the screen's own options menu, so an id absent from it passes null.
        episode.onOptionsItemSelected(ServiceHost.optionsMenu(episode).findItem(id));
    }

    private void context(int id) {
        RoboMenuItem item = new RoboMenuItem(id);
        item.setGroupId(0);
        episode.onContextItemSelected(item);
    }

    private void streamFirst() {
        open(start(), 0);
        tap(R.id.play);
        // Ten seconds covers the preparation delay and lets playback run.
        host.runFor(Duration.ofSeconds(10));
    }

    @Test
    public void showsEpisodeAndDateRule() throws Exception {
        // One minute past three days, so a few seconds of test time cannot make the age read as
        // less than 3 days.
        String threeDaysAgo = DateTimeFormatter.RFC_1123_DATE_TIME.format(
                ZonedDateTime.now(ZoneOffset.UTC).minusDays(3).minusMinutes(1));
        // The first item has an empty description, no duration and no date; the second has no
        // description, 3665 s and the date.
        savedPlaylist(item(EP1, "", 0, null), item(EP2, null, 3665, threeDaysAgo));
        Podcast21069 list = start();
        // Progress is set in the cache before the screen opens, and the screen must start from it:
        // 95 000 ms shows as 1:35.
        host.service(AudioCacheService.class).setProgress(EP2, 95_000);
        open(list, 1);
        assertEquals("Two", text(R.id.title_text));
        assertEquals("2 of 2", text(R.id.track_text));
        assertTrue(shown(R.id.date_text));
        assertEquals("3 days ago", text(R.id.date_text));
        assertEquals("No description", text(R.id.description_text));
        // 3665 s is 1 h 1 min 5 s, so the total reads 1:01:05 and the seek bar max is 3 665 000
        // ms.
        assertEquals("1:01:05", text(R.id.time_total));
        assertEquals(3_665_000, seekBar().getMax());
        assertEquals(95_000, seekBar().getProgress());
        assertEquals("1:35", text(R.id.time_current));
        // RFC 822 as feeds write it: zone names and offsets, two-digit years, no seconds; null otherwise.
        long utc = Instant.parse("2026-12-15T10:00:00Z").toEpochMilli();
        // Each form names the same instant. The +0130 time is 1 h 30 min ahead of UTC, the EST
        // time is 5 h behind, and the last has spaces around it.
        for (String date : new String[] {"Tue, 15 Dec 2026 10:00:00 +0000", "15 Dec 26 05:00 EST",
                "Tue, 15 Dec 2026 11:30:00 +0130", " Tue, 15 Dec 2026 10:00:00 GMT "}) {
            assertEquals(date, utc, CustomXmlParser.parseDate(date).getTime());
        }
        // Each must give null: an ISO form, a word, a day the month lacks, a bad month, an unknown
        // zone, hour 25 and null itself.
        for (String other : new String[] {"2026-12-15T10:00:00Z", "yesterday", "31 Feb 2026 10:00 GMT",
                "15 Dex 2026 10:00 GMT", "15 Dec 2026 10:00 XYZ", "15 Dec 2026 25:00 GMT", null}) {
            assertNull(other, CustomXmlParser.parseDate(other));
        }
    }

    @Test
    public void playStreamsThenPause() {
        open(start(), 0);
        // performClick without host.run shows the status the screen sets at once, before the
        // service answers.
        episode.findViewById(R.id.play).performClick();
        assertEquals("Streaming", text(R.id.status_text));
        host.run();
        assertEquals("Buffering…", text(R.id.status_text));
        // After ten seconds, with 500 ms of preparation, at least 8 s of play is expected.
        host.runFor(Duration.ofSeconds(10));
        assertEquals("Streaming", text(R.id.status_text));
        assertTrue(shown(R.id.pause));
        assertTrue(seekBar().getProgress() >= 8_000);
        assertEquals("30:00", text(R.id.time_total));
        tap(R.id.pause);
        assertEquals("Paused", text(R.id.status_text));
        assertTrue(shown(R.id.play));
        assertEquals(PlayerState.Paused, host.service(AudioService.class).getState());
        tap(R.id.play);
        host.runFor(Duration.ofSeconds(2));
        assertEquals("the cache entry follows the player", "Streaming", text(R.id.status_text));
        host.service(AudioService.class).onDestroy();
        assertEquals(DownloadStatus.STOPPED, host.service(AudioCacheService.class).getStatus(EP1));
    }

    @Test
    public void downloadFirstShowsProgressThenPlays() throws Exception {
        // A 300 000-byte body served whole; requests records each path, so a second fetch would
        // show.
        byte[] body = new byte[300_000];
        List<String> requests = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/kiyosaki/episode-05.mp3";
            savedPlaylist(item(uri, "", 0, null));
            open(start(), 0);
            // Opens preferences from the options menu, moving the episode screen through pause and
            // stop as Android does while it is covered.
            option(R.id.preferences);
            screen.pause();
            PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class,
                    shadowOf(episode).getNextStartedActivity()).setup().get();
            screen.stop();
            ListPreference mode = (ListPreference) prefs.findPreference("DEFAULT_PLAY_MODE");
            // Setting DOWNLOAD here, then restarting and resuming the episode screen, is what
            // makes play download first.
            mode.setValue("DOWNLOAD");
            screen.restart().resume();
            host.runFor(Duration.ofSeconds(1));
            // What the screen shows as each progress report arrives.
            List<String> seen = new ArrayList<>();
            IntentFilter progress = new IntentFilter("com.gartefen.Kiyosaki.FileDownloader.broadcast.PROGRESS");
            // An intent matches only if all its categories are in the filter, so listing
            // CATEGORY_DEFAULT lets broadcasts carrying it through.
            progress.addCategory(Intent.CATEGORY_DEFAULT);
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
                    seen.add(text(R.id.status_text) + " " + bar.getProgress() + "/" + bar.getMax()
                            + (shown(R.id.download_progress) ? " shown" : " hidden"));
                }
            }, progress);
            episode.findViewById(R.id.play).performClick();
            String file = host.service(AudioCacheService.class).getFilePath(uri);
            // Fake media for the cache file is registered before host.run, which downloads the
            // file and then plays it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60_000, 100));
            host.run();
            assertEquals(List.of("/kiyosaki/episode-05.mp3"), requests);
            assertEquals(2, seen.size());
            // The first report shows partial progress with the bar visible; the last shows the
            // full size with the bar hidden.
            assertTrue(seen.get(0), seen.get(0).matches("Downloading [0-9.]+ k?B of 300 kB \\d+/292 shown"));
            assertEquals("Downloading 300 kB of 300 kB 292/292 hidden", seen.get(1));
            assertEquals(300_000, new File(file).length());
            host.runFor(Duration.ofSeconds(2));
            assertEquals("Playing", text(R.id.status_text));
            assertTrue(shown(R.id.pause));
            tap(R.id.pause);
            tap(R.id.play);
            host.runFor(Duration.ofSeconds(2));
            assertEquals("Playing", text(R.id.status_text));
            // The test expects context item 17 to leave an empty status, as in
            // contextMenuAndOptions.
            context(17);
            host.run();
            assertEquals("", text(R.id.status_text));

            // The app ends and starts anew, the server gone: the episode plays from the cache file it saved.
            screen.pause().stop().destroy();
            listScreen.pause().stop().destroy();
            host.run();
            host.service(AudioService.class).onDestroy();
            host.service(AudioCacheService.class).onDestroy();
            host.run();
            server.stop(0);
            // With the services destroyed, the server stopped and the current playlist cleared,
            // only what was saved can let the new start play the episode.
            Podcast21069_PlaylistManager.setCurrentPlaylist(null);
            open(start(), 0);
            tap(R.id.play);
            host.runFor(Duration.ofSeconds(2));
            assertTrue(host.service(AudioService.class).isPlayingLocal());
            assertEquals("Playing", text(R.id.status_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void opensWithoutATrackAndPlaysALocalFileBeforeTheCacheBinds() throws Exception {
        File file = new File(app.getFilesDir(), "local.mp3");
        assertTrue(file.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60_000, 100));
        savedPlaylist(new AudioItem(file.getPath(), "Local", "", 0, null, null, null, null, AudioType.LOCAL));
        Podcast21069 list = start();
        // An intent with no track index: the screen shows none and offers no download.
        episode = Robolectric.buildActivity(Podcast21069_Episode.class, new Intent(list, Podcast21069_Episode.class)).setup().get();
        host.run();
        // The download item is checked after onPrepareOptionsMenu has run on the menu.
        Menu menu = ServiceHost.optionsMenu(episode);
        episode.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.download).isVisible());
        // Play tapped before the screen's services have called back.
        ListView rows = list.getListView();
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        screen = Robolectric.buildActivity(Podcast21069_Episode.class, shadowOf(list).getNextStartedActivity());
        // Stepped by hand and without host.run, so the services have not called back and
        // audioCacheService is still null when play is tapped.
        episode = screen.create().start().postCreate(null).resume().get();
        assertNull(episode.audioCacheService);
        tap(R.id.play);
        assertTrue(host.service(AudioService.class).isPlayingLocal());
    }

    @Test
    public void dragSeekBarSeeksAndStoresPosition() {
        streamFirst();
        SeekBar bar = seekBar();
        // Dragging from a quarter to half the width of a 30-minute bar should land near 15
        // minutes; the check accepts anything between 10 and 20.
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 4f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
        int dragged = bar.getProgress();
        assertTrue(dragged > 600_000 && dragged < 1_200_000);
        assertEquals(FormatUtils.formatPosition(dragged), text(R.id.time_current));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        // On release the position is stored in the cache at once, and it reaches the player after
        // host.run.
        assertEquals(dragged, host.service(AudioCacheService.class).getProgress(EP1));
        host.run();
        assertEquals(dragged, host.service(AudioService.class).getPosition());
    }

    @Test
    public void followsServiceToNextTrack() {
        // Registered again with 5 s, replacing EP1's 30-minute info. It then ends within
        // streamFirst's ten seconds and the service moves to the second track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP1), new ShadowMediaPlayer.MediaInfo(5_000, 500));
        streamFirst();
        assertEquals("Episode 2: Paying yourself first", text(R.id.title_text));
        assertEquals("2 of 4", text(R.id.track_text));
        assertEquals("Streaming", text(R.id.status_text));
    }

    @Test
    public void contextMenuAndOptions() {
        open(start(), 1);
        option(R.id.goto_current_track);
        assertEquals("No episode is playing", ShadowToast.getTextOfLatestToast());
        tap(R.id.play);
        host.runFor(Duration.ofSeconds(10));
        // The test expects context item 18 to move the position to 0 at once on the screen and in
        // the cache, and in the player after host.run.
        context(18);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, host.service(AudioCacheService.class).getProgress(EP2));
        host.run();
        assertEquals(0, host.service(AudioService.class).getPosition());
        // The test expects item 17 to stop the player and clear the status.
        context(17);
        host.run();
        assertEquals(PlayerState.Stopped, host.service(AudioService.class).getState());
        assertTrue(shown(R.id.play));
        assertEquals("", text(R.id.status_text));
        option(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void timeProgressAndTimerRules() {
        // formatPosition takes milliseconds and drops the remainder, so 999 ms is 0:00;
        // formatDuration takes seconds and adds hours only from 3600 on.
        assertEquals("0:00", FormatUtils.formatPosition(999));
        assertEquals("1:05", FormatUtils.formatPosition(65_000));
        assertEquals("59:59", FormatUtils.formatDuration(3599));
        assertEquals("1:00:00", FormatUtils.formatDuration(3600));
        assertEquals("10:01:05", FormatUtils.formatDuration(36065));
        // 5L << 30 is 5 GiB, past int range, yet the units stay positive and scale linearly: a
        // quarter of the bytes gives a quarter of the units.
        int units = FormatUtils.toProgressUnits(5L << 30);
        assertTrue(units > 0);
        assertEquals(units / 4, FormatUtils.toProgressUnits((5L << 30) / 4));
        int[] runs = {0};
        RepeatingTimer timer = new RepeatingTimer(() -> runs[0]++);
        // The timer is armed by hand: running is set and the first run is posted one interval
        // ahead.
        timer.running = true;
        timer.handler.postDelayed(timer.task, timer.interval);
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(3_500));
        // Three runs in 3.5 s, then one more after running is cleared: the already posted run
        // still happens once and posts no further run.
        assertEquals(3, runs[0]);
        timer.running = false;
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(4, runs[0]);
    }
}
