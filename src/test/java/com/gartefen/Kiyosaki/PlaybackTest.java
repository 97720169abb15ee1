/*
 * Drives playback end to end through the list activity, the episode screen and the soundboard
 * service, and checks the broadcasts, row statuses, notifications and audio focus they produce.
 * launch() registers four one-minute shadow episodes with a 500 ms prepare delay before building
 * the activity. Every helper runs the ServiceHost after acting, so state is read after the service
 * has handled the request. Broadcasts pile up on the shadow application for the whole test; sent()
 * filters them by action, and tests clear them when only what follows a step matters.
 */
package com.gartefen.Kiyosaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Filled with a 1-based number, so list row i plays the URI made with i + 1, for example row 1
     * with episode-02.
     */
    private static final String EP = "https://podcast.example.com/kiyosaki/episode-0%d.mp3";
    /**
     * Every extra key the service sends or reads starts with this.
     */
    private static final String X = "com.gartefen.Kiyosaki.extra.";
    /**
     * Group ids of the row menu's actions; menu() sends them with the row as the item id.
     */
    private static final int STREAM = 14, PLAY = 15, PAUSE = 16, STOP = 17;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private Podcast21069 activity;

    private void launch() {
        for (int i = 1; i <= 4; i++) {
            // Each episode is 60 000 ms long and takes 500 ms to prepare.
            media(String.format(EP, i), 60_000, 500);
        }
        host = new ServiceHost();
        activity = Robolectric.buildActivity(Podcast21069.class).setup().get();
        host.run();
    }

    private static ShadowMediaPlayer.MediaInfo media(String uri, int ms, int delay) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(ms, delay);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), info);
        return info;
    }

    private void menu(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        // The item is handed straight to the activity without building the menu, so the action is
        // taken even when the row's menu would not offer it.
        activity.onContextItemSelected(item);
        host.run();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void option(int id) {
        activity.onOptionsItemSelected(ServiceHost.optionsMenu(activity).findItem(id));
        host.run();
    }

    private String rowStatus(int row) {
        View v = activity.getListAdapter().getView(row, null, activity.getListView());
        return ((TextView) v.findViewById(R.id.item_status)).getText().toString();
    }

    /** The extra of every broadcast of the action so far, in order. */
    private List<Object> sent(String action, String extra) {
        List<Object> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Only actions with the package's broadcast prefix count; an intent that lacks the
            // extra adds null to the list.
            if (i.getAction().equals("com.gartefen.Kiyosaki.broadcast." + action)) {
                out.add(i.getExtras().get(X + extra));
            }
        }
        return out;
    }

    private Object last(String action, String extra) {
        List<Object> all = sent(action, extra);
        // Returns null when nothing has been sent for the action.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private String notice(int id) {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
        // Returns null when no notification with that id is posted, and otherwise its text line.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private ShadowAudioManager audio() {
        return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void playEpisodeTwoFromList() {
        launch();
        menu(STREAM, 1);
        host.runFor(Duration.ofSeconds(3));
        // Exactly two state changes, Preparing then Playing, with no stray ones in between.
        assertEquals(List.of("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
        List<Object> positions = sent("POSITION_CHANGED", "SEEK_POSITION");
        // More than two position updates, and the last is later than the first, so updates keep
        // coming during playback.
        assertTrue(positions.toString(), positions.size() > 2 && (Integer) last("POSITION_CHANGED",
                "SEEK_POSITION") > (Integer) positions.get(0));
        assertEquals(String.format(EP, 2), last("POSITION_CHANGED", "FILE"));
        assertEquals("Playing", rowStatus(1));
        assertEquals("", rowStatus(0));
        assertEquals("Episode 2: Paying yourself first (playing)", notice(1));
        // List playback asks for full focus; the soundboard test below expects a transient,
        // duckable request instead.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio().getLastAudioFocusRequest().durationHint);

        activity.getListView().performItemClick(null, 1, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        Podcast21069_Episode episode = Robolectric.buildActivity(Podcast21069_Episode.class, open).setup().get();
        host.run();
        // The episode screen opened on the playing row shows Pause and hides Play.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", ((TextView) episode.findViewById(R.id.status_text)).getText().toString());
    }

    @Test
    public void pauseResumesWhereItWasAndStopStartsOver() {
        launch();
        menu(STREAM, 1);
        tap(R.id.pause); // still preparing: it must stay paused once prepared
        host.runFor(Duration.ofSeconds(2));
        // Pause arrived during the 500 ms prepare, and the track is still paused two seconds
        // later.
        assertEquals("Paused", rowStatus(1));
        menu(PLAY, 1);
        host.runFor(Duration.ofSeconds(5));
        menu(PAUSE, 1);
        AudioService service = activity.audioService;
        int paused = service.getPosition();
        // After five seconds of play the position is at least 5000 ms.
        assertTrue(paused >= 5000);
        host.runFor(Duration.ofSeconds(5));
        assertEquals("Paused", rowStatus(1));
        // The position does not move while paused.
        assertEquals(paused, service.getPosition());
        menu(PLAY, 1);
        host.runFor(Duration.ofSeconds(1));
        assertTrue(service.isPlaying());
        // Resuming continues from the paused point: one second later it is paused + 1000, within
        // 100 ms.
        assertEquals(paused + 1000, service.getPosition(), 100);

        menu(STOP, 1);
        // Stop broadcasts Stopped, clears the row, removes notification 1 and gives up audio
        // focus.
        assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
        assertEquals("", rowStatus(1));
        assertNull(notice(1));
        assertNotNull(audio().getLastAbandonedAudioFocusListener());
        menu(PLAY, 1);
        host.runFor(Duration.ofSeconds(1));
        assertTrue(service.isPlaying());
        // Play after Stop starts over: one second covers the 500 ms prepare plus about 500 ms of
        // audio, so the position is about 500.
        assertEquals(500, service.getPosition(), 100);
    }

    @Test
    public void nextPreviousAndRepeatModesAtTheEnd() {
        launch();
        menu(STREAM, 1);
        host.runFor(Duration.ofSeconds(1));
        tap(R.id.next);
        tap(R.id.prev);
        // Stream row 1, Next, Prev sends indices 1, 2, 1.
        assertEquals(List.of(1, 2, 1), sent("TRACK_CHANGED", "TRACK_INDEX"));
        host.runFor(Duration.ofSeconds(1));
        assertEquals("Playing", rowStatus(1));

        menu(STREAM, 3);
        // 61 seconds passes the 60-second end of row 3, the last episode; without repeat playback
        // stops and the index stays 3.
        host.runFor(Duration.ofSeconds(61));
        assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
        assertEquals(3, last("TRACK_CHANGED", "TRACK_INDEX"));

        option(R.id.repeat_mode_all);
        menu(STREAM, 3);
        // Cleared after the stream starts, so only broadcasts from the end of the track are left.
        shadowOf(app).clearBroadcastIntents();
        host.runFor(Duration.ofSeconds(61));
        // In repeat-all mode the end of the last episode wraps to index 0.
        assertEquals(List.of(0), sent("TRACK_CHANGED", "TRACK_INDEX"));
        assertEquals("Playing", rowStatus(0));

        option(R.id.repeat_mode_single);
        shadowOf(app).clearBroadcastIntents();
        host.runFor(Duration.ofSeconds(61));
        // In single-repeat mode, when episode 0 ends it starts again on index 0.
        assertEquals(List.of(0), sent("TRACK_CHANGED", "TRACK_INDEX"));
        assertEquals("Playing", rowStatus(0));
    }

    @Test
    public void savedPositionFromEpisodeScreenIsWherePlayStarts() {
        launch();
        menu(STREAM, 1);
        activity.getListView().performItemClick(null, 1, 1);
        // Row 1 streams for eight seconds with the episode screen open; switching to row 2 leaves
        // row 1 with a saved position of about 7.5 s after the 500 ms prepare, shown as 0:07 or
        // 0:08.
        Robolectric.buildActivity(Podcast21069_Episode.class, shadowOf(activity).getNextStartedActivity()).setup();
        host.runFor(Duration.ofSeconds(8));
        menu(STREAM, 2);
        host.runFor(Duration.ofSeconds(1));
        assertTrue(rowStatus(1), rowStatus(1).matches("0:0[78]"));
        menu(PLAY, 1);
        host.runFor(Duration.ofSeconds(1));
        assertEquals(1, activity.audioService.getTrackIndex());
        // Play on row 1 resumes from that saved point, past 7000 ms.
        assertTrue(activity.audioService.getPosition() > 7000);
    }

    @Test
    public void sourceThatFailsShowsTheErrorInTheList() {
        launch();
        // Setting episode-03, row 2, as the source throws, so the failure is reported at once
        // without advancing the clock.
        ShadowMediaPlayer.addException(DataSource.toDataSource(String.format(EP, 3)), new IOException("no route"));
        // Episode-04, row 3, prepares and then fails 1000 ms into playback with what 1 and extra
        // -1004.
        media(String.format(EP, 4), 60_000, 500).scheduleErrorAtOffset(1000, 1, -1004);
        menu(STREAM, 2);
        Object error = last("ERROR", "ERROR_MESSAGE");
        assertTrue(String.valueOf(error), String.valueOf(error).contains("no route"));
        // The error text also replaces the track title on the list screen.
        assertEquals(error, ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("Stopped", last("STATE_CHANGED", "STATE"));

        menu(STREAM, 3); // fails while playing, through the player's error listener
        host.runFor(Duration.ofSeconds(3));
        // The message carries the player's what and extra codes, joined by a slash.
        assertEquals("Error: MediaPlayer 1/-1004", last("ERROR", "ERROR_MESSAGE"));
        assertEquals("Error: MediaPlayer 1/-1004", ((TextView) activity.findViewById(R.id.track_title)).getText());
        // After the error the service is no longer active.
        assertFalse(activity.audioService.isActive());
    }

    private void soundboard(String action, int index) {
        // The action is the soundboard prefix plus the given name; a negative index leaves out
        // TRACK_INDEX.
        Intent intent = new Intent("com.gartefen.Kiyosaki.soundboard.action." + action, null, app,
                SoundboardService.class);
        if (index >= 0) {
            intent.putExtra(X + "TRACK_INDEX", index);
        }
        app.startService(intent);
        host.run();
    }

    @Test
    public void soundboardActions() {
        // Two local clips, each 10 000 ms long with a 100 ms prepare delay.
        String[] clips = {app.getFilesDir() + "/laugh.ogg", app.getFilesDir() + "/bell.ogg"};
        media(clips[0], 10_000, 100);
        media(clips[1], 10_000, 100);
        // No activity is built here; the soundboard is driven only through its service intents.
        host = new ServiceHost();
        SoundboardService sb = host.service(SoundboardService.class);
        sb.setPlaylist(new PlaylistExpander("board", "Board").setTracks(clips, new String[] {"Laugh", "Bell"},
                new String[] {"", ""}, new String[] {"local", "local"}).build());
        soundboard("PLAY", 0);
        host.runFor(Duration.ofSeconds(3));
        assertTrue(sb.isPlaying());
        assertTrue(sb.getPosition() > 2000);
        // The soundboard uses notification 2, separate from the list's notification 1.
        assertEquals("Laugh (playing)", notice(2));
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio().getLastAudioFocusRequest().durationHint);
        // Playing the same index again restarts it; with no clock advance the position reads 0.
        soundboard("PLAY", 0);
        assertTrue(sb.isPlaying());
        assertEquals(0, sb.getPosition());

        host.runFor(Duration.ofSeconds(2));
        soundboard("PAUSE_IF_PLAYING", -1);
        // Sent twice: the second pause finds nothing playing and leaves the clip paused.
        soundboard("PAUSE_IF_PLAYING", -1);
        int paused = sb.getPosition();
        assertTrue(sb.isPaused());
        host.runFor(Duration.ofSeconds(1));
        soundboard("PLAY_IF_PAUSED", -1);
        // Likewise the second play finds nothing paused; with no clock advance the position still
        // equals the paused one.
        soundboard("PLAY_IF_PAUSED", -1);
        assertTrue(sb.isPlaying());
        assertEquals(paused, sb.getPosition());
        host.runFor(Duration.ofSeconds(1));
        soundboard("REWIND", -1);
        assertEquals(0, sb.getPosition());

        // SKIP moves to the next clip, index 1, and the notification text follows it.
        soundboard("SKIP", -1);
        host.runFor(Duration.ofSeconds(1));
        assertEquals(1, sb.getTrackIndex());
        assertEquals("Bell (playing)", notice(2));
        assertTrue(sb.isPlaying());
        soundboard("STOP", -1);
        assertTrue(sb.isIdle());
        // After STOP the service is idle and reports position -1.
        assertEquals(-1, sb.getPosition());
    }
}
