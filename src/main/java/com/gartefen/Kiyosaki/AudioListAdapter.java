/*
 * Feeds the list screen's rows from the playlist and the cache store, either of which can be
 * swapped later; each swap redraws the whole list. A row's status text comes first from the
 * service's player state for the current row, then from the cache's download state, and the saved
 * position is added to either.
 */
package com.gartefen.Kiyosaki;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per playlist item: its title and a status line with what the player and the cache say of
 * it. Row i is playlist index i.
 */
public class AudioListAdapter extends BaseAdapter {

    final Podcast21069 activity;
    private Playlist playlist;
    private AudioCacheStore cache;

    public AudioListAdapter(final Podcast21069 activity, final Playlist playlist, final AudioCacheStore cache) {
        this.activity = activity;
        this.playlist = playlist;
        this.cache = cache;
    }

    void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /* Summary Null detaches the list from the cache */
    void setAudioCacheStore(final AudioCacheStore cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    public int getCount() {
        // No playlist yet means an empty list.
        return playlist != null ? playlist.size() : 0;
    }

    public Object getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public long getItemId(final int position) {
        // The id is the position, so ids change when the playlist is swapped.
        return position;
    }

    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // A recycled row keeps its old texts, so both fields are set again every time.
        final View view = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.audio_list_item, parent, false);
        final AudioItem item = (AudioItem) getItem(position);
        ((TextView) view.findViewById(R.id.item_title)).setText(item != null ? item.getTitle() : "");

        final String status = getStatusText(position);
        final TextView statusView = (TextView) view.findViewById(R.id.item_status);
        statusView.setText(status);
        // An empty status hides the line, so the row shows only its title.
        statusView.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
        return view;
    }

    /* Summary e.g. "Playing", "Downloaded - 12:34" (saved position) or "Downloading" */
    private String getStatusText(final int position) {
        DownloadStatus status = DownloadStatus.NONE;
        // Only the row the service is on shows the player's state.
        if (activity.isServicePlayingPlaylist() && playlist.isCurrentIndex(position)) {
            final PlayerState state = playlist.getPlayerState();
            if (state == PlayerState.Playing) {
                status = DownloadStatus.PLAYING;
            } else if (state == PlayerState.Paused) {
                status = DownloadStatus.PAUSED;
            }
        }

        // -1 means no position; zero is hidden as well.
        int progress = -1;
        if (cache != null && playlist != null) {
            final String key = playlist.getItemKey(position);
            if (status == DownloadStatus.NONE) {
                // Player states kept in the cache are left out: they may be stale for other rows.
                final DownloadStatus cacheStatus = cache.getStatus(key);
                // e.g. QUEUED shows as queued, while a cache status of PLAYING on another row
                // falls to the cached check and shows as downloaded, or as nothing.
                if (cacheStatus == DownloadStatus.QUEUED || cacheStatus == DownloadStatus.DOWNLOADING
                        || cacheStatus == DownloadStatus.CANCELLED || cacheStatus == DownloadStatus.ERROR) {
                    status = cacheStatus;
                } else if (cache.isCached(key)) {
                    status = DownloadStatus.DOWNLOADED;
                }
            }
            // The position is read even when the status came from the player.
            progress = cache.getProgress(key);
        }

        final StringBuilder text = new StringBuilder();
        if (status != DownloadStatus.NONE) {
            text.append(status.getLabel(activity));
        }
        if (progress > 0) {
            // The dash is added only when a label precedes it; e.g. a saved position alone gives
            // just the time, and DOWNLOADED alone gives just its label.
            text.append(text.length() > 0 ? " - " : "").append(FormatUtils.formatPosition(progress));
        }
        return text.toString();
    }
}
