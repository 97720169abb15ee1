/*
 * Drives the episode list activity and checks its rows, the row context menu, the control buttons,
 * the options menu and scroll restoration against the audio service. start() registers shadow
 * media for every track file, builds the activity, then runs the ServiceHost so the activity's
 * services and startup work are in place before any assertion. Every helper that acts then runs
 * the host (settle() or host.run()), so the next read of player() or status() sees the result of
 * that action. Because player() asks the same host each time, service state set in one step
 * carries into the next.
 */
package com.gartefen.Kiyosaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The list screen Podcast21069: rows, episode screen, row menu, controls, options, scroll position. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
    /**
     * Read from the same resource arrays the list shows, so index i in uris and titles describes
     * row i.
     */
    private String[] uris;
    private String[] titles;
    private ServiceHost host;
    private ActivityController<Podcast21069> controller;
    private Podcast21069 activity;

    @Before
    public void start() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        uris = res.getStringArray(R.array.Podcast21069_track_files);
        titles = res.getStringArray(R.array.Podcast21069_track_titles);
        for (String uri : uris) {
            // Each track gets 600 000 ms (ten minutes) of audio after a 100 ms prepare delay, so
            // the two-second settles never reach a track's end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(600_000, 100));
        }
        host = new ServiceHost();
        controller = Robolectric.buildActivity(Podcast21069.class).setup();
        activity = controller.get();
        // Runs the host after setup so the services the activity started or bound, and any posted
        // startup work, are delivered before a test begins.
        host.run();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private ListView list() {
        return activity.getListView();
    }

    /**
     * Builds a fresh row view from the adapter with no view to reuse, so the text reflects the
     * adapter's state now rather than what the ListView last laid out.
     */
    private String status(int row) {
        return ((TextView) activity.getListAdapter().getView(row, null, list()).findViewById(R.id.item_status))
                .getText().toString();
    }

    /** The row's context menu, built as Android builds it on a long press. */
    private List<MenuItem> contextMenu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The activity fills the menu from the row's current state, so the same row gives
        // different items before and after playback starts.
        activity.onCreateContextMenu(menu, list(), new AdapterView.AdapterContextMenuInfo(list().getChildAt(row), row, row));
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    private String menuTitles(int row) {
        StringBuilder titles = new StringBuilder();
        for (MenuItem item : contextMenu(row)) {
            // Titles are joined with a bare comma, giving strings such as "Stream,Share" that the
            // tests compare whole.
            titles.append(titles.length() > 0 ? "," : "").append(item.getTitle());
        }
        return titles.toString();
    }

    private void choose(int row, String title) {
        for (MenuItem item : contextMenu(row)) {
            if (item.getTitle().toString().equals(title)) {
                assertTrue(activity.onContextItemSelected(item));
                settle();
                return;
            }
        }
        // The failure message lists what the menu did offer for that row.
        throw new AssertionError(title + " not in " + menuTitles(row));
    }

    /** Delivers what the user's action started, then lets playback run for two seconds. */
    private void settle() {
        // run() first delivers the service calls the action queued; runFor then advances the clock
        // so the 100 ms prepare completes and the position moves on.
        host.run();
        host.runFor(Duration.ofSeconds(2));
    }

    private void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
        settle();
    }

    private boolean option(int id) {
        // Goes through the inflated options menu, so the id must be an item the activity really
        // shows.
        MenuItem item = ServiceHost.optionsMenu(activity).findItem(id);
        boolean consumed = activity.onOptionsItemSelected(item);
        // Only queued work is run here, with no clock advance, and whether the activity consumed
        // the item is returned for the test to assert.
        host.run();
        return consumed;
    }

    @Test
    public void listShowsEveryEpisodeWithItsTitle() {
        // One row per title, with nothing added or dropped.
        assertEquals(titles.length, list().getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = activity.getListAdapter().getView(i, null, list()).findViewById(R.id.item_title);
            assertEquals(titles[i], title.getText().toString());
        }
    }

    @Test
    public void tappingRowOpensEpisodeScreenOnIt() {
        // The click only records the start intent; the episode screen is then built from that
        // intent so its extras are the ones the list sent.
        list().performItemClick(list().getChildAt(2), 2, 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast21069_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast21069_Episode episode = Robolectric.buildActivity(Podcast21069_Episode.class, intent).setup().get();
        host.run();
        assertEquals(titles[2], ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void rowMenuStreamsPausesRewindsAndStops() {
        // An idle row offers Stream and Share; once row 1 is the playing track it offers Pause,
        // Stop and Rewind instead, while row 0 keeps the idle menu.
        assertEquals("Stream,Share", menuTitles(1));
        choose(1, "Stream");
        assertTrue(player().isPlaying());
        assertEquals(uris[1], player().getCurrentItem().getUri());
        assertEquals("Playing", status(1));
        assertEquals("Pause,Stop,Rewind,Share", menuTitles(1));
        assertEquals("Stream,Share", menuTitles(0));

        choose(1, "Pause");
        assertTrue(player().isPaused());
        assertEquals("Paused", status(1));
        choose(1, "Rewind");
        // Rewind moves a paused track back to 0 without resuming it.
        assertEquals(0, player().getPosition());
        choose(1, "Stop");
        assertTrue(player().isIdle());
    }

    @Test
    public void rowMenuPlaysCachedEpisode() {
        // Marking the file cached changes both status and menu: Play and Delete download replace
        // Stream.
        host.service(AudioCacheService.class).setCached(uris[3], true);
        assertEquals("Downloaded", status(3));
        assertEquals("Play,Delete download,Share", menuTitles(3));
        choose(3, "Play");
        assertTrue(player().isPlaying());
        assertEquals(uris[3], player().getCurrentItem().getUri());
    }

    @Test
    public void savedPositionIsShownResumedAndRewound() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // A saved 90 000 ms shows as "1:30", minutes then seconds; 30 000 ms on row 3 adds Rewind
        // to its menu.
        cache.setProgress(uris[2], 90_000);
        cache.setProgress(uris[3], 30_000);
        assertEquals("1:30", status(2));
        assertEquals("Stream,Rewind,Share", menuTitles(3));
        choose(3, "Rewind");
        // Rewind clears the saved position, so the status is empty and the menu is back to the
        // idle one.
        assertEquals("", status(3));
        assertEquals("Stream,Share", menuTitles(3));
        choose(2, "Stream");
        // Streaming row 2 resumes from its saved 90 000 ms, so after settling the position is at
        // least that.
        assertTrue(player().getPosition() >= 90_000);
    }

    @Test
    public void rowMenuSharesEpisode() {
        choose(2, "Share");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        // Only the start ("Listening to " plus the title) and the end (a space plus the episode
        // URI) are fixed; the text between is not checked.
        assertTrue(text, text.startsWith("Listening to " + titles[2]) && text.endsWith(" " + uris[2]));
    }

    @Test
    public void controlsActOnService() {
        // With nothing playing, Next starts the first episode, row 0.
        click(R.id.next);
        assertTrue(player().isPlaying());
        assertEquals("Playing", status(0));
        click(R.id.next);
        assertEquals(uris[1], player().getCurrentItem().getUri());
        click(R.id.prev);
        assertEquals(uris[0], player().getCurrentItem().getUri());
        click(R.id.pause);
        assertEquals("Paused", status(0));
        click(R.id.play);
        assertTrue(player().isPlaying());
        click(R.id.stop);
        assertTrue(player().isIdle());
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void controlsMoveListIndexWhileServiceHoldsAnotherPlaylist() {
        // The service holds another playlist, so the buttons only move the list's own index: next,
        // next, prev, next goes 0, 1, 0, 1 while the service stays idle on "other". Play then
        // starts the list at that index, uris[1].
        Playlist other = new Playlist("other", "Other", "");
        player().setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        click(R.id.next);
        assertTrue(player().isIdle());
        assertEquals(other, player().getPlaylist());
        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(uris[1], player().getCurrentItem().getUri());
    }

    @Test
    public void optionsStopRepeatAndPreferences() {
        // Streams row 0 first so goto_current_track has a current track to open.
        choose(0, "Stream");
        assertTrue(option(R.id.repeat_mode_all));
        assertEquals(RepeatMode.ALL_TRACKS, player().getRepeatMode());
        // The repeat mode is stored by name under REPEAT_MODE in the preferences file named here.
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.gartefen.Kiyosaki.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        assertTrue(option(R.id.goto_current_track));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast21069_Episode.class.getName(), intent.getComponent().getClassName());
        // The episode screen is opened on the streamed row, index 0.
        assertEquals(0, intent.getIntExtra("TRACK_INDEX", -1));
        assertTrue(option(R.id.stop));
        assertTrue(player().isIdle());
        assertTrue(option(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gotoCurrentTrackWithNothingPlayingToasts() {
        // With nothing current the item is still consumed, but a toast shows instead of a screen
        // opening.
        assertTrue(option(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "h240dp")
    public void listKeepsScrollPositionAcrossPauseAndNewStart() {
        // Puts row 2 at the top, shifted 10 pixels above the list's top edge.
        list().setSelectionFromTop(2, -10);
        host.run();
        controller.pause().stop();
        host.run();
        // The same activity instance goes through pause, stop, restart and resume.
        controller.restart().resume();
        host.run();
        assertEquals(2, list().getFirstVisiblePosition());
        // This time the activity is destroyed, so the position must be restored from state that
        // outlives the instance.
        controller.pause().stop().destroy();
        host.run();
        // Reassigns the field so list() reads the new activity.
        activity = Robolectric.buildActivity(Podcast21069.class).setup().get();
        host.run();
        assertEquals(2, list().getFirstVisiblePosition());
        // The offset is restored too, not only the first row.
        assertEquals(-10, list().getChildAt(0).getTop());
    }
}
