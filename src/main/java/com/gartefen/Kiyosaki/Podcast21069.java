/*
 * Shows a podcast's episode list and drives playback, downloads, ringtones and sharing for it by
 * working with several services. The activity binds AudioService and AudioCacheService in onStart
 * and unbinds them in onStop. Four broadcast receivers registered in the same pair of callbacks
 * feed service events back into the list adapter, the seek bar and the status text. The playlist
 * is either loaded from a saved file by Podcast21069_PlaylistManager or built by PlaylistExpander
 * from a bundled path, and each load or expand result arrives as a broadcast that brings the list
 * and the service's playlist back in step. Track info is fetched by background tasks and shown in
 * managed dialogs, whose text survives restarts through the saved instance state.
 */
package com.gartefen.Kiyosaki;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Displays a list of files available to play.
 */
public class Podcast21069 extends SherlockListActivity implements View.OnClickListener
{
	// dialog ids
	static final int DIALOG_ABOUT = 0;
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * The progress dialog's onPrepareDialog step is what starts the background fetch, so showing
	 * this id with trackInfoItem set is how a track info request begins.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// context menu group ids
	private static final int MENU_SET_AS_RINGTONE = 1;
	private static final int MENU_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int MENU_SET_AS_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_GET_ITEM_DETAILS = 6;
	/**
	 * These group ids are added in onCreateContextMenu with the row position as the item id;
	 * onContextItemSelected switches on the group and adds listOffset to the id to get the
	 * playlist index.
	 */
	static final int MENU_DOWNLOAD_AND_PLAY = 11;
	static final int MENU_DOWNLOAD = 12;
	static final int MENU_CANCEL_DOWNLOAD = 13;
	static final int MENU_STREAM = 14;
	static final int MENU_PLAY_SELECTED_ITEM = 15;
	static final int MENU_PAUSE = 16;
	static final int MENU_STOP = 17;
	static final int MENU_REWIND = 18;
	static final int MENU_DELETE_DOWNLOAD = 19;

	/**
	 * Download and download-and-play entries are added to the context menu only while this is
	 * true; the cancel, stream, pause, stop, rewind and delete entries do not depend on it.
	 */
	private static boolean downloadsEnabled = false;
	
	/**
	 * Playlist shown in the list; it can be a different object from the one the audio service
	 * plays, which is why isSamePlaylist checks and syncServicePlaylist appear throughout.
	 */
	Playlist playlist;

	/**
	 * Stays -1 until onCreate reads it from ActionBarHelper; it picks the action bar style and the
	 * title used as fallback share text.
	 */
	int sectionIndex = -1;
	/**
	 * Added to list positions to get playlist indexes; as a private field left at its default of
	 * 0, a row position and its playlist index are equal.
	 */
	private int listOffset;
	AudioCacheStore listAdapterListener;
	private static ResourceLoader resourceLoader = new ResourceLoader();
	/**
	 * Holds the list view's scroll state from onRestoreInstanceState until onResume applies and
	 * clears it.
	 */
	private Parcelable savedListState;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the options menu existed; onCreateOptionsMenu consumes
	 * it by calling showRefreshProgress once refreshMenuItem is found.
	 */
	private boolean refreshInProgress;
	/**
	 * When set, the next refreshListAdapter may start track 0 and then clears the flag; onCreate
	 * resets it to false.
	 */
	boolean needsListRefresh;
	/**
	 * Whether the playlist goes through the playlist manager; it chooses the load path in
	 * onCreate, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Reused by setRepeatMode so quick successive taps replace the text of one toast rather than
	 * queue several toasts.
	 */
	private Toast statusToast = null;
	/**
	 * Keeps the refresh action in the options menu; onCreateOptionsMenu removes it when false.
	 */
	private boolean needsRefreshAction;
	AudioCacheService audioCacheService;
	boolean audioCacheBound;
	/**
	 * Guards against a second cache bind while one is in flight; onStop clears it together with
	 * audioCacheBound after unbinding.
	 */
	boolean audioCacheBinding;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	AudioService audioService;
	boolean audioServiceBound = false;
	/**
	 * Blocks a second bindService call from bindAudioService while a bind is outstanding; onStop
	 * resets it along with audioServiceBound.
	 */
	boolean serviceBindPending = false;

	private AudioServiceReceiver audioServiceReceiver;
	/* package */TextView currentTimeView;
	/**
	 * Position broadcasts are ignored while this is null; onStop clears it.
	 */
	SeekBar progressSeekBar;

	private boolean isPaused;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cached lookup of the status text view; playTrack and onStop set it to null so setStatusText
	 * finds it again.
	 */
	private TextView trackTitleView;
	/**
	 * Its drawables are dropped in onDestroy so the activity stops holding the background bitmap.
	 */
	private ImageView backgroundImage;

	/**
	 * Ringtone, notification and alarm handling in onContextItemSelected runs only when its flag
	 * is true; the share flags decide whether the share entry and the share action provider
	 * appear.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = false;
	boolean isFirstStart = false;

	// Posts work to the UI thread.
	private final Handler uiHandler = new Handler();

	/**
	 * Started when the audio cache reports this podcast's cache file loaded; the reference is kept
	 * so onStop can cancel it.
	 */
	PlaylistLoadTask playlistLoadTask;

	// These are the variables for updating the track info dialog
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Inflated in onCreateDialog; onPrepareDialog looks up its child views each time the dialog is
	 * shown, and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Item whose info is being fetched; it is saved in the instance state, and a non-null value
	 * after a restart counts as restored track info in onCreate.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running background fetch; cancelled in onDestroy and cleared by loadTrackInfo when a result
	 * arrives.
	 */
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml; // used by ui thread and worker thread asynchronously
	/**
	 * Read by onPrepareDialog before it fills the track info fields, and saved so the dialog text
	 * can be refilled after a restart.
	 */
	boolean showingTrackInfo;
	/**
	 * Last status text, kept so onCreate can put it back into the title view after a restart.
	 */
	private String statusText;

	/**
	 * Display rotation read at the end of onCreate.
	 */
	private int lastRotation = -1;

	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

