/*
 * Builds Playlist objects in two modes that cooperate through the static base field. A path build
 * creates a trackless playlist, takes its id and folder from the path and its name from the app
 * name, and stores it as base. A later id-and-name build reuses base's folder and settings only
 * when the ids match, then adds one item per track. cancel, from any thread, makes build return
 * null.
 */
package com.gartefen.Kiyosaki;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds playlists. With a context and a path ("folder/id", the folder under assets that bundled
 * files sit in) it builds the screen's base playlist, without tracks. With an id and a name it
 * expands that playlist: one AudioItem per entry of the track arrays, keeping the folder, item
 * activity and modes of the last base playlist built with that id.
 */
public class PlaylistExpander {
    /** The last base playlist built, whose folder, item activity and modes an expansion keeps. */
    private static volatile Playlist base;

    /**
     * build moves it from PENDING to RUNNING to DONE; cancel sets CANCELLED at any time.
     */
    private volatile TaskState state = TaskState.PENDING;
    private Context context;
    private String path;
    private String id;
    private String name;
    // MANUAL is the only mode: the playlist is expanded only when asked.
    private UpdateMode updateMode = UpdateMode.MANUAL;
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String itemActivity;
    private String baseUrl;
    /** imageUrl, author and category, in the order added. */
    private final List<String> fields = new ArrayList<String>();
    private String[] files;
    private String[] titles;
    private String[] descriptions;
    private String[] types;

    public PlaylistExpander(Context context) {
        this.context = context;
    }

    public PlaylistExpander(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public PlaylistExpander setPath(String path) {
        this.path = path;
        return this;
    }

    public PlaylistExpander setContext(Context context) {
        this.context = context;
        return this;
    }

    public PlaylistExpander setUpdateMode(UpdateMode mode) {
        updateMode = mode;
        return this;
    }

    public PlaylistExpander setShuffleMode(ShuffleMode mode) {
        shuffleMode = mode;
        return this;
    }

    public PlaylistExpander setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
        return this;
    }

    public PlaylistExpander setItemActivity(String className) {
        itemActivity = className;
        return this;
    }

    public PlaylistExpander setBaseUrl(String url) {
        baseUrl = url;
        return this;
    }

    public PlaylistExpander addField(String value) {
        fields.add(value);
        return this;
    }

    public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public void cancel() {
        state = TaskState.CANCELLED;
    }

    /** Returns null when cancelled. */
    public Playlist build() {
        if (isCancelled()) {
            return null;
        }
        state = TaskState.RUNNING;
        Playlist p;
        if (path != null) {
            int slash = path.lastIndexOf('/');
            // "shows/daily" gives id "daily" and folder "shows"; a path without a slash is all id,
            // with folder "".
            String baseId = path.substring(slash + 1);
            // Without a context, the id also serves as the name.
            p = new Playlist(baseId, context != null ? context.getString(R.string.app_name) : baseId,
                    slash < 0 ? "" : path.substring(0, slash));
            p.itemActivity = itemActivity;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // Replaces any earlier base, so expansions match only the most recent path build.
            base = p;
        } else {
            Playlist b = base;
            // For another id the folder is "", the item activity stays null and the modes keep the
            // Playlist defaults.
            boolean expandsBase = b != null && TextUtils.equals(b.id, id);
            p = new Playlist(id, name, expandsBase ? b.folder : "");
            if (expandsBase) {
                p.copyFrom(b);
            }
            // Set after copyFrom, so this expander's url and fields win over base's; unset fields
            // become null.
            p.baseUrl = baseUrl;
            p.imageUrl = field(0);
            p.author = field(1);
            p.category = field(2);
            // titles, descriptions and types must be at least as long as files, or indexing
            // throws; null files gives a playlist with no items.
            for (int i = 0; files != null && i < files.length; i++) {
                // Checked per item, so a cancel from another thread stops a long expansion early.
                if (isCancelled()) {
                    return null;
                }
                // Date and year are null and duration is 0; album is the playlist name and artist
                // its author, by the positions PlaylistStore.load fills with those values.
                p.items.add(new AudioItem(files[i], titles[i], descriptions[i], 0, null, name, p.author, null,
                        typeOf(types[i], files[i])));
            }
        }
        // A cancel that arrives after the last item check still discards the result.
        if (isCancelled()) {
            return null;
        }
        state = TaskState.DONE;
        return p;
    }

    private String field(int index) {
        // Fewer than three added fields leave the later ones null rather than throwing.
        return index < fields.size() ? fields.get(index) : null;
    }

    /** The AudioType named by the word (any case); for another word, the kind the file's uri shows. */
    private static AudioType typeOf(String word, String file) {
        // " remote " matches REMOTE after trimming; a null word matches nothing and falls through
        // to the uri checks.
        for (AudioType type : AudioType.values()) {
            if (type.name().equalsIgnoreCase(word == null ? "" : word.trim())) {
                return type;
            }
        }
        if (file.startsWith("http://") || file.startsWith("https://")) {
            return AudioType.REMOTE;
        }
        return file.startsWith("/") || file.startsWith("file://") ? AudioType.LOCAL : AudioType.BUNDLED;
    }
}
