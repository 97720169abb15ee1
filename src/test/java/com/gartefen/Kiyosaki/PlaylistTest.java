/*
 * Drives the list screen and the playlist manager service together under Robolectric, checking the
 * manager's broadcasts in order, the rows the list shows, the saved file and the persisted status.
 * Each test builds the screen, then calls host.run() so the recorded service starts are delivered
 * and the manager's worker finishes before anything is asserted. The current playlist is static
 * and the status is kept outside the test's objects, so both are reset before every test. They are
 * set to null again wherever a step must begin with no playlist in memory. Broadcasts pile up in
 * the application's shadow, so broadcasts() reads and clears them, and a bare broadcasts() call
 * just discards earlier ones.
 */
package com.gartefen.Kiyosaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The list screen's playlist: LOAD, EXPAND, SAVE, refresh and CANCEL through Podcast21069_PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Shared by actions ("action.LOAD") and broadcasts ("broadcast.PLAYLIST_SAVED"); the
     * preferences name below is the same text without the trailing dot.
     */
    private static final String PREFIX = "com.gartefen.Kiyosaki.Podcast21069.PlaylistManager.";
    /**
     * The name the manager saves under in the app's files directory, which the tests read, cut
     * short, overwrite and age.
     */
    private static final String FILE = "Podcast21069_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;

    @Before
    public void clearStatics() {
        Podcast21069_PlaylistManager.setCurrentPlaylist(null);
        // Wipes the manager's stored preferences so status() and any stored state begin empty in
        // every test.
        app.getSharedPreferences("com.gartefen.Kiyosaki.Podcast21069.PlaylistManager", 0).edit().clear().commit();
        // A new host per test, made after the reset, so its services and startId begin fresh.
        host = new ServiceHost();
    }

    private ActivityController<Podcast21069> start() {
        ActivityController<Podcast21069> controller = Robolectric.buildActivity(Podcast21069.class).setup();
        // setup() only records the starts and binds the screen makes; run() delivers them and
        // drains the worker, so the load or expansion is finished on return.
        host.run();
        return controller;
    }

    /** The playlist manager's broadcasts since the last call, as "ACTION STATUS". */
    private List<String> broadcasts() {
        List<String> out = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(PREFIX + "broadcast.")) {
                String status = intent.getStringExtra(Podcast21069_PlaylistManager.EXTRA_STATUS);
                // Skips PREFIX and the ten characters of "broadcast.", so an action ending
                // "broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND becomes
                // "PLAYLIST_NOT_LOADED NOT_FOUND"; with no status only the action name remains.
                out.add(intent.getAction().substring(PREFIX.length() + 10) + (status == null ? "" : " " + status));
            }
        }
        shadowOf(app).clearBroadcastIntents();
        return out;
    }

    private static List<String> rows(Podcast21069 activity) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = activity.getListAdapter();
        // A screen that never received a playlist has no adapter, which yields an empty list; the
        // cancel test relies on that to assert zero rows.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add(((TextView) adapter.getView(i, null, activity.getListView())
                    .findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    private List<String> episodes() {
        // The expected rows: the titles in this resource, in order, which every expanded or loaded
        // playlist must show.
        return Arrays.asList(app.getResources().getStringArray(R.array.Podcast21069_track_titles));
    }

    private PlaylistStatus status() {
        return Podcast21069_PlaylistManager.readStatus(app);
    }

    private void client(String action, String fileName) {
        // Explicit component, so ServiceHost can resolve the class from the started intent.
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Podcast21069_PlaylistManager.class);
        if (fileName != null) {
            intent.putExtra(Podcast21069_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        // Only recorded here; nothing reaches the manager until host.run().
        app.startService(intent);
    }

    /** Creates the manager and holds its worker, so started intents wait until host.run(). */
    private void holdWorker() throws Exception {
        // IntentService's private worker looper; host.service creates the manager first if it is
        // not running, so this must come before the screen starts its LOAD.
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        shadowOf((Looper) field.get(host.service(Podcast21069_PlaylistManager.class))).pause();
    }

    @Test
    public void firstStartExpandsTheArraysAndSaves() {
        // No file exists yet, so the load reports NOT_FOUND, and the playlist is expanded and then
        // saved.
        Podcast21069 activity = start().get();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                broadcasts());
        assertEquals(episodes(), rows(activity));
        // A non-empty file proves the save wrote something, not just that it broadcast.
        assertTrue(new File(app.getFilesDir(), FILE).length() > 0);
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void laterStartLoadsWithinADayAndExpandsAStaleFile() throws Exception {
        // Destroying the first screen and running the host lets anything its teardown started
        // finish before the file is used.
        start().pause().stop().destroy();
        host.run();
        broadcasts();
        // Without this the manager could keep the playlist in memory, and the second start would
        // not read the file.
        Podcast21069_PlaylistManager.setCurrentPlaylist(null);
        ActivityController<Podcast21069> second = start();
        // A fresh file loads and is saved again with no expansion.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(episodes(), rows(second.get()));

        second.pause().stop().destroy();
        host.run();
        try (RandomAccessFile file = new RandomAccessFile(new File(app.getFilesDir(), FILE), "rw")) {
            file.seek(8); // after MAGIC and VERSION: savedAt, now 25 hours back
            long savedAt = file.readLong();
            file.seek(8);
            // savedAt moves back by 25 × 3,600,000 = 90,000,000 ms, past the one-day limit the
            // test name assumes.
            file.writeLong(savedAt - Duration.ofHours(25).toMillis());
        }
        broadcasts();
        app.startService(new Intent(PREFIX + "action.LOAD", null, app, Podcast21069_PlaylistManager.class)
                .putExtra(Podcast21069_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Podcast21069_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L)); // 0: any age
        host.run();
        // The aged file still loads when any age is allowed, so the STALE below comes from age
        // alone and not from a file damaged by the rewrite.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts());
        Podcast21069_PlaylistManager.setCurrentPlaylist(null);
        ActivityController<Podcast21069> third = start();
        // The screen's own load rejects the aged file as STALE and falls back to expansion, which
        // saves a fresh file.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(episodes(), rows(third.get()));
    }

    @Test
    public void aDamagedFileIsAFailedLoadAndIsSavedOver() throws Exception {
        start().pause().stop().destroy();
        host.run();
        Path file = new File(app.getFilesDir(), FILE).toPath();
        byte[] good = Files.readAllBytes(file);
        // Two kinds of damage: the first half of a valid save (a 200-byte file keeps 100 bytes)
        // and text that was never a playlist.
        for (byte[] bad : new byte[][] { Arrays.copyOf(good, good.length / 2), "no playlist".getBytes("UTF-8") }) {
            Files.write(file, bad);
            Podcast21069_PlaylistManager.setCurrentPlaylist(null);
            broadcasts();
            ActivityController<Podcast21069> damaged = start();
            // Either damage is ERROR_LOADING, and the expanded playlist is saved over the file.
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                    broadcasts());
            assertEquals(episodes(), rows(damaged.get()));
            damaged.pause().stop().destroy();
            host.run();
            Podcast21069_PlaylistManager.setCurrentPlaylist(null);
            broadcasts();
            ActivityController<Podcast21069> next = start();
            // The overwrite is a valid file again, so the next start loads it with no expansion.
            assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts());
            next.pause().stop().destroy();
            host.run();
        }
    }

    @Test
    public void refreshShowsTheSpinnerUntilExpandedOrExpandingFails() {
        Podcast21069 activity = start().get();
        // The host builds the menu because the screen's own menu is not reachable here; no action
        // view means no spinner.
        MenuItem refresh = ServiceHost.optionsMenu(activity).findItem(R.id.refresh);
        assertNull(refresh.getActionView());
        broadcasts();

        activity.onOptionsItemSelected(refresh);
        // Selecting refresh sets an action view, the spinner, before the worker runs.
        assertNotNull(refresh.getActionView());
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        // The spinner is cleared once expansion succeeds.
        assertNull(refresh.getActionView());
        assertEquals(episodes(), rows(activity));

        refresh = ServiceHost.optionsMenu(activity).findItem(R.id.refresh); // built anew, as the list changed
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        // Dropping the playlist while refresh waits makes the expansion fail, which must also
        // clear the spinner.
        Podcast21069_PlaylistManager.setCurrentPlaylist(null);
        host.run();
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), broadcasts());
        assertNull(refresh.getActionView());
    }

    @Test
    public void cancelEndsAWaitingLoadOrExpand() throws Exception {
        holdWorker();
        // Not start(): the LOAD must still be waiting in the held worker when CANCEL arrives.
        Podcast21069 activity = Robolectric.buildActivity(Podcast21069.class).setup().get();
        client("CANCEL", null);
        host.run();
        // A waiting LOAD ends as CANCELLED_LOADING, with no rows shown.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals(0, rows(activity).size());

        // The manager may have been destroyed and made anew, so the new worker is held again.
        holdWorker();
        activity.onOptionsItemSelected(ServiceHost.optionsMenu(activity).findItem(R.id.refresh));
        client("CANCEL", null);
        host.run();
        // A waiting EXPAND ends as CANCELLED_EXPANDING.
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(0, rows(activity).size());
    }

    @Test
    public void loadWithoutFileNameAndSaveWithoutPlaylistFail() {
        start();
        broadcasts();
        // A LOAD with no file name fails as ERROR_LOADING and the status stays so.
        client("LOAD", null);
        host.run();
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), broadcasts());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        Podcast21069_PlaylistManager.setCurrentPlaylist(null);
        // A SAVE with a file name but no playlist in memory fails as ERROR_SAVING.
        client("SAVE", FILE);
        host.run();
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), broadcasts());
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }
}
