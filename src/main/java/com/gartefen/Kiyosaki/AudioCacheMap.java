/*
 * Keeps one CacheItem per uri in memory and implements AudioCacheStore over it. Getters answer a
 * missing uri with an empty item without storing it, while setters first create the entry through
 * obtain. The map travels between components as a Parcelable and is stored on disk through write
 * and read, which AudioCacheSaver and AudioCacheLoader use; both encodings keep the same field
 * order. A status change is reported to the single listener.
 */
package com.gartefen.Kiyosaki;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache kept per uri. The saver writes it on its own thread, so every access is
 * synchronized.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * A shared map with no items; anything set on it changes it for every holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Folder of the downloaded files; AudioCacheService.onCreate sets it to getCacheDir()/audio. */
    static volatile String cacheDir = "";

    /**
     * Keyed by the item's uri and guarded by this map's lock.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private AudioCacheCallback listener;

    public AudioCacheMap() {
    }

    /* Summary Get the item of the uri, adding it when missing */
    private CacheItem obtain(final String fromUri) {
        // Not synchronized itself: it is called from the synchronized setters, or from read and
        // createFromParcel before the new map is shared.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(final String fromUri) {
        final CacheItem item = items.get(fromUri);
        // The empty item is not stored, so contains stays false for this uri.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean contains(final String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(final String fromUri) {
        return getItem(fromUri).cached;
    }

    @Override
    public int getProgress(final String fromUri) {
        return getItem(fromUri).progress;
    }

    @Override
    public DownloadStatus getStatus(final String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getFilePath(final String fromUri) {
        return getItem(fromUri).filePath;
    }

    @Override
    public String getFileName(final String fromUri) {
        final String path = getFilePath(fromUri);
        // An empty path gives an empty name; e.g. /cache/audio/1f_ep.mp3 gives 1f_ep.mp3.
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /* Summary Make the path in the cache folder that the file of the uri is downloaded to */
    @Override
    public String createFilePath(final String fromUri) {
        // The hash keeps apart files that share a name on different servers or folders.
        final String name = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
        // The name joins the hex hash of the whole uri and the guessed file name; e.g. hash 1f and
        // episode.mp3 give 1f_episode.mp3 inside the cache folder.
        return new File(getCachePath(), name).getPath();
    }

    @Override
    public String getCachePath() {
        return cacheDir;
    }

    @Override
    public synchronized void setStatus(final String fromUri, final DownloadStatus status) {
        final CacheItem item = obtain(fromUri);
        // obtain adds the entry even when the status is unchanged; the listener runs only on a
        // real change, on the caller's thread with the lock held.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public synchronized void setProgress(final String fromUri, final int progress) {
        obtain(fromUri).progress = progress;
    }

    @Override
    public synchronized void setFilePath(final String fromUri, final String toPath) {
        // Null becomes an empty string because write and writeToParcel write the path as is, and
        // writeUTF cannot take null.
        obtain(fromUri).filePath = toPath != null ? toPath : "";
    }

    @Override
    public synchronized void setItemStatus(final String fromUri, final int progress, final DownloadStatus status) {
        obtain(fromUri).progress = progress;
        // setStatus re-enters the same lock, so the listener already sees the new progress.
        setStatus(fromUri, status);
    }

    @Override
    public synchronized void setCached(final String fromUri, final boolean cached) {
        obtain(fromUri).cached = cached;
    }

    @Override
    public synchronized void setListener(final AudioCacheCallback listener) {
        this.listener = listener;
    }

    /* Summary Write the items to a stream, as read back by read */
    synchronized void write(final DataOutputStream out) throws IOException {
        // Layout: the count, then per item its uri, status name, progress, path and cached flag;
        // read must use the same order.
        out.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // The status is stored by name, so a name that DownloadStatus no longer has makes
            // valueOf in read throw IllegalArgumentException.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeUTF(item.filePath);
            out.writeBoolean(item.cached);
        }
    }

    /* Summary Read a map written by write */
    static AudioCacheMap read(final DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map; a repeated uri overwrites the earlier
        // entry's fields.
        for (int i = in.readInt(); i > 0; i--) {
            final CacheItem item = map.obtain(in.readUTF());
            item.status = DownloadStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.filePath = in.readUTF();
            item.cached = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(final Parcel dest, final int flags) {
        // Same order as write, with cached written as 0 or 1; the listener is not parcelled, so a
        // map rebuilt by CREATOR has none.
        dest.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            dest.writeString(item.filePath);
            dest.writeInt(item.cached ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel source) {
            final AudioCacheMap map = new AudioCacheMap();
            for (int i = source.readInt(); i > 0; i--) {
                final CacheItem item = map.obtain(source.readString());
                item.status = DownloadStatus.valueOf(source.readString());
                item.progress = source.readInt();
                item.filePath = source.readString();
                item.cached = source.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
