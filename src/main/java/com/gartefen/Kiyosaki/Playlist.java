/*
 * Holds an ordered track list with a cursor and the repeat and shuffle rules that move it. next
 * and previous change currentIndex according to repeatMode and shuffleMode, and getItem and the
 * index lookups read it. playerState is kept alongside without affecting navigation. A playlist
 * rebuilt from a store gets a new list but the same AudioItem objects.
 */
package com.gartefen.Kiyosaki;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index (-1 when none), repeat and shuffle modes and the state of
 * the player that plays it. PlaylistExpander builds it and PlaylistStore saves and loads it.
 */
public class Playlist {
    /**
     * One shared generator serves every playlist's shuffle.
     */
    private static final Random RANDOM = new Random();

    /**
     * isSamePlaylist compares playlists by this id alone.
     */
    String id;
    String name;
    /** The asset folder that bundled items are relative to, "" for the assets root. */
    String folder;
    String baseUrl;
    String imageUrl;
    String author;
    String category;
    /** Class name of the activity that shows one item. */
    String itemActivity;
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; setCurrentIndex keeps the value in range, while the store
     * constructor copies it unchecked.
     */
    int currentIndex = -1;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    PlayerState playerState = PlayerState.Stopped;

    Playlist(String id, String name, String folder) {
        this.id = id;
        this.name = name;
        this.folder = folder;
    }

    /** Rebuilds the playlist a store has loaded. */
    Playlist(PlaylistStore store) {
        // Only the fields the store wrote are rebuilt; playerState is not saved, so it starts as
        // Stopped.
        this(store.playlist.id, store.playlist.name, store.playlist.folder);
        copyFrom(store.playlist);
        // The new list holds the same AudioItem objects as the loaded one.
        items.addAll(store.playlist.items);
        currentIndex = store.playlist.currentIndex;
    }

    /** Copies what is not the track list: urls, fields, item activity and modes. */
    final void copyFrom(Playlist p) {
        baseUrl = p.baseUrl;
        imageUrl = p.imageUrl;
        author = p.author;
        category = p.category;
        itemActivity = p.itemActivity;
        repeatMode = p.repeatMode;
        shuffleMode = p.shuffleMode;
    }

    /** True when the app has tracks to expand into its playlist. */
    public static boolean isExpandable(Context context) {
        return context.getResources().getStringArray(R.array.Podcast21069_track_files).length > 0;
    }

    /** Called before the service's playlist is swapped; playlists keep no state that needs checking. */
    public static void checkState() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFolder() {
        return folder;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAuthor() {
        return author;
    }

    public String getCategory() {
        return category;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The key the cache knows the item by: its uri. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        // Null for an index out of range, including -1.
        return item == null ? null : item.getUri();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range clears the current index to -1. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameItem rather than identity; the first match wins.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals is null-safe, so a null uri matches the first item whose uri is
            // null.
            if (TextUtils.equals(items.get(i).getUri(), uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two instances with the same id count as the same playlist; isSameInstance tests
        // identity.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public void setPlayerState(PlayerState state) {
        playerState = state;
    }

    /**
     * Moves to the track before the current one (from none, to the last). Before the first it wraps
     * to the last with repeat ALL_TRACKS, else stays. Returns whether the index moved. Shuffle does
     * not apply.
     */
    public boolean previous() {
        // With 4 items, from index 0 with repeat OFF the index becomes -1 and the method returns
        // false; with ALL_TRACKS it becomes 3. From none it becomes 3 directly.
        int index = currentIndex == -1 ? items.size() - 1 : currentIndex - 1;
        if (index < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            index = items.size() - 1;
        }
        // With one item and ALL_TRACKS the wrap lands on the same index, so false is returned even
        // though the wrap happened.
        boolean moved = index != currentIndex;
        currentIndex = index;
        return moved;
    }

    /**
     * Sets the current index to the track to play next and returns true, or returns false with the
     * index unchanged when there is none. AUTO with repeat ONE_TRACK keeps the current track (true).
     * SHUFFLE picks a random other track (any track from none); it never ends. Otherwise it moves
     * to the following track (from none, to the first); after the last it wraps to the first with
     * repeat ALL_TRACKS, else it stops there (false).
     */
    public boolean next(TrackAdvance advance) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // Repeat ONE_TRACK holds only for AUTO advances and only while a track is current; any
        // other advance moves on.
        if (advance == TrackAdvance.AUTO && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int index;
        // With one item, shuffle falls back to the sequential path, so it follows repeat mode and
        // ends after that track.
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            // The pick skips the current track by drawing from size-1 slots and shifting those at
            // or above it. With 5 items at index 2, draws 0 to 3 map to 0, 1, 3 and 4; from none,
            // all slots are drawn.
            index = RANDOM.nextInt(currentIndex == -1 ? size : size - 1);
            if (currentIndex != -1 && index >= currentIndex) {
                index++;
            }
        } else {
            index = currentIndex + 1;
            if (index >= size) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                index = 0;
            }
        }
        currentIndex = index;
        return true;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    public ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    public void setShuffleMode(ShuffleMode mode) {
        shuffleMode = mode;
    }
}