	private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);

	private CallbackHandler callbackHandler = new CallbackHandler(new ActivityCallback(this));

	Runnable refreshRunnable = new RefreshRunnable(this);

	/**
	 * Reacts to audio cache broadcasts: status changes redraw the list, a finished or already
	 * cached download can start playback, a deletion from this playlist shows a toast, loading
	 * this podcast's cache file starts a PlaylistLoadTask, and errors appear as toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Podcast21069 activity = Podcast21069.this;

			String intentName = intent.getAction();

			if ("com.gartefen.Kiyosaki.AudioCache.broadcast.STATUS_CHANGE".equals(intentName))
			{
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.gartefen.Kiyosaki.AudioCache.broadcast.DOWNLOADED".equals(intentName) ||
					"com.gartefen.Kiyosaki.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentName))
			{
				// The uri extra is matched against this playlist; a uri that is not in it gives
				// index -1 and nothing plays.
				String uri = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					int itemIndex = -1;
					if (activity.playlist != null)
					{
						itemIndex = activity.playlist.indexOfUri(uri);
					}

					// Playback starts only when the download was requested with autoplay, which
					// the intent path of MENU_DOWNLOAD_AND_PLAY sets.
					if (itemIndex != -1 && intent.getBooleanExtra("com.gartefen.Kiyosaki.extra.AUTOPLAY", false))
					{
						// A bound service first gets this playlist so the track index in the play
						// intent refers to it; when unbound, the play intent is still sent and the
						// bind below follows.
						if (activity.audioService != null)
						{
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.update();
							activity.audioService.setPlaylistActive(true);
						}

						// Uses the same player type value that bindAudioService sends.
						Intent playIntent = new Intent("com.gartefen.Kiyosaki.audio.action.PLAY", null, activity, AudioService.class);
						playIntent.putExtra("com.gartefen.Kiyosaki.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.gartefen.Kiyosaki.extra.PLAYER_TYPE", 2);
						activity.startService(playIntent);

						// bindAudioService does nothing when the service is already bound or a
						// bind is pending.
						activity.bindAudioService();
					}
				}
			}
			else if ("com.gartefen.Kiyosaki.AudioCache.broadcast.DELETED".equals(intentName))
			{
				String uri = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (activity.playlist != null)
					{
						// only show the toast if the deleted uri is in our playlist
						if (activity.playlist.indexOfUri(uri) != -1)
						{
							Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}				
				}
			}
			else if ("com.gartefen.Kiyosaki.AudioCache.broadcast.LOADED".equals(intentName))
			{
				String cacheFilename = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FILENAME");
				// Broadcasts naming any other cache file are ignored.
				if (cacheFilename != null && cacheFilename.equals("Podcast21069_cache.dat"))
				{
	                activity.playlistLoadTask = new PlaylistLoadTask(activity);
					activity.playlistLoadTask.execute();

					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.gartefen.Kiyosaki.AudioCache.broadcast.CANCELLED".equals(intentName))
			{
				// nothing to do
			}
			else if ("com.gartefen.Kiyosaki.AudioCache.broadcast.ERROR".equals(intentName))
			{
				String errorMessage = intent.getStringExtra("com.gartefen.Kiyosaki.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Handles audio service broadcasts only while the service holds the same playlist as this
	 * list, so events for any other playlist change nothing on this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Podcast21069 activity = Podcast21069.this;

			String intentName = intent.getAction();
			if (activity.isServicePlayingPlaylist())
			{
				if ("com.gartefen.Kiyosaki.broadcast.STATE_CHANGED".equals(intentName))
				{
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged(); // needed to update the list item for the current track
					}
				}
				else if ("com.gartefen.Kiyosaki.broadcast.POSITION_CHANGED".equals(intentName))
				{
					if (activity.progressSeekBar != null)
					{
						// The same value feeds the seek bar progress and the formatted time text,
						// so both show one position; a missing extra resets both to 0.
						int currentTime = intent.getIntExtra("com.gartefen.Kiyosaki.extra.SEEK_POSITION", 0);
						activity.progressSeekBar.setProgress(currentTime);

						// The time view is looked up lazily; if it is not found only the seek bar
						// moves.
						if (activity.currentTimeView == null)
						{
							activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
						}

						if (activity.currentTimeView != null)
						{
							activity.currentTimeView.setText(FormatUtils.formatPosition(currentTime));
						}
					}
				}
				else if ("com.gartefen.Kiyosaki.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentName))
				{
					// ignored
				}
				else if ("com.gartefen.Kiyosaki.broadcast.TRACK_CHANGED".equals(intentName))
				{
					// ignored
				}
				else if ("com.gartefen.Kiyosaki.broadcast.ERROR".equals(intentName))
				{
					String errorMessage = intent.getStringExtra("com.gartefen.Kiyosaki.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						// Service errors replace the status text instead of showing a toast.
						activity.setStatusText(errorMessage);
					}
				}
			}
		}
	}

	// Receives the results of SetRingtoneService; nothing is shown for them.
	protected class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentName = intent.getAction();
			if ("com.gartefen.Kiyosaki.SetRingtoneService.RINGTONE_SET".equals(intentName))
			{
			}
			else if ("com.gartefen.Kiyosaki.SetRingtoneService.ERROR".equals(intentName))
			{
			}
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces the one shown, a
	 * failed load falls back to expanding from resources, and an expand error stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Podcast21069 activity = Podcast21069.this;

			// Handle the playlist broadcast intent.
			String intentName = intent.getAction();
			if ("com.gartefen.Kiyosaki.Podcast21069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentName))
			{
				// Decided before this.playlist is replaced: the service follows the new list if it
				// has no list or holds one matching the old list.
				boolean isServicePlaylist = false;
				if (activity.audioService != null)
				{
					Playlist serviceList = activity.audioService.getPlaylist();
					if (serviceList == null || serviceList.isSamePlaylist(activity.playlist))
					{
						isServicePlaylist = true;
					}
				}

				// get playlist properties that will be set in the loaded playlist
				RepeatMode repeatMode = RepeatMode.OFF;
				// Repeat is reset to OFF and shuffle taken from getShuffleMode, then both are
				// written into the freshly loaded list.
				ShuffleMode shuffleMode = activity.getShuffleMode();

				// get our new playlist
				Playlist newPlaylist = Podcast21069_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					activity.playlist = newPlaylist;

					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setShuffleMode(shuffleMode);

					// Sync AudioService playlist
					activity.syncServicePlaylist(activity.playlist);

					// sync UI
					activity.refreshListAdapter(activity.getListView());

					// savePlaylist also stores this list in the manager's static holder before
					// starting the save.
					activity.savePlaylist();

					// syncServicePlaylist returns early when the service's list is not the same
					// playlist as the new one; this repeat makes sure a service that was playing
					// the old list still receives the new one.
					if (isServicePlaylist)
					{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.update();
					}

					// Makes onPrepareOptionsMenu recheck the go-to-current-track item against the
					// new list.
					activity.invalidateOptionsMenu();
				}
			}
			else if ("com.gartefen.Kiyosaki.Podcast21069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentName))
			{
				// With no saved playlist to load, the list is rebuilt from the bundled resources
				// instead.
				activity.expandPlaylist();
			}
			else if ("com.gartefen.Kiyosaki.Podcast21069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentName))
			{
				boolean isServicePlaylist = false;
				if (activity.audioService != null)
				{
					Playlist serviceList = activity.audioService.getPlaylist();
					if (serviceList == null || serviceList.isSamePlaylist(activity.playlist))
					{
						isServicePlaylist = true;
					}
				}

				// get playlist properties that will be set in the expanded playlist
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = activity.getShuffleMode();

				// get our new playlist
				Playlist newPlaylist = Podcast21069_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					activity.playlist = newPlaylist;

					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setShuffleMode(shuffleMode);

					// Sync AudioService playlist
					activity.syncServicePlaylist(activity.playlist);

					// sync UI
					activity.refreshListAdapter(activity.getListView());

					if (isServicePlaylist)
					{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.update();
					}

					activity.invalidateOptionsMenu();
				}

				// The spinner stops whether or not the expanded playlist was available.
				activity.hideRefreshProgress();
			}
			else if ("com.gartefen.Kiyosaki.Podcast21069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentName))
			{

			}
			else if ("com.gartefen.Kiyosaki.Podcast21069.PlaylistManager.broadcast.ERROR".equals(intentName))
			{
				String statusName = intent.getStringExtra("com.gartefen.Kiyosaki.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws if the string names no PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						// Only an expand failure needs the spinner hidden; other error statuses
						// are ignored here.
						case ERROR_EXPANDING:
							activity.hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Builds share text as title, then album, artist and date in parentheses with empty parts left
	 * out, then the uri, and wraps it in the listening_to string. Example: title "Ep 1", no album,
	 * artist "Ann", no year gives "Ep 1 (Ann) " followed by the uri. With no title only the uri is
	 * used, and a null item gives listening_to with empty text.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";

		if (item != null)
		{
			// Try to build a text from the audio item
			String title = item.getTitle();
			if (title != null && title.length() > 0)
			{
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				nowPlayingText = title;
				if (hasAlbum || hasArtist || hasYear)
				{
					nowPlayingText += " (";
					if (hasAlbum)
					{
						nowPlayingText += album;
						if (hasArtist)
						{
							nowPlayingText += ", " + artist;
						}
						if (hasYear)
						{
							// The year field is parsed as a date, turned into milliseconds and
							// formatted by DateUtils as an abbreviated date in the device locale.
							nowPlayingText += ", " + DateUtils.formatDateTime(this, CustomXmlParser.parseDate(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasArtist)
					{
						nowPlayingText += artist;
						if (hasYear)
						{
							nowPlayingText += ", " + DateUtils.formatDateTime(this, CustomXmlParser.parseDate(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasYear)
					{
						nowPlayingText += DateUtils.formatDateTime(this, CustomXmlParser.parseDate(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					nowPlayingText += ")";
				}

				// The text starts with a non-empty title here, so a space separates it from the
				// uri in every case.
				if (nowPlayingText.length() > 0)
				{
					nowPlayingText += " ";
				}
				nowPlayingText += item.getUri();
			}
			else
			{
				// Without a title only the uri is used; an empty uri leaves the text empty.
				String data = item.getUri();
				if (data != null && data.length() > 0)
				{
					nowPlayingText = item.getUri();
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Checks in order external storage, the playlist, the item and its type, then for ringtones
	 * whether the device has telephony, and shows a toast naming the first failure. On success
	 * SetRingtoneService receives the item, folder and type, and its result broadcasts reach
	 * SetRingtoneReceiver.
	 */
	private void setItemAsSound(int itemIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null)
				{
					if (item.getType().isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean isPhoneReady = true;
						// If TelephonyManager is unavailable the phone counts as ready;
						// PHONE_TYPE_NONE blocks only the ringtone type, so notification and alarm
						// sounds can still be set.
						TelephonyManager telephoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						if (telephoneManager != null)
						{
							isPhoneReady = (telephoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
						}

						if (isPhoneReady || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							// add file info so we don't have to read it from the saved playlist
							intent.putExtra("com.gartefen.Kiyosaki.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.gartefen.Kiyosaki.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.gartefen.Kiyosaki.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist with the given age limit;
	 * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, the
	 * latter leading to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent playlistIntent = new Intent("com.gartefen.Kiyosaki.Podcast21069.PlaylistManager.action.LOAD", null, this,
				Podcast21069_PlaylistManager.class);
		playlistIntent.putExtra("com.gartefen.Kiyosaki.PlaylistManager.extra.FILENAME", "Podcast21069_playlist.json");
		playlistIntent.putExtra("com.gartefen.Kiyosaki.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(playlistIntent);
	}

	/**
	 * Creates the adapter on first use or points the existing one at the current playlist and
	 * cache service, restores the saved scroll position, and may start track 0 after new data. A
	 * null list view makes it do nothing.
	 */
	private void refreshListAdapter(ListView listView)
	{
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				setListAdapter(new AudioListAdapter(this, playlist, audioCacheService));
			}
			else
			{
				AudioListAdapter adapter = (AudioListAdapter) getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
					// A null cache service is not pushed into an existing adapter, so it keeps its
					// previous store until onStop clears it.
					if (audioCacheService != null)
					{
						adapter.setAudioCacheStore(audioCacheService);
					}
				}
			}

			// restore our list position
			SharedPreferences appPreferences = getPreferences(MODE_PRIVATE);
			if (appPreferences != null)
			{
				int savedIndex = appPreferences.getInt("listIndex", 0);
				int savedTop = appPreferences.getInt("listTop", 0);
				// Example: saved listIndex 12 and listTop -30 put row 12 thirty pixels above the
				// top edge, exactly as saveListPosition recorded it.
				getListView().setSelectionFromTop(savedIndex, savedTop);
			}

			// If we have new data and we are autoplaying, reset the player.
			if (needsListRefresh && playlist != null && audioService != null)
			{
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay replaces only an idle service, or a paused one that holds some other
				// playlist; a paused copy of this playlist is left to resume.
				if (audioService.isIdle() || (audioService.isPaused() && !isServicePlaylist))
				{
					playTrack(0);
				}

				needsListRefresh = false;
			}
		}
	}

	/**
	 * Called when a fetch finishes, possibly off the UI thread: it clears the pending task and
	 * item so a later saved state does not carry them, then posts the result to the UI thread.
	 */
	void loadTrackInfo(AudioItem item, TrackInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (uiHandler != null)
		{
			// show the result on the UI thread
			uiHandler.post(new TrackInfoLoadedRunnable(this, item, info));
		}
	}

	// Fills the track info dialog fields from the item and the stream info.
	void setTrackInfo(AudioItem item, TrackInfo info)
	{
		// TrackInfo.empty() is compared by identity; onPrepareDialog passes it when a live
		// stream's uri matches lastBadHtml.
		if (info != null && info != TrackInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
			{
				// Example: item title "Radio X" and song "Song Y" give "Radio X", a blank line,
				// then "Song Y".
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.getTitle();
			}
			// Five lines: online or offline by a non-zero stream status, current and unique
			// listeners, peak listeners, maximum listeners, and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(info.getStreamStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							info.getCurrentListeners(), info.getUniqueListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, info.getPeakListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, info.getMaxListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, info.getBitrate())).toString();
		}
		else
		{
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are cleared so onPrepareDialog hides those sections; only title,
		// stream figures and description come from this method.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Applies the mode to the service and the list, stores its name under REPEAT_MODE in a private
	 * preferences file, and shows the toast only for a non-empty message; the options menu passes
	 * null, so no toast appears from there.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}
		SharedPreferences preferences = getSharedPreferences("com.gartefen.Kiyosaki.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null)
			{
				statusToast.setText(toastMessage);
				statusToast.show();
			}
		}
	}

	// Whether the file for the uri is in the audio cache.
	boolean isInCache(String uri)
	{
		// Returns false when the cache service is unbound or the uri is null or empty, before any
		// file path is built.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Returns true for a non-null value that differs from lastBadHtml; null returns false, and a
	 * null lastBadHtml makes every non-null value new.
	 */
	private boolean hasNewTrackHtml(String newHtml)
	{
		if (newHtml != null && !newHtml.equals(lastBadHtml))
			return true;
		return false;
	}

	/**
	 * Marks the index current in the playlist, hands the playlist to the service and sends a play
	 * intent carrying the index and any saved resume position. The list adapter must already exist
	 * because the item is read from it; without a bound service only the current index changes and
	 * nothing plays.
	 */
	private void playTrack(int itemIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(itemIndex);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(itemIndex);

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.update();
			audioService.setPlaylistActive(true);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.gartefen.Kiyosaki.extra.TRACK_INDEX", itemIndex);

			// Jump to the saved seek position so the item
			// starts playing from our last-played position.
			if (audioCacheService != null)
			{
				int seekPosition = audioCacheService.getProgress(item.getUri());
				// Only a non-negative saved position is sent as SEEK_TO; a negative result sends
				// no seek extra.
				if (seekPosition >= 0)
				{
					playIntent.putExtra("com.gartefen.Kiyosaki.extra.SEEK_TO", seekPosition);
				}
			}

			startService(playIntent);

			trackTitleView = null; // looked up again when the text is next set
			// serviceBindPending keeps bindAudioService from issuing a second bind meanwhile.
			if (!audioServiceBound)
			{
				serviceBindPending = true;
				bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Stores the text for onSaveInstanceState before touching the view, so the text is kept even
	 * when the view is not found.
	 */
	private void setStatusText(String statusText)
	{
		this.statusText = statusText;

		// Look up the view on demand.
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Gives the localized name used in toasts; any other type throws, so callers must pass one of
	 * the three RingtoneManager types.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	// Keeps the audio service on its current track when it plays an older copy of the new playlist.
	private void syncServicePlaylist(Playlist newAudioServicePlaylist)
	{
		// Without a service or a new list nothing happens; a service with no list yet is handed
		// the new list unchanged.
		if (audioService != null && newAudioServicePlaylist != null)
		{
			Playlist oldAudioServicePlaylist = audioService.getPlaylist();
			if (oldAudioServicePlaylist != null)
			{
				Playlist.checkState();

				// Check whether we have different playlist objects for the UI and the service
				if (!oldAudioServicePlaylist.isSameInstance(playlist))
				{
					// A service playing a different playlist is left untouched.
					if (!oldAudioServicePlaylist.isSamePlaylist(newAudioServicePlaylist))
					{
						return;
					}

					// The old list's current index is trusted only if its item is still the
					// service's current item; otherwise that item is searched for in the new list,
					// first as the same item, then by uri. Example: the service plays the item at
					// old index 4 and the new list holds it at 6, so the new list's current index
					// becomes 6.
					int trackIndex = oldAudioServicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSame(oldAudioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						// find the service's current item in the new playlist
						AudioItem oldTrackItem = audioService.getCurrentItem();
						if (oldTrackItem != null)
						{
							trackIndex = newAudioServicePlaylist.indexOf(oldTrackItem);
							if (trackIndex == -1)
							{
								trackIndex = newAudioServicePlaylist.indexOfUri(oldTrackItem.getUri());
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					// An index that isValidIndex rejects, such as -1, leaves the new list's
					// current index as it was.
					if (newAudioServicePlaylist.isValidIndex(trackIndex))
					{
						newAudioServicePlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's repeat mode takes precedence over the mode just set on the new
				// list.
				newAudioServicePlaylist.setRepeatMode(audioService.getRepeatMode());
			}
			audioService.setPlaylist(newAudioServicePlaylist);
			audioService.update();
		}
	}

	/**
	 * Builds a fresh playlist from the bundled path, stores it in the manager's static holder and
	 * asks the manager to expand it from the resource arrays and save it. PLAYLIST_EXPANDED, or an
	 * ERROR broadcast with status ERROR_EXPANDING, hides the spinner started here.
	 */
	final void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.gartefen.Kiyosaki.Podcast21069.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast21069_PlaylistManager.class);

		Playlist newPlaylist = new PlaylistExpander(this).setPath("Podcast21069/podcast_playlist_595752_483435_21069")
				.setUpdateMode(UpdateMode.MANUAL)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setItemActivity(Podcast21069_Episode.class.getName())
				.build();

		if (newPlaylist != null)
		{
			// The playlist travels through this static setter; the intent itself carries only
			// resource ids, the file name and the save flag.
			Podcast21069_PlaylistManager.setCurrentPlaylist(newPlaylist);

			// Parameterize the intent with the source data
			expandIntent.putExtra("com.gartefen.Kiyosaki.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21069_track_files);
			expandIntent.putExtra("com.gartefen.Kiyosaki.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21069_track_titles);
			expandIntent.putExtra("com.gartefen.Kiyosaki.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21069_track_descriptions);
			expandIntent.putExtra("com.gartefen.Kiyosaki.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21069_track_types);
			expandIntent.putExtra("com.gartefen.Kiyosaki.PlaylistManager.extra.FILENAME", "Podcast21069_playlist.json");
			expandIntent.putExtra("com.gartefen.Kiyosaki.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(expandIntent);

			showRefreshProgress();
		}
		else
		{
			// When building fails the current list is redrawn as it is.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
	}

	/**
	 * Source of the shuffle mode applied to every playlist this activity builds or receives, and
	 * read by the shuffle button.
	 */
	final ShuffleMode getShuffleMode()
	{
		ShuffleMode mode = ShuffleMode.SEQUENTIAL;
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getShuffleMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Records the first visible row, its pixel offset, and the playlist's player state and current
	 * index in the activity's private preferences; refreshListAdapter reads the row values back.
	 * Called from onPause and before a manual refresh.
	 */
	private void saveListPosition()
	{
		int listIndex = getListView().getFirstVisiblePosition();
		View topView = getListView().getChildAt(0);
		// The top row's offset is negative when it is partly scrolled off; with no rows it is 0.
		int listTop = (topView == null) ? 0 : topView.getTop();

		SharedPreferences appPreferences = getPreferences(MODE_PRIVATE);
		if (appPreferences != null)
		{
			SharedPreferences.Editor preferencesEditor = appPreferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putInt("listIndex", listIndex);
				preferencesEditor.putInt("listTop", listTop);
				if (playlist != null)
				{
					preferencesEditor.putString("playerState", playlist.getPlayerState().name());
					preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * The service counts as playing this list whenever isSamePlaylist matches, even when idle; the
	 * service receiver and the prev and next buttons use this to decide whether to talk to the
	 * service.
	 */
	final boolean isServicePlayingPlaylist()
	{
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			return true;
		return false;
	}

	/**
	 * Replaces the refresh item with a spinner, or, when the options menu is not created yet, sets
	 * refreshInProgress so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		}
		else
		{
			// we'll show progress once the options menu is created
			refreshInProgress = true;
		}
	}

	/**
	 * Clears the spinner and any pending request, with or without a menu item.
	 */
	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * Hands the current playlist to the manager through its static holder and asks it to write the
	 * JSON file; the PLAYLIST_SAVED reply is ignored.
	 */
	final void savePlaylist()
	{
		Intent playlistIntent = new Intent("com.gartefen.Kiyosaki.Podcast21069.PlaylistManager.action.SAVE", null, this,
				Podcast21069_PlaylistManager.class);
		playlistIntent.putExtra("com.gartefen.Kiyosaki.PlaylistManager.extra.FILENAME", "Podcast21069_playlist.json");
		Podcast21069_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * Binds with a START intent; the guard makes repeated calls from onStart and download
	 * broadcasts issue at most one bind until onStop resets the flags.
	 */
	final void bindAudioService()
	{
		if (!audioServiceBound && !serviceBindPending)
		{
			serviceBindPending = true;
			Intent intent = new Intent("com.gartefen.Kiyosaki.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.gartefen.Kiyosaki.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
	}

	private Intent buildShareIntent()
	{
		String nowPlayingText = "";
		// Share the track of the service, or the current track of our playlist.
		if (audioService != null && audioService.isActive())
		{
			String filename = audioService.getTrackName();
			// The no_track placeholder counts as no name, so in that case only the uri is shared.
			if (filename != null && filename.length() > 0 && !filename.equals(getString(R.string.no_track)))
			{
				nowPlayingText = getString(R.string.listening_to, filename);
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null)
			{
				if (nowPlayingText.length() > 0)
					nowPlayingText += " ";
				nowPlayingText += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			AudioItem item = playlist.getCurrentItem();
			nowPlayingText = getNowPlayingText(item);
		}
		if (nowPlayingText.length() == 0)
		{
			nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getTitleText(this, sectionIndex));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		return shareIntent;
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// ActivityHooks sees the event before the default handling finishes the activity.
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
    	// Handles the player buttons: play, pause and stop go to the service as intents built from
    	// its own action names, while prev and next move only the list's current index when the
    	// service plays another list.
    	if (view != null)
    	{
    		int id = view.getId();
    		if (id == R.id.play)
    		{
    			if (audioService != null)
    			{
    				// The service is given this playlist first so the track index in the intent
    				// refers to it.
    				audioService.setPlaylist(playlist);
    				audioService.update();
    			
    				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    				playIntent.putExtra("com.gartefen.Kiyosaki.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

    				playIntent.putExtra("com.gartefen.Kiyosaki.extra.PLAYER_TYPE", 2);
    				startService(playIntent);
    			}
    		}
    		else if (id == R.id.pause)
    		{
    			if (audioService != null)
    			{
    				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    				startService(pauseIntent);
    			}
    		}
    		else if (id == R.id.stop)
    		{
    			if (audioService != null)
    			{
    				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    				startService(stopIntent);
    			}
    		}
    		else if (id == R.id.prev)
    		{
    			// When the service plays this list it does the stepping; otherwise only the
    			// highlighted current item moves and nothing plays.
    			if (isServicePlayingPlaylist())
    			{
    				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
    				startService(prevIntent);
    			}
    			else if (playlist != null)
    			{
    				playlist.previous();
    				BaseAdapter adapter = (BaseAdapter) getListAdapter();
    				if (adapter != null)
    				{
    					adapter.notifyDataSetChanged();
    				}
    			}
    			else
    			{
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		}
    		else if (id == R.id.next)
    		{
    			if (isServicePlayingPlaylist())
    			{
    				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
    				startService(nextIntent);
    			}
    			else if (playlist != null)
    			{
    				playlist.next(TrackAdvance.MANUAL);
    				BaseAdapter adapter = (BaseAdapter) getListAdapter();
    				if (adapter != null)
    				{
    					adapter.notifyDataSetChanged();
    				}
    			}
    			else
    			{
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		}
    		else if (id == R.id.indicator_shuffle_box)
    		{
    			String toastMessage;
    			ShuffleMode shuffleMode;
    			if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
    			{
    				shuffleMode = ShuffleMode.SHUFFLE;
    				toastMessage = getString(R.string.audio_shuffle_is_on);
    			}
    			else
    			{
    				shuffleMode = ShuffleMode.SEQUENTIAL;
    				toastMessage = getString(R.string.audio_shuffle_is_off);
    			}
    		}
    		else if (id == R.id.indicator_repeat_box)
    		{
    			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist it
    			// starts from OFF, so the first tap sets ONE_TRACK.
    			RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    			String toastMessage;
    			switch (repeatMode)
    			{
    				case OFF:
    					repeatMode = RepeatMode.ONE_TRACK;
    					toastMessage = getString(R.string.repeating_current_song);
    					break;
    				case ONE_TRACK:
    					repeatMode = RepeatMode.ALL_TRACKS;
    					toastMessage = getString(R.string.repeating_all_songs);
    					break;
    				case ALL_TRACKS:
    					repeatMode = RepeatMode.OFF;
    					toastMessage = getString(R.string.repeat_is_off);
    					break;
    				default:
    					return;
    			}
    			setRepeatMode(repeatMode, toastMessage);
    		}
    	}
	}

    @Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean result;

		// The item id is the row position set in onCreateContextMenu; adding listOffset gives the
		// playlist index and the group id picks the action. Handled groups return true, while
		// unknown groups and id -1 go to the superclass.
		int id = item.getItemId();
		if (id != -1)
		{
			id += listOffset;

			switch (item.getGroupId())
			{
				case MENU_SET_AS_RINGTONE:
					if (ringtoneMenuEnabled)
					{
						setItemAsSound(id, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case MENU_SET_AS_NOTIFICATION_SOUND:
					if (notificationMenuEnabled)
					{
						setItemAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case MENU_SET_AS_ALARM:
					if (alarmMenuEnabled)
					{
						setItemAsSound(id, RingtoneManager.TYPE_ALARM);
					}
					break;
				case MENU_SHARE:
					if (shareMenuEnabled)
					{
						String nowPlayingText = "";
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(id);
							// A null item shows an error toast instead of sharing.
							if (audioItem != null)
							{
								nowPlayingText = getNowPlayingText(audioItem);

								if (nowPlayingText.length() == 0)
								{
									nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getTitleText(this, sectionIndex));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				case MENU_GET_ITEM_DETAILS:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							// The item is stored before showDialog so the progress dialog's
							// onPrepareDialog step can start the fetch for it.
							trackInfoItem = audioItem;

							showDialog(Podcast21069.DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case MENU_DOWNLOAD_AND_PLAY:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable())
						{
							if (!audioItem.getType().isLiveStream())
							{
								// A bound cache service downloads directly; otherwise the same
								// request is sent as an intent whose AUTOPLAY extra makes the
								// later DOWNLOADED broadcast start playback.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.getUri(), false, true);
								}
								else
								{
									Intent downloadIntent = new Intent("com.gartefen.Kiyosaki.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.gartefen.Kiyosaki.extra.FROM_URI", audioItem.getUri());
									downloadIntent.putExtra("com.gartefen.Kiyosaki.extra.AUTOPLAY", true);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				case MENU_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable())
						{
							if (!audioItem.getType().isLiveStream())
							{
								// Same as download-and-play, but the intent's AUTOPLAY is false,
								// so the DOWNLOADED broadcast starts nothing.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.getUri(), false, false);
								}
								else
								{
									Intent downloadIntent = new Intent("com.gartefen.Kiyosaki.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.gartefen.Kiyosaki.extra.FROM_URI", audioItem.getUri());
									downloadIntent.putExtra("com.gartefen.Kiyosaki.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				case MENU_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				case MENU_STREAM:
				case MENU_PLAY_SELECTED_ITEM:
					// Streaming and plain play both go through playTrack.
					playTrack(id);
					break;
				case MENU_PAUSE:
					// Pause and stop act only on the item that is current in the service's copy of
					// this playlist.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(id))
					{
						audioService.update();
						audioService.setPlaylistActive(true);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case MENU_STOP:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(id))
					{
						audioService.update();
						audioService.setPlaylistActive(true);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case MENU_REWIND:
					// Rewind seeks the service to 0 when the row is the service's current item;
					// otherwise only the cache's stored progress for the item is set to 0, and in
					// both cases the list is redrawn.
					boolean needsUiUpdate = false;
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(id))
						{
							audioService.update();
							audioService.setPlaylistActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getItemKey(id), 0);
							}
							needsUiUpdate = true;
						}
						else if (audioCacheService != null)
						{
							// update the cache record to start at 0
							audioCacheService.setProgress(playlist.getItemKey(id), 0);
							needsUiUpdate = true;
						}

						if (needsUiUpdate)
						{
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case MENU_DELETE_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								// Deletion goes straight to a bound cache service or through a
								// DELETE intent; the DELETED broadcast then shows a toast if the
								// uri is in this playlist.
								audioCacheService.deleteCache(audioItem.getUri());
							}
							else
							{
								Intent downloadIntent = new Intent("com.gartefen.Kiyosaki.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.gartefen.Kiyosaki.extra.FROM_URI", audioItem.getUri());
								startService(downloadIntent);
							}
						}
					}
					break;
				default:
					// Give the super class a chance to handle the selected menu id
					return super.onContextItemSelected(item);
			}

			result = true;
		}
		else
		{
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the action bar, background and list, restores track info and refresh state from
		// a saved bundle, then either asks the playlist manager to load the saved list, builds the
		// list directly, or, if the manager is still busy, waits for its broadcast.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// -1 marks the section index as not yet read, so it is only looked up once per instance.
		if (sectionIndex == -1)
		{
			sectionIndex = ActionBarHelper.getSectionIndex(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActionBarHelper.setupActionBar(actionBar, false, resourceLoader.load(this, "list"));
			ActionBarHelper.applyStyle(this, actionBar, sectionIndex);
		}

		// List view

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			BitmapHelper.setImage(backgroundImage, getResources(), R.drawable.podcast21069_background_image);
		}

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null)
		{
			backgroundFrosting.setBackgroundColor(0x7f333333); // half transparent dark grey
		}

		boolean textRestored = false;
		if (savedInstanceState != null)
		{
			// Restore the text display and related flags
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Each key read here must match the one written in onSaveInstanceState exactly.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch or an open dialog counts as restored text, which changes the load
			// age passed below.
			textRestored = (trackInfoItem != null) || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}

			// A spinner requested before the menu existed is carried over so onCreateOptionsMenu
			// can show it.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsListRefresh = false;
		// While the manager is already loading or expanding, no new request is made and the result
		// comes through PlaylistManagerReceiver.
		if (!Podcast21069_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				// The age passed below is one day. It is 0 when track info was being fetched or shown
				// before the restart.
				needsRefreshAction = true;

				// Load with a maximum age of one day, or any age if we just restored track info
				// from a saved instance state.
				loadPlaylist((!showingTrackInfo && !textRestored) ? DateUtils.DAY_IN_MILLIS : 0);
			}
			else
			{
				// A non-expandable list is built in place and shown at once.
				playlist = new PlaylistExpander(this).setPath("Podcast21069/podcast_playlist_595752_483435_21069")
						.setContext(this)
						.setUpdateMode(UpdateMode.MANUAL)
						.setShuffleMode(getShuffleMode())
						.setRepeatMode(RepeatMode.OFF)
						.setItemActivity(Podcast21069_Episode.class.getName())
						.build();
				refreshListAdapter(listView);
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only on a fresh start; after a restart these flags came from the bundle.
				needsRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			}

			// Show progress for a playlist manager that is still expanding
			if (Podcast21069_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHooks.setupContentLayout(this, (LinearLayout) findViewById(R.id.contentLayout));

		AnalyticsHelper.start(this);

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			lastRotation = defaultDisplay.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Builds the long-press menu for one row; each entry's group id names the action and its
		// item id is the row position. Entries depend on whether the item can be downloaded, its
		// status in the cache service and whether the service is playing this row; while the cache
		// service is unbound only share can appear.
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		int index = info.position;
		index += listOffset;

		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null)
			{
				// This branch covers remote items the cache does not hold; the else branch covers
				// local or cached items and items that cannot be downloaded.
				if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isCached(item.getUri()))
				{
					if (downloadsEnabled)
					{
						String uri = item.getUri();
						boolean itemCanDownload = false;
						if (audioCacheService != null)
						{
							DownloadStatus status = audioCacheService.getStatus(uri);
							// Download is offered for statuses other than QUEUED, DOWNLOADING,
							// DOWNLOADED and PLAYING; a STREAMING item may still be downloaded,
							// but download-and-play is left out for it.
							itemCanDownload = (status != DownloadStatus.QUEUED &&
									status != DownloadStatus.DOWNLOADING &&
									status != DownloadStatus.DOWNLOADED &&
									status != DownloadStatus.PLAYING);
						}

						if (itemCanDownload)
						{
							if (audioCacheService.getStatus(item.getUri()) != DownloadStatus.STREAMING)
							{
								menu.add(MENU_DOWNLOAD_AND_PLAY,
										info.position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_DOWNLOAD,
									info.position, 0, R.string.audio_context_menu_download);
						}
					}

					boolean itemIsDownloading = audioCacheService != null && audioCacheService.getStatus(item.getUri()) == DownloadStatus.DOWNLOADING;
					if (itemIsDownloading)
					{
						menu.add(MENU_CANCEL_DOWNLOAD,
								info.position, 0, R.string.audio_context_menu_cancel_download);
					}

					boolean itemCanStream = false;
					if (audioCacheService != null)
					{
						DownloadStatus status = audioCacheService.getStatus(item.getUri());
						// Stream is offered when the item is not already streaming, downloading,
						// downloaded or playing.
						itemCanStream = status != DownloadStatus.STREAMING && status != DownloadStatus.DOWNLOADING &&
								status != DownloadStatus.DOWNLOADED &&
								status != DownloadStatus.PLAYING;
					}
					
					if (itemCanStream)
					{
						menu.add(MENU_STREAM,
								info.position, 0, R.string.audio_context_menu_stream);
					}

					boolean itemIsPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					// Pause needs the service to be playing this row, while stop also appears when
					// paused; rewind joins stop when the service position is past 0, and other
					// rows get rewind when they have saved progress.
					if (itemIsPlaying && audioService.isPlaying())
					{
						menu.add(MENU_PAUSE,
								info.position, 0, R.string.audio_context_menu_pause);
					}

					if (itemIsPlaying && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(MENU_STOP,
								info.position, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(MENU_REWIND,
									info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.getUri()) > 0)
					{
						menu.add(MENU_REWIND,
								info.position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					boolean itemIsPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					// Here the list's own player state decides the entries: play unless this row
					// is playing, pause while playing or preparing, stop unless stopped.
					PlayerState state = playlist.getPlayerState();

					if (!itemIsPlaying || state != PlayerState.Playing)
					{
						menu.add(MENU_PLAY_SELECTED_ITEM,
								info.position, 0, R.string.audio_context_menu_play);
					}
					if (itemIsPlaying)
					{
						if (state == PlayerState.Playing || state == PlayerState.Preparing)
						{
							menu.add(MENU_PAUSE,
									info.position, 0, R.string.audio_context_menu_pause);
						}

						if (state != PlayerState.Stopped)
						{
							menu.add(MENU_STOP,
									info.position, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(MENU_REWIND,
									info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.getUri()) > 0)
					{
						menu.add(MENU_REWIND,
								info.position, 0, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only for items the cache holds.
					if (item != null && audioCacheService.isCached(item.getUri()))
					{
						menu.add(MENU_DELETE_DOWNLOAD, info.position,
								0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareMenuEnabled)
			{
				menu.add(MENU_SHARE,
						info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Creates each managed dialog once; onPrepareDialog refreshes it each time it is shown,
		// and the track info view is kept in trackInfoView for that.
		Dialog dialog = null;
		switch (id)
		{
			case Podcast21069.DIALOG_ABOUT:

				dialog = DialogFactory.createDialog(this);
				break;
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
						.setOnCancelListener(new TrackInfoCancelListener(this))
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog loadDialog = new ProgressDialog(this);
				dialog = loadDialog;
				loadDialog.setMessage(getString(R.string.getting_track_info));
				loadDialog.setIndeterminate(true);
				loadDialog.setOnCancelListener(new GettingTrackInfoCancelListener(this));
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return (dialog);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the list menu, then installs a share provider or removes share, adds the common
		// items, and keeps or removes refresh according to needsRefreshAction.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
				if (provider != null)
				{
					provider.setShareHistoryFileName("share_history.xml");
					// The provider's intent is built once here, so it reflects the track at menu
					// creation.
					provider.setShareIntent(buildShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.inflateCommonItems(inflater, menu, true);

		if (needsRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is shown now that the item is known.
			if (refreshInProgress)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running track info fetch, drops item and service references and releases the
		// background drawables; the services were unbound earlier in onStop.
		ActivityHooks.onDestroy(this);

		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// A tap opens the episode screen for the tapped index; the playlist goes through the
		// manager's static holder and the start is routed through ActivityHooks.
		int itemIndex = listOffset + position;
		if (itemIndex >= 0)
		{
			Intent detailIntent = new Intent(this, Podcast21069_Episode.class);
			// If an episode screen is already in the task, CLEAR_TOP removes the activities above
			// it and brings it forward.
			detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			detailIntent.putExtra("TRACK_INDEX", itemIndex);
			Podcast21069_PlaylistManager.setCurrentPlaylist(playlist);
			ActivityHooks.startActivity(this, new PendingActivityStart(this, detailIntent));
		}

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items not consumed here fall through to ActionBarHelper and then to the superclass.
		boolean consumed = false;

		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				consumed = true;
				break;
			case R.id.preferences:
				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesIntent);
				consumed = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first so the list reopens at the same row once the
				// expanded playlist replaces it.
				saveListPosition();
				expandPlaylist();
				consumed = true;
				break;
	
			case R.id.share:
				Intent shareIntent = buildShareIntent();
				startActivity(shareIntent);
				consumed = true;
				break;
	
			case R.id.shuffle_mode_on:
			{
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				consumed = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				consumed = false;
				break;
			}
			case R.id.repeat_mode_off:
				// Repeat choices need a playlist; without one they are left to the helpers below.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;

			case R.id.goto_current_track:
				if (playlist != null && audioService != null)
				{
					boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int idx = playlist.getCurrentIndex();
					// onPrepareOptionsMenu hides this item under the same condition; the toast
					// handles a selection made before the menu was refreshed.
					if (!isServicePlaylist || idx == -1)
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent detailIntent = new Intent(this, Podcast21069_Episode.class);
						detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						detailIntent.putExtra("TRACK_INDEX", idx);
						Podcast21069_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(detailIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				consumed = true;
				break;

			default:
				consumed = false;
				break;
		}

		return (consumed || ActionBarHelper.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause()
	{
		ActivityHooks.onPause(this);

		super.onPause();
		// Saves the list position on each pause so refreshListAdapter can restore it.
		saveListPosition();
		isPaused = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For the track info dialog each section shows its heading, divider and text only when its
		// field is non-empty; for the progress dialog it starts the fetch for the pending item:
		// stream info for live streams, asset info for bundled files and file info otherwise.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleTextView.setText(trackInfoTitle);
						}
						else
						{
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted to the scroll view so it runs after this pass over the
								// dialog's views.
								scrollView.post(new TrackInfoScrollRunnable(this, scrollView));
							}
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				AudioItem item = trackInfoItem;
				if (item != null)
				{
					if (item.getType().isLiveStream())
					{
						// Only fetch the stream info again if it differs from the last bad response.
						boolean hasNewHtml = hasNewTrackHtml(item.getUri());
						if (hasNewHtml)
						{
							// Keep track of the item we are getting track info for.
							trackInfoItem = item;

							StreamInfoListener listener = new StreamInfoListener(this, item);

							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[] { item.getUri() });
						}
						else
						{
							// A repeat of the last bad response skips the fetch and reports
							// TrackInfo.empty().
							loadTrackInfo(item, TrackInfo.empty());
						}
					}
					else
					{
						// Keep track of the item we are getting track info for.
						trackInfoItem = item;

						TrackInfoListener listener = new TrackInfoListener(this, item);

						// Asset paths are joined with the playlist folder: uri "ep1.mp3" and
						// folder "Podcast" open "Podcast/ep1.mp3"; a null or empty folder leaves
						// the uri alone.
						if (item.isAsset())
						{
							AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
							trackInfoTask = task;
							try
							{
								String filename = item.getUri();
								String path = playlist.getFolder();
								if (path != null && !"".equals(path))
								{
									filename = path + "/" + filename;
								}

								AssetFileDescriptor file = getAssets().openFd(filename);
								task.execute(new AssetFileDescriptor[] { file });
							}
							catch (IOException ex)
							{
								// If the asset cannot be opened the pending state is cleared and
								// the error is shown through a runnable posted to the UI thread.
								ex.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;

								if (uiHandler != null)
								{
									uiHandler.post(new TrackInfoErrorRunnable(this, item));
								}
							}
						}
						else
						{
							FileTrackInfoTask task = new FileTrackInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[] { item.getUri() });
						}
					}
				}
				else
				{
					// With no pending item a NoTrackInfoRunnable is posted instead.
					if (uiHandler != null)
					{
						uiHandler.post(new NoTrackInfoRunnable(this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shows the go-to-current-track item only when the service holds this playlist and the
		// list has a current index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int idx = playlist.getCurrentIndex();
				item.setVisible(isServicePlaylist && idx != -1);
			}
			else
			{
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		// Refreshes an expandable playlist from the manager's last recorded status: re-expand
		// after an expand, reload a saved file at most a day old; other statuses leave the list as
		// it is.
		super.onRestart();

		if (playlistExpandable)
		{
			ActivityHooks.onRestart();
			PlaylistStatus status = Podcast21069_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS); // check for 1 day
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// The scroll state is only stored here and applied in onResume.
		savedListState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (savedListState != null)
		{
			// Applied once then cleared, so later resumes keep the user's current scroll.
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}

		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		isPaused = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves list scroll state, the pending track info item, dialog text and scroll offset,
		// refresh flags and status text under the keys that onCreate and onRestoreInstanceState
		// read back.
		super.onSaveInstanceState(outState);
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);

		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The offset is captured only while the dialog is showing; otherwise none is saved
				// and onCreate falls back to 0.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		// Binds both services and registers the four receivers; each step is guarded by a flag or
		// a null check so a repeated onStart does not duplicate them, and onStop undoes every
		// step.
		super.onStart();

		ActivityHooks.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), sectionIndex);

		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		bindAudioService();

		if (!audioCacheBound && !audioCacheBinding)
		{
			audioCacheBinding = true;
			Intent cacheIntent = new Intent("com.gartefen.Kiyosaki.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, audioCacheConnection, BIND_AUTO_CREATE);
		}

		if (audioCacheServiceReceiver == null)
		{
			// Set up an intent filter to receive audio cache intents
			IntentFilter mediaBroadcastIntentFilter =
					new IntentFilter("com.gartefen.Kiyosaki.AudioCache.broadcast.DOWNLOADED");
			mediaBroadcastIntentFilter.addAction("com.gartefen.Kiyosaki.AudioCache.broadcast.STATUS_CHANGE");
			mediaBroadcastIntentFilter.addAction("com.gartefen.Kiyosaki.AudioCache.broadcast.ALREADY_IN_CACHE");
			mediaBroadcastIntentFilter.addAction("com.gartefen.Kiyosaki.AudioCache.broadcast.DELETED");
			mediaBroadcastIntentFilter.addAction("com.gartefen.Kiyosaki.AudioCache.broadcast.LOADED");
			mediaBroadcastIntentFilter.addAction("com.gartefen.Kiyosaki.AudioCache.broadcast.CANCELLED");
			mediaBroadcastIntentFilter.addAction("com.gartefen.Kiyosaki.AudioCache.broadcast.ERROR");
			mediaBroadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, mediaBroadcastIntentFilter);
		}

		if (audioServiceReceiver == null)
		{
			// Set up an intent filter to receive audio service intents
			IntentFilter mediaBroadcastIntentFilter =
					new IntentFilter("com.gartefen.Kiyosaki.broadcast.STATE_CHANGED");
			mediaBroadcastIntentFilter.addAction("com.gartefen.Kiyosaki.broadcast.NOW_PLAYING_TEXT_CHANGED");
			mediaBroadcastIntentFilter.addAction("com.gartefen.Kiyosaki.broadcast.POSITION_CHANGED");
			mediaBroadcastIntentFilter.addAction("com.gartefen.Kiyosaki.broadcast.TRACK_CHANGED");
			mediaBroadcastIntentFilter.addAction("com.gartefen.Kiyosaki.broadcast.ERROR");
			mediaBroadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			registerReceiver(audioServiceReceiver, mediaBroadcastIntentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			// Set up an intent filter to receive ringtone service intents
			IntentFilter mediaBroadcastIntentFilter =
					new IntentFilter("com.gartefen.Kiyosaki.SetRingtoneService.RINGTONE_SET");
			mediaBroadcastIntentFilter.addAction("com.gartefen.Kiyosaki.SetRingtoneService.ERROR");
			mediaBroadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			registerReceiver(setRingtoneReceiver, mediaBroadcastIntentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			// Set up an intent filter to receive playlist manager intents
			IntentFilter mediaBroadcastIntentFilter =
					new IntentFilter("com.gartefen.Kiyosaki.Podcast21069.PlaylistManager.broadcast.PLAYLIST_LOADED");
			mediaBroadcastIntentFilter.addAction("com.gartefen.Kiyosaki.Podcast21069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			mediaBroadcastIntentFilter.addAction("com.gartefen.Kiyosaki.Podcast21069.PlaylistManager.broadcast.PLAYLIST_SAVED");
			mediaBroadcastIntentFilter.addAction("com.gartefen.Kiyosaki.Podcast21069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			mediaBroadcastIntentFilter.addAction("com.gartefen.Kiyosaki.Podcast21069.PlaylistManager.broadcast.ERROR");
			mediaBroadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			registerReceiver(playlistManagerReceiver, mediaBroadcastIntentFilter);
		}
	}

	@Override
	protected void onStop()
	{
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// the load task, unbinds both services, detaches the cache from the adapter, unregisters
		// all four receivers and drops cached views.
		super.onStop();

		if (playlistExpandable && !Podcast21069_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (playlistLoadTask != null)
		{
			playlistLoadTask.cancel(true);
			playlistLoadTask = null;
		}

		if (audioServiceBound)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			serviceBindPending = false;
		}

		AudioListAdapter adapter = (AudioListAdapter) getListAdapter();
		if (adapter != null)
		{
			// The adapter drops its cache reference before the cache service is unbound.
			adapter.setAudioCacheStore(null);
		}

		if (audioCacheBound)
		{
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}

		if (audioCacheServiceReceiver != null)
		{
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		progressSeekBar = null;

		// Hiding also clears refreshInProgress, so a spinner does not reappear by itself when the
		// activity returns.
		hideRefreshProgress();
		ActivityHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
}
