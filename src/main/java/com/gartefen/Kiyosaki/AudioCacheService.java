/*
 * Runs an Android service that keeps a map of audio downloads keyed by source URI, stores that map
 * in a file, and reports changes through app broadcasts. Commands arrive through onStartCommand
 * or, for bound clients, through direct calls. Long work is handed to the FileDownloader,
 * AudioCacheSaver and AudioCacheLoader services. Their result broadcasts come back to the three
 * nested receivers registered in onCreate, which update the shared cache, rebroadcast under this
 * service's own actions and clear the in-progress file names. Switching files chains a save of the
 * current file before a load of the next one, and pendingFileName carries the next name across
 * that gap.
 */
package com.gartefen.Kiyosaki;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Most AudioCacheStore methods here forward to the inner cache and return a fixed fallback while
 * it is null, as it is after onDestroy; setListener instead keeps the callback on this service.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Starts as an empty map and is swapped for the parcelled map that arrives when a load
     * finishes; the cast in startSave needs it to stay an AudioCacheMap.
     */
    AudioCacheStore cache = new AudioCacheMap();

    /**
     * Name of the file the current cache was loaded from. selectAudio and onDestroy save back to
     * it, and while it is empty selectAudio loads without saving first.
     */
    String savedFileName = "";
    /**
     * Non-empty only while a save of that file is running; it blocks a duplicate save and picks
     * which saver broadcasts count.
     */
    String savingFileName;
    /**
     * Non-empty only while a load of that file is running; it plays the same role for loads that
     * savingFileName plays for saves.
     */
    String loadingFileName;
    /**
     * File to load once the running save reports back; empty means nothing is waiting.
     */
    String pendingFileName = "";

    /**
     * Set in startLoad and cleared when the loader reports loaded, cancelled or error, or when the
     * service is created or destroyed.
     */
    boolean loading;
    /**
     * Set in startSave and cleared when the saver reports back, or when the service is created or
     * destroyed.
     */
    boolean saving;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;

    private final Handler handler = new Handler();

    AudioCacheCallback listener;

    /* Summary Handle the save, load, download and delete actions */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        // START and SET_ITEM do no work here; a START intent only makes sure the service is
        // created and onCreate has run.
        if (action.equals("com.gartefen.Kiyosaki.AudioCache.action.START")) {
        } else if (action.equals("com.gartefen.Kiyosaki.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FILENAME");
            // An absent or empty FILENAME extra falls back to the default cache file, so SAVE and
            // LOAD without the extra work on the same file.
            if (filename != null && filename.length() != 0) {
            } else {
                filename = "com.gartefen.Kiyosaki_cache.dat";
            }
            startSave(filename);
        } else if (action.equals("com.gartefen.Kiyosaki.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FILENAME");
            if (filename != null && filename.length() != 0) {
            } else {
                filename = "com.gartefen.Kiyosaki_cache.dat";
            }
            startLoad(filename);
        } else if (action.equals("com.gartefen.Kiyosaki.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.gartefen.Kiyosaki.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FROM_URI");
            // Missing boolean extras read as false; a missing FROM_URI makes download return false
            // without queuing anything.
            final boolean overwrite = intent.getBooleanExtra("com.gartefen.Kiyosaki.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.gartefen.Kiyosaki.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoPlay);
        } else if (action.equals("com.gartefen.Kiyosaki.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // new start intents are waiting.
        return Service.START_NOT_STICKY;
    }

    /* Summary Create this AudioCacheService and register its receivers */
    @Override
    public void onCreate() {
        // This static directory is shared by every AudioCacheMap, including maps loaded later, so
        // it is set before any file path is created.
        AudioCacheMap.cacheDir = new File(getCacheDir(), "audio").getPath();
        // A null or EMPTY map is replaced so download requests have a map to write into.
        if (this.cache == null
                || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        // The cache reports its changes through this callback, which is detached again in
        // onDestroy.
        this.cache.setListener(new ServiceCacheCallback(this));
        // Each null check keeps a receiver from being registered twice if onCreate runs again on
        // the same object.
        if (this.downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.gartefen.Kiyosaki.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.gartefen.Kiyosaki.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.gartefen.Kiyosaki.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.gartefen.Kiyosaki.FileDownloader.broadcast.ERROR");
            // Only the default category is added, matching the category that every broadcast here
            // carries.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver(this);
            registerAppReceiver(this.downloaderReceiver, filter);
        }
        if (this.saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.gartefen.Kiyosaki.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.gartefen.Kiyosaki.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.gartefen.Kiyosaki.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver(this);
            registerAppReceiver(this.saverReceiver, filter);
            // Registering the saver receiver starts from a clean state, so no stale save name can
            // block startSave.
            this.saving = false;
            this.savingFileName = "";
        }
        if (this.loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.gartefen.Kiyosaki.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.gartefen.Kiyosaki.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.gartefen.Kiyosaki.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver(this);
            registerAppReceiver(this.loaderReceiver, filter);
            this.loading = false;
            this.loadingFileName = "";
        }
    }

    /* Summary Register a receiver for broadcasts sent from within this app */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // From API 33 a receiver can be registered with RECEIVER_NOT_EXPORTED, so broadcasts from
        // other apps do not reach it; older versions have only the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /* Summary Start saving the current cache to the specified file */
    final void startSave(final String filename) {
        // A null or empty name, a missing cache, or a save of the same file already running makes
        // this call do nothing; a save of a different file may still start.
        if (filename != null && filename.length() > 0
                && this.cache != null && !filename.equals(this.savingFileName)) {
            final Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            // The map goes to the saver as a Parcelable extra, so the saver writes a copy taken
            // now, and later changes are not in that save.
            serviceIntent.putExtra("com.gartefen.Kiyosaki.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            serviceIntent.putExtra("com.gartefen.Kiyosaki.extra.FILENAME", filename);
            this.saving = true;
            // The name stays set until the saver receiver sees a result for it; onCreate and
            // onDestroy also reset it.
            this.savingFileName = filename;
            startService(serviceIntent);
        }
    }

    /* Summary Start loading the cache from the specified file */
    final void startLoad(final String filename) {
        // The same guards as startSave apply, with loadingFileName blocking a second load of the
        // file already being read.
        if (filename != null && filename.length() > 0
                && this.cache != null && !filename.equals(this.loadingFileName)) {
            final Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.gartefen.Kiyosaki.extra.FILENAME", filename);
            this.loading = true;
            this.loadingFileName = filename;
            startService(serviceIntent);
            // Once the load starts, the waiting request for that file is done, so the pending name
            // is cleared.
            if (filename.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    /* Summary Switch to the cache of the specified file, saving the current cache first */
    public final void selectAudio(final String filename) {
        // A null or empty name is ignored.
        if (filename != null && filename.length() > 0) {
            // With no file loaded yet there is nothing to save, so the load starts at once.
            if (this.savedFileName == null || this.savedFileName.length() == 0) {
                startLoad(filename);
            } else {
                // Example: savedFileName "a.dat" and selectAudio("b.dat") set pending to "b.dat"
                // and save "a.dat"; when the saver reports for "a.dat", its receiver calls
                // startLoad("b.dat"). If a save of "a.dat" is already running, startSave does
                // nothing and that running save's result starts the load.
                if (!filename.equals(this.savedFileName)) {
                    this.pendingFileName = filename;
                    startSave(this.savedFileName);
                } else {
                    // Selecting the file already loaded cancels any load still waiting after a
                    // save.
                    this.pendingFileName = "";
                }
            }
        }
    }

    /* Summary Bind and return a new binder for this service */
    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a fresh binder, and every binder returns this same service.
        return new AudioCacheServiceBinder();
    }

    /* Summary Binder that hands bound clients this service */
    public class AudioCacheServiceBinder extends Binder {
        public AudioCacheService getService() {
            return AudioCacheService.this;
        }
    }

    /* Summary Destroy this AudioCacheService */
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so result broadcasts arriving after this point are not
        // handled and do not touch a cache that is about to be nulled.
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }
        // This must come before the cache is nulled, because startSave needs a cache. Since
        // savingFileName was just cleared, the save starts whenever savedFileName is set, and
        // nobody here receives its result.
        startSave(this.savedFileName);
        if (this.cache != null) {
            this.cache.setListener(null);
        }
        // Afterwards, the delegating methods return their fallback values.
        this.cache = null;
    }

    /* Summary Allow clients to rebind */
    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    /* Summary Broadcast that the cache has been loaded */
    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.gartefen.Kiyosaki.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartefen.Kiyosaki.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /* Summary Broadcast an error without a file */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.gartefen.Kiyosaki.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is set to an empty string, so receivers can read it without a null check.
        intent.putExtra("com.gartefen.Kiyosaki.extra.FILE", "");
        sendBroadcast(intent);
    }

    /* Summary Broadcast an error for the specified file */
    final void broadcastFileError(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.gartefen.Kiyosaki.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartefen.Kiyosaki.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    /* Summary Broadcast the saved status of the cache */
    final void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.gartefen.Kiyosaki.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartefen.Kiyosaki.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /* Summary Broadcast the cancelled status of the cache */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.gartefen.Kiyosaki.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartefen.Kiyosaki.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /* Summary Broadcast an error with a message for the specified file */
    final void broadcastErrorMessage(final String uri, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.gartefen.Kiyosaki.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartefen.Kiyosaki.extra.ERROR_MESSAGE", errorMessage);
        // The URI is put under both FILE and FROM_URI, so receivers that read either key get it.
        intent.putExtra("com.gartefen.Kiyosaki.extra.FILE", uri);
        intent.putExtra("com.gartefen.Kiyosaki.extra.FROM_URI", uri);
        sendBroadcast(intent);
    }

    /* Summary Broadcast the new status of the specified file */
    final void broadcastStatusChange(final String fromUri, final DownloadStatus status) {
        final Intent intent = new Intent();
        intent.setAction("com.gartefen.Kiyosaki.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum constant name, so receivers turn it back with
        // DownloadStatus.valueOf.
        intent.putExtra("com.gartefen.Kiyosaki.extra.STATUS", status.name());
        intent.putExtra("com.gartefen.Kiyosaki.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /* Summary Broadcast that this audio file has been downloaded */
    final void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoPlay) {
        final Intent intent = new Intent();
        intent.setAction("com.gartefen.Kiyosaki.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartefen.Kiyosaki.extra.FROM_URI", fromUri);
        intent.putExtra("com.gartefen.Kiyosaki.extra.TO_PATH", toPath);
        intent.putExtra("com.gartefen.Kiyosaki.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    /* Summary Broadcast that this audio file has been deleted */
    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.gartefen.Kiyosaki.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartefen.Kiyosaki.extra.FROM_URI", fromUri);
        intent.putExtra("com.gartefen.Kiyosaki.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /* Summary Broadcast that this audio file is being downloaded */
    final void broadcastDownloading(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.gartefen.Kiyosaki.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartefen.Kiyosaki.extra.FROM_URI", fromUri);
        intent.putExtra("com.gartefen.Kiyosaki.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /* Summary Queue a download of the specified fromUri unless its file is already cached */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoPlay) {
        // Returns true when the item is already on disk or a download was queued; it returns false
        // for a missing cache, an empty URI or no connection.
        if (this.cache != null
                && fromUri != null && fromUri.length() > 0) {
            // A cached entry counts only if its file still exists; if the file is gone, the code
            // falls through and downloads it again.
            if (!overwrite && this.cache.isCached(fromUri)) {
                final String filePath = this.cache.getFilePath(fromUri);
                final File file = new File(filePath);
                if (file.exists()) {
                    // The existing file is marked READY and announced as ALREADY_IN_CACHE, with
                    // the same AUTOPLAY flag, so a caller can play it as if it had just been
                    // downloaded.
                    this.cache.setStatus(fromUri, DownloadStatus.READY);
                    final Intent readyIntent = new Intent();
                    readyIntent.setAction("com.gartefen.Kiyosaki.AudioCache.broadcast.ALREADY_IN_CACHE");
                    readyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    readyIntent.putExtra("com.gartefen.Kiyosaki.extra.FROM_URI", fromUri);
                    readyIntent.putExtra("com.gartefen.Kiyosaki.extra.TO_PATH", filePath);
                    readyIntent.putExtra("com.gartefen.Kiyosaki.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(readyIntent);
                    return true;
                }
            }
            // With no connection nothing is queued and the item's status is left as it was.
            if (ConnectivityChecker.isConnected()) {
                this.cache.setStatus(fromUri, DownloadStatus.QUEUED);
                // mkdirs creates the cache directory and any missing parents; if it already
                // exists, nothing changes.
                new File(this.cache.getCachePath()).mkdirs();
                // A new path is created and stored before the downloader starts, so the
                // DOWNLOADING and DOWNLOADED broadcasts can be matched to this entry.
                final String toPath = this.cache.createFilePath(fromUri);
                this.cache.setFilePath(fromUri, toPath);
                final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.gartefen.Kiyosaki.extra.FROM_URI", fromUri);
                intent.putExtra("com.gartefen.Kiyosaki.extra.TO_PATH", this.cache.getFilePath(fromUri));
                intent.putExtra("com.gartefen.Kiyosaki.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.gartefen.Kiyosaki.extra.AUTOPLAY", autoPlay);
                // OVERWRITE is always sent as false to the downloader; the caller's overwrite flag
                // only decides whether an existing file skips the download.
                intent.putExtra("com.gartefen.Kiyosaki.extra.OVERWRITE", false);
                // The downloader gets text/html as an unacceptable type along with the audio
                // Accept header, so an HTML page is not saved as audio.
                final ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.gartefen.Kiyosaki.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /* Summary Get the cache item of the specified fromUri */
    @Override
    public final CacheItem getItem(final String fromUri) {
        if (this.cache != null) {
            return this.cache.getItem(fromUri);
        }
        // With no cache, an empty item is returned instead of null.
        return CacheItem.empty();
    }

    /* Summary Cancel the running download of the specified fromUri */
    public final void cancelDownload(final String fromUri) {
        if (this.cache != null
                && fromUri != null && fromUri.length() > 0) {
            final DownloadStatus status = this.cache.getStatus(fromUri);
            // Only an item in DOWNLOADING state gets a cancel request, so a QUEUED item is left
            // alone.
            if (status != DownloadStatus.QUEUED
                    && status == DownloadStatus.DOWNLOADING) {
                // The cancel goes to FileDownloader as a start command; its CANCELLED broadcast
                // later sets the item's status through FileDownloaderReceiver.
                final Intent downloaderIntent = new Intent("com.gartefen.Kiyosaki.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloaderIntent.putExtra("com.gartefen.Kiyosaki.extra.FROM_URI", fromUri);
                startService(downloaderIntent);
            }
        }
    }

    /* Summary Check whether the cache holds the specified fromUri */
    @Override
    public final boolean contains(final String fromUri) {
        if (this.cache != null) {
            return this.cache.contains(fromUri);
        }
        return false;
    }

    /* Summary Check whether the specified fromUri has been cached */
    @Override
    public final boolean isCached(final String fromUri) {
        if (this.cache != null) {
            return this.cache.isCached(fromUri);
        }
        return false;
    }

    /* Summary Get the download progress of the specified fromUri */
    @Override
    public final int getProgress(final String fromUri) {
        if (this.cache != null) {
            return this.cache.getProgress(fromUri);
        }
        // With no cache, -1 marks the progress as unknown.
        return -1;
    }

    /* Summary Delete the cached file and its reference */
    public final boolean deleteCache(final String fromUri) {
        // Deleting also needs a connection, and the item must be marked as cached.
        if (this.cache != null
                && fromUri != null && fromUri.length() > 0
                && ConnectivityChecker.isConnected()
                && this.cache.isCached(fromUri)) {
            final String toPath = this.cache.getFilePath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                final File deleteFile = new File(toPath);
                // An existing file is deleted off the main thread by FileDeleteTask, and its
                // listener gets the URI and path, so the entry is updated once the delete
                // finishes.
                if (deleteFile.exists()) {
                    final FileDeleteListener deleteListener = new FileDeleteListener(AudioCacheService.this, fromUri, toPath);
                    final FileDeleteTask deleteTask = new FileDeleteTask(deleteListener);
                    deleteTask.execute(toPath);
                } else {
                    // If the file is already gone, the entry is marked uncached and READY at once,
                    // with no delete task.
                    this.cache.setCached(fromUri, false);
                    this.cache.setStatus(fromUri, DownloadStatus.READY);
                }
            }
            // True means the request was accepted, not that the file is gone; an empty stored path
            // also returns true and changes nothing.
            return true;
        }
        return false;
    }

    /* Summary Get the download status of the specified fromUri */
    @Override
    public final DownloadStatus getStatus(final String fromUri) {
        if (this.cache != null) {
            return this.cache.getStatus(fromUri);
        }
        // With no cache, the status is NONE.
        return DownloadStatus.NONE;
    }

    /* Summary Get the file path of the specified fromUri */
    @Override
    public final String getFilePath(final String fromUri) {
        if (this.cache != null) {
            return this.cache.getFilePath(fromUri);
        }
        return "";
    }

    /* Summary Get the file name of the specified fromUri */
    @Override
    public final String getFileName(final String fromUri) {
        if (this.cache != null) {
            return this.cache.getFileName(fromUri);
        }
        return "";
    }

    /* Summary Create a new file path for the specified fromUri */
    @Override
    public final String createFilePath(final String fromUri) {
        if (this.cache != null) {
            return this.cache.createFilePath(fromUri);
        }
        return "";
    }

    /* Summary Get the cache directory path */
    @Override
    public final String getCachePath() {
        if (this.cache != null) {
            return this.cache.getCachePath();
        }
        return "";
    }

    /* Summary Set the status of the specified fromUri */
    @Override
    public final void setStatus(final String fromUri, final DownloadStatus status) {
        if (this.cache != null) {
            this.cache.setStatus(fromUri, status);
        }
    }

    /* Summary Set the download progress of the specified fromUri */
    @Override
    public final void setProgress(final String fromUri, final int progress) {
        if (this.cache != null) {
            this.cache.setProgress(fromUri, progress);
        }
    }

    /* Summary Set the file path of the specified fromUri */
    @Override
    public final void setFilePath(final String fromUri, final String toPath) {
        if (this.cache != null) {
            this.cache.setFilePath(fromUri, toPath);
        }
    }

    /* Summary Set the progress and status of the specified fromUri */
    @Override
    public final void setItemStatus(final String fromUri, final int progress, final DownloadStatus status) {
        if (this.cache != null) {
            this.cache.setItemStatus(fromUri, progress, status);
        }
    }

    /* Summary Set the cached flag of the specified fromUri */
    @Override
    public final void setCached(final String fromUri, final boolean cached) {
        if (this.cache != null) {
            this.cache.setCached(fromUri, cached);
        }
    }

    /* Summary Set the cache callback */
    @Override
    public final void setListener(final AudioCacheCallback listener) {
        // The callback is kept on the service and is not passed to the inner cache, whose own
        // listener was set in onCreate or by the loader receiver.
        this.listener = listener;
    }

    /* Summary Receive the broadcasts of the file downloader */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
	
    	/**
    	 * Holds the service object, so each result goes into the service's current cache,
    	 * including a map that a later load has swapped in.
    	 */
    	final AudioCacheService service;

    	/* Summary Create a receiver for the specified service */
    	public FileDownloaderReceiver(final AudioCacheService service) {
    		super();
    		this.service = service;
    	}
	
        /* Summary Update the cache item specified in the fromUri of the broadcast */
        @Override
    	public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are only acted on for URIs the cache already holds; others are dropped.
            if ("com.gartefen.Kiyosaki.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            	final String fromUri = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FROM_URI");
            	if (fromUri != null
            			&& fromUri.length() > 0) {
            		if (service.cache.contains(fromUri)) {
            			final String toPath = intent.getStringExtra("com.gartefen.Kiyosaki.extra.TO_PATH");
            			service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADING);
                    	service.broadcastDownloading(fromUri, toPath);
            		}
            	}
            }
            // This starts a new if, not an else-if, so a DOWNLOADING broadcast is also tested
            // against the later actions and matches none of them.
            if ("com.gartefen.Kiyosaki.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            	final String fromUri = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FROM_URI");
            	if (fromUri != null
            			&& fromUri.length() > 0) {
            		if (service.cache.contains(fromUri)) {
            			final String toPath = intent.getStringExtra("com.gartefen.Kiyosaki.extra.TO_PATH");
            			// The entry is marked cached before the DOWNLOADED broadcast, so receivers
            			// of that broadcast see isCached return true.
            			service.cache.setCached(fromUri, true);
            			service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADED);
            			final boolean autoPlay = intent.getBooleanExtra("com.gartefen.Kiyosaki.extra.AUTOPLAY", false);
                    	service.broadcastDownloaded(fromUri, toPath, autoPlay);
            		}
            	}
            } else if ("com.gartefen.Kiyosaki.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	final String fromUri = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FROM_URI");
            	if (fromUri != null
            			&& fromUri.length() > 0) {
            		if (service.cache.contains(fromUri)) {
            			// A cancelled download only changes status; no broadcast is sent here.
            			service.cache.setStatus(fromUri, DownloadStatus.CANCELLED);
            		}
            	}
            } else if ("com.gartefen.Kiyosaki.FileDownloader.broadcast.ERROR".equals(action)) {
            	final String fromUri = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FROM_URI");
            	if (fromUri != null
            			&& fromUri.length() > 0) {
            		if (service.cache.contains(fromUri)) {
            			service.cache.setStatus(fromUri, DownloadStatus.ERROR);
            			final String errorMessage = intent.getStringExtra("com.gartefen.Kiyosaki.extra.ERROR_MESSAGE");
                    	// A non-empty message is sent with the URI; otherwise the plain error goes
                    	// out with an empty FILE extra.
                    	if (errorMessage != null && errorMessage.length() > 0) {
                    		service.broadcastErrorMessage(fromUri, errorMessage);
                    	} else {
                    		service.broadcastError();
                    	}
            		}
            	}
            }
    	}
    }

    /* Summary Receive the broadcasts of the cache loader */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
	
    	final AudioCacheService service;

    	/* Summary Create a receiver for the specified service */
    	public AudioCacheLoaderReceiver(final AudioCacheService service) {
    		super();
    		this.service = service;
    	}
	
        /* Summary Take over the loaded cache or report a cancelled or failed load */
        @Override
    	public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.gartefen.Kiyosaki.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            	final String filename = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FILENAME");
            	// Only a result for the file now being loaded is used, so a late broadcast for
            	// another file cannot replace the cache.
            	if (filename != null
            			&& filename.equals(service.loadingFileName)) {
            		// The loaded file becomes the one that later switches and onDestroy save back
            		// to.
            		service.savedFileName = filename;
                	// The whole map is replaced by the copy carried in the broadcast; entries in
                	// the old map that were not saved are dropped.
                	service.cache = (AudioCacheMap) intent.getParcelableExtra("com.gartefen.Kiyosaki.extra.AUDIO_CACHE");
                    if (filename.equals(service.pendingFileName)) {
                    	service.pendingFileName = "";
                    }
                    // The new map gets a fresh callback, since the listener set on the old map
                    // does not come across in the parcel.
                    service.cache.setListener(new LoadedCacheCallback(this));
                    service.broadcastLoaded(filename);
                    // The loading state is cleared only after the LOADED broadcast is sent.
                    service.loading = false;
        			service.loadingFileName = "";
            	}
            } else if ("com.gartefen.Kiyosaki.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            	final String filename = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FILENAME");
            	// Cancelled and failed loads keep the current cache and savedFileName; they only
            	// report back and clear the loading state.
            	if (filename != null
            			&& filename.equals(service.loadingFileName)) {
            		service.broadcastCancelled(filename);
                    service.loading = false;
        			service.loadingFileName = "";
            	}
            } else if ("com.gartefen.Kiyosaki.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            	final String filename = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FILENAME");
            	if (filename != null
            			&& filename.equals(service.loadingFileName)) {
            		service.broadcastError();
                    service.loading = false;
        			service.loadingFileName = "";
            	}
            }
    	}
    }

    /* Summary Receive the broadcasts of the cache saver */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
	
    	final AudioCacheService service;

    	/* Summary Create a receiver for the specified service */
    	public AudioCacheSaverReceiver(final AudioCacheService service) {
    		super();
    		this.service = service;
    	}
	
        /* Summary Report the end of a save and start loading a pending cache file */
        @Override
    	public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.gartefen.Kiyosaki.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            	final String filename = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FILENAME");
            	// Results for any file other than the one being saved are ignored.
            	if (filename != null
            			&& filename.equals(service.savingFileName)) {
            		service.broadcastSaved(filename);
            		// The saving state is cleared before the pending load starts, so a second save
            		// can begin while that load is running.
            		service.saving = false;
        			service.savingFileName = "";
        			if (service.pendingFileName != null
        	    			&& service.pendingFileName.length() > 0) {
        				// The pending name is cleared here too, because startLoad keeps it when it
        				// skips a file that is already being loaded.
        				service.startLoad(service.pendingFileName);
            			service.pendingFileName = "";
        			}
            	}
            } else if ("com.gartefen.Kiyosaki.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            	final String filename = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FILENAME");
            	if (filename != null
            			&& filename.equals(service.savingFileName)) {
            		// A cancelled save still goes on to the pending load, so a switch does not
            		// wait for a save that will not finish.
            		service.broadcastCancelled(filename);
            		service.saving = false;
        			service.savingFileName = "";
        			if (service.pendingFileName != null
        	    			&& service.pendingFileName.length() > 0) {
        				service.startLoad(service.pendingFileName);
            			service.pendingFileName = "";
        			}
            	}
            } else if ("com.gartefen.Kiyosaki.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            	final String filename = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FILENAME");
            	if (filename != null
            			&& filename.equals(service.savingFileName)) {
            		// A failed save is reported without a file name, and the pending load still
            		// starts.
            		service.broadcastError();
            		service.saving = false;
        			service.savingFileName = "";
            		if (service.pendingFileName != null
        	    			&& service.pendingFileName.length() > 0) {
        				service.startLoad(service.pendingFileName);
            			service.pendingFileName = "";
        			}
            	}
            }
    	}
    }
}
