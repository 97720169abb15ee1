/*
 * Runs playlist work on the IntentService worker thread: load reads a saved playlist file and
 * checks its age, expand builds a fuller playlist from string-array resources on top of the
 * current one, and save writes a playlist to a private file. The result of each step is recorded
 * as a PlaylistStatus, both in a field and in shared preferences, which the static is* helpers
 * read back. Each result is also announced by a broadcast carrying the file name, status or
 * playlist id. The static currentPlaylist passes data between steps: load and expand replace it,
 * and expand and save read it, so expand needs a load or setCurrentPlaylist first. A CANCEL intent
 * is caught in onStartCommand on the main thread and flags the running store and expander.
 */
package com.gartefen.Kiyosaki;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast21069_PlaylistManager extends IntentService {
    /**
     * The four ACTION_ strings are the intents onHandleIntent dispatches; CANCEL is acted on in
     * onStartCommand instead.
     */
    public static final String ACTION_CANCEL = "com.gartefen.Kiyosaki.Podcast21069.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.gartefen.Kiyosaki.Podcast21069.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.gartefen.Kiyosaki.Podcast21069.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.gartefen.Kiyosaki.Podcast21069.PlaylistManager.action.SAVE";
    /**
     * Every outcome is reported with one of these actions, sent with the DEFAULT category.
     */
    private static final String BROADCAST_ACTION_ERROR = "com.gartefen.Kiyosaki.Podcast21069.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.gartefen.Kiyosaki.Podcast21069.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.gartefen.Kiyosaki.Podcast21069.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.gartefen.Kiyosaki.Podcast21069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.gartefen.Kiyosaki.Podcast21069.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gartefen.Kiyosaki.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.gartefen.Kiyosaki.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.gartefen.Kiyosaki.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Maximum age in milliseconds for ACTION_LOAD; zero or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.gartefen.Kiyosaki.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.gartefen.Kiyosaki.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read only by ACTION_EXPAND, which uses EXTRA_FILENAME as the file to save to.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gartefen.Kiyosaki.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.gartefen.Kiyosaki.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.gartefen.Kiyosaki.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.gartefen.Kiyosaki.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Key under which setStatus stores the status name, in the same preferences file that
     * readStatus opens.
     */
    private static final String STATUS = "STATUS";
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and is reachable
     * through getCurrentPlaylist; onHandleIntent and setCurrentPlaylist write it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class resets it to false.
     */
    private volatile boolean cancelRequested;
    /**
     * Both hold the task of the current intent, so onStartCommand and onDestroy can cancel it from
     * another thread.
     */
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistStore playlistStore;
    /**
     * Copy of the last status written to preferences; the broadcast extras read it from here.
     */
    private volatile PlaylistStatus status;

    public Podcast21069_PlaylistManager() {
        super("Podcast21069_PlaylistManager");
        // The status starts as UNKNOWN, and nothing is written to preferences until the first
        // intent calls setStatus.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static  Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the store is invalid, in ERROR, stale, missing or unreadable. In the first
     * case the status stays as the caller left it (LOADING); ERROR sets ERROR_LOADING.
     */
    private  Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // A new store for each load replaces the field, so a later cancel reaches this load rather
        // than an older store.
        this.playlistStore = new PlaylistStore();
        try {
            // The time is taken before the read, so a slow read does not add to the measured age.
            long now = System.currentTimeMillis();
            this.playlistStore.load(this, fileName);
            // An invalid store returns null without changing the status; onHandleIntent treats
            // this as a cancellation and reports CANCELLED_LOADING.
            if (this.playlistStore.isInvalid()) {
                playlist = null;
            } else if (this.playlistStore.state == TaskState.ERROR) {
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                long age = now - this.playlistStore.savedAt;
                // With the default one-day maximum of 86,400,000 ms, a file saved 7,200,000 ms ago
                // is FRESH and one saved 90,000,000 ms ago is STALE. A savedAt in the future gives
                // a negative age and counts as STALE unless maxAge <= 0.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = new Playlist(this.playlistStore);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    // A stale file leaves playlist null, so the caller sends PLAYLIST_NOT_LOADED
                    // with STALE as its status.
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND without printing a stack trace.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static  PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that setStatus writes, opened private to the app.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.gartefen.Kiyosaki.Podcast21069.PlaylistManager", MODE_PRIVATE);
        if (prefs == null || !prefs.contains(STATUS)) {
            return playlistStatus;
        }
        // A stored name that matches no PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        return PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    static  void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private  void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The new store wraps the playlist and replaces the field, so onDestroy sees this
            // save's state.
            this.playlistStore = new PlaylistStore(playlist);
            try {
                PlaylistStore store = this.playlistStore;
                // RUNNING while writing; because the status is SAVING, onDestroy leaves this state
                // alone.
                store.state = TaskState.RUNNING;
                DataOutputStream stream = null;
                try {
                    // The private mode replaces any existing file of that name.
                    stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                    store.write(stream);
                    store.state = TaskState.DONE;
                } catch (IOException ex) {
                    // Marks the store as failed, then rethrows so the outer catch logs the error
                    // and the code below reports ERROR_SAVING.
                    store.state = TaskState.ERROR;
                    throw ex;
                } finally {
                    // flush runs in its own try, so close still happens when flushing fails; a
                    // flush or close error also reaches the outer catch.
                    if (stream != null) {
                        try {
                            stream.flush();
                        } finally {
                            stream.close();
                        }
                    }
                }
                // Reached only when write, flush and close have all succeeded.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(intent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached on bad arguments or any IOException. broadcastError reads the status set here,
        // so this call must come first.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private  void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.gartefen.Kiyosaki.Podcast21069.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit, unlike apply, writes before it returns, so isExpanding and the other
                // static checks see the new status at once; its boolean result is ignored.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the failure status first; the file
     * name and playlist id are added only when non-null.
     */
    private  void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These checks read the persisted status rather than a field, so any component can call them
     * without a service instance, and they return the last status written even after the service
     * has stopped.
     */
    static  boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static  boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static  boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.IntentService, android.app.Service
    public  void onCreate() {
        super.onCreate();
    }

    @Override // android.app.Service
    public  void onDestroy() {
        // A store being written while the status is SAVING keeps its state; any other pending or
        // running store is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.state == TaskState.PENDING || this.playlistStore.state == TaskState.RUNNING)) {
            this.playlistStore.state = TaskState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected  void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the extras are read, so isLoadingOrExpanding returns
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty file name fails at once with ERROR_LOADING.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation takes precedence over a result. A cancel flag, an invalid store or
                // a cancelled expander left from an earlier EXPAND each report CANCELLED_LOADING,
                // even when a playlist was read.
                if (this.cancelRequested || (this.playlistStore != null && this.playlistStore.isInvalid()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // Published before the broadcast, so receivers that call getCurrentPlaylist
                    // see it; the status stays FRESH as loadPlaylist set it.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // On this path the status is STALE, NOT_FOUND or ERROR_LOADING, which tells
                    // receivers why nothing was loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Expansion builds on whatever currentPlaylist holds; with no playlist it ends
                // with ERROR_EXPANDING and no id.
                Playlist baseline = currentPlaylist;
                Playlist expanded = null;
                if (baseline != null) {
                    playlistId = baseline.getId();
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when the flag is true and the name is not empty. A missing name
                    // with the flag set still goes to savePlaylist, which then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(saveFileName) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? false : true;
                    // Checked before building, so a cancel that has already arrived skips the
                    // resource reads.
                    if (this.cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseline.getId());
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new expander for each request is stored in the field before
                            // building, so a CANCEL arriving meanwhile can stop it.
                            this.playlistExpander = new PlaylistExpander(baseline.getId(), baseline.getName());
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            // The builder takes the base URL, then the image URL, author and
                            // category as fields in that order, then the four arrays as tracks.
                            expanded = this.playlistExpander.setBaseUrl(baseline.getBaseUrl()).addField(baseline.getImageUrl()).addField(baseline.getAuthor()).addField(baseline.getCategory()).setTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel during the build takes precedence over a playlist that was built.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // Replaces the baseline before the broadcast, so receivers and the
                        // following save see the expanded playlist.
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.getId());
                        sendBroadcast(broadcastIntent);
                        // The save runs after the EXPANDED broadcast, so a save failure arrives as
                        // a separate ERROR broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; if currentPlaylist is null,
                // the request ends with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override // android.app.Service
    public  int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = TaskState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy cancelling any store or
            // expander still in progress.
            stopSelf();
        }
        // Every intent, CANCEL included, is passed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
