package com.fensaza.threedeesound;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, which refreshPlaylistUi creates with this instance
 * passed three times.
 */
public class Audio484695 
	extends AndromoActivity 
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	static private boolean retainEnabled = true;
	/**
	 * Static, so every instance of the activity shares one helper; isParentReachable asks it
	 * whether the "material" theme is active.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing;
	 * refreshPlaybackUi and AudioServiceReceiver compare it with the no_track string to decide
	 * whether to overwrite it, and it is saved under "StatusText".
	 */
	String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;

	/**
	 * Content of the track info dialog (id 2). It is kept in fields so onPrepareDialog can rebuild
	 * the dialog from them and onSaveInstanceState can carry it across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is up. It is null when no
	 * fetch is pending, and it is saved as a parcelable so a recreated activity counts as
	 * restoring track info.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it and
	 * set it back to null.
	 */
	TrackInfoTask infoTask;
	/**
	 * Stream URL for which isNewTrackInfoUrl returns false, so preparing dialog 3 for that stream
	 * skips the status query; it is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadUrl;

	/**
	 * True when the track arrays need the playlist manager; it decides between loading and
	 * building in onCreate, whether onStop saves, and whether onRestart reloads or re-expands.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshPlaylistUi or service connection plays track 0 if autoPlayTrack
	 * is not set; onCreate starts it at false.
	 */
	private boolean startPlaybackPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set only while the options menu keeps its refresh item; when a spinner is requested before
	 * the menu exists, progressPending records the request and onCreateOptionsMenu applies it.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; it is set when the playlist is expandable
	 * and saved across recreation.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioTaskHolder cacheListener;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton 
		playButton, 
		pauseButton;

	/**
	 * Stays -1 until onCreate fills in StationNames' default id; share actions use its station
	 * name when no track text is available.
	 */
	int stationId = -1;
	/**
	 * The sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on the
	 * write-settings screen or a permission request, or -1 when nothing is waiting; the type also
	 * serves as the permission request code.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType
			playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the previous one
	 * instead of queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * Placeholder tints until applyTheme runs: accentColor tints controls and time labels,
	 * secondaryColor tints the shuffle and repeat indicators when their mode is off.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only if both are false, and onStop unbinds if either is true so a
	 * bind still in progress is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * Phase of the paused-time blink; each run of progressBlinker's runnable applies it and then
	 * flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so the runnables that fetch callbacks post to
	 * it run on the UI thread where dialogs can be shown.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index requested through the "AutoPlayTrack" intent extra, or -1; it is consumed once
	 * by refreshPlaylistUi or onServiceConnected, whichever first finds both playlist and service
	 * available.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect it refreshes the playback UI, then either adopts the service's matching playlist
	 * or gives the service this one, and finally consumes a pending autoplay request.
	 */
	private ServiceConnection playerConnection =
			new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder)
		{
			// The binder carries a reference to the service; the code below still checks
			// audioService for null before using it.
			audioService = (AudioService)
					(((ServiceBinder)binder).serviceRef)
					.get();
			serviceBound = true;

			refreshPlaybackUi();

			// A paused service playing this playlist makes the current time label blink right away
			// instead of waiting for the next state broadcast.
			if ((audioService != null) &&
					(isCurrentPlaylistPlaying()) &&
					(audioService.getState() == AudioService.PlayerState.Paused))
			{
				startBlink();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist playingPlaylist =
						audioService.getPlaylist();

				// A service with no playlist or an empty one receives this activity's list in the
				// else branch. A non-empty service list that does not match is left in place, so
				// the service keeps playing its own list.
				if ((playingPlaylist != null) &&
						(playingPlaylist.size() != 0))
				{
					if (playlist.matches(playingPlaylist))
					{
						// Adopting the service's instance means the activity and the service share
						// one index, order and player state from here on; the adapter is pointed
						// at the same object.
						playlist = playingPlaylist;
						audioService.retryCount = 0;
						audioService.setPlayWhenReady(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(
									playingPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setPlayWhenReady(false);
				}

				// An explicit autoplay track takes precedence over startPlaybackPending, and both
				// are cleared, so at most one play request comes from a single connection.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else
				if (startPlaybackPending)
				{
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection =
											new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder)
		{
			// The cache service is unwrapped the same way as the player; cacheBound and
			// cacheService are what isCachedFileAvailable and the context menu cache actions
			// check.
			cacheService = (AudioCacheService)
						(((ServiceBinder)binder).serviceRef).get();
			cacheBound = true;
			
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Audio484695_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Dropping the listener on disconnect keeps it from outliving the cache service it
			// belonged to.
			cacheListener = null;
		}
	};

	// Toggles the current time label while playback is paused
	private BlinkController
			progressBlinker = new BlinkController(
			new Runnable()
			{
				@Override
				public final void run()
				{
					// The label may not have been looked up yet; in that case the blink phase is
					// not flipped either.
					if (currentTimeView != null)
					{
						currentTimeView.setVisibility(
								blinkVisible ?
										View.VISIBLE :
										View.INVISIBLE);

						blinkVisible = !blinkVisible;
					}
				}
			});

	/**
	 * Reads the service position into the seek bar and time label and reposts itself every 1000 ms
	 * while the service reports playing; once playback stops it stops rescheduling, and
	 * refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater =
					new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int position = 
								audioService.getCurrentPosition();
					
					// A position of -1 means the service has none; the bar still receives -1 and
					// the label falls back to "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(
								progressUpdater, 
								1000L);
				}
			}
		}
	};

	/**
	 * Builds share text as "title (album, artist, year)", leaving out empty parts and the
	 * parentheses when all three are empty, adds the uri when shouldShareUrl is true, and wraps
	 * the result in listening_to. For example, title "Song", no album, artist "Band" and year
	 * "1999" give "Song (Band, 1999)".
	 */
	private String describeNowPlaying(AudioItem item)
	{
		String desc = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean gotAlbum = (album != null) && (album.length() > 0);
				boolean gotArtist = (artist != null) && (artist.length() > 0);
				boolean gotYear = (year != null) && (year.length() > 0);
				
				if (gotAlbum || gotArtist || gotYear)
				{
					String text = title + " (";
					
					if (gotAlbum)
					{
						text += album;
						if (gotArtist)
							text += ", " + artist;
						if (gotYear)
							text += ", " + year;
					}
					else
					if (gotArtist)
					{
						text += artist;
						if (gotYear)
							text += ", " + year;
					}
					else
					if (gotYear)
						text += year;
					
					title = text + ")";
				}
				
				if (item.shouldShareUrl())
					desc = (title.length() > 0 ? title + " " : title) + item.uri;
				else
					desc = title;
			}
			else
			{
				// With no title, the uri alone is used; with neither title nor uri, desc stays
				// empty before wrapping.
				String url = item.uri;
				if ((url != null) && (url.length() > 0))
					desc = item.uri;
			}
		}
		
		return getString(R.string.listening_to, desc);
	}

	/**
	 * Records the request, then checks storage permission. If it is missing, it either explains
	 * first in a choice dialog or requests at once, using the type as the request code so
	 * onRequestPermissionsResult knows which sound to set. If it is granted, it sets the sound
	 * right away and clears the pending pair.
	 */
	private void setMediaWithPermission(final int type, final int index)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = index;

		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) 
		{
			// True after the user has declined the permission once, so the explanation dialog
			// comes before the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showChoiceDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, 
									int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
									{
										// Declining or dismissing clears the pending pair, so a
										// later onActivityResult or permission result cannot
										// replay an abandoned request.
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;							
										return;
									}
									
									case DialogInterface.BUTTON_POSITIVE:
									{
										// The request code comes from pendingPermissionType, which
										// still equals type unless another request was recorded
										// while the dialog was open.
										ActivityCompat.requestPermissions(
												Audio484695.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionType);										
										return;
									}
									
									default:
									{
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;							
										return;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;							
							}
						});
				return;
			}
			
			// The request code 1, 2 or 3 selects the matching case in onRequestPermissionsResult,
			// which reads the track from pendingPermissionTrack.
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
					type);
			return;
		}

		// Types 1, 2 and 3 map to the three RingtoneManager sound types; any other type sets
		// nothing but still clears the pending pair below.
		switch (type)
		{
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
						
			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
						
			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;							
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
	 * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.fensaza.threedeesound.Audio484695.PlaylistManager.action.LOAD", null, this, Audio484695_PlaylistManager.class);
		intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", "Audio484695_playlist.json");
		intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// Fills the track info fields for a stream from its Shoutcast status
	private void setTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String text;
		// An info object that is the same reference as ShoutcastInfo.empty() counts as no stream
		// data, which leaves the item's own title and an empty status section.
		if ((info != null) && (info != ShoutcastInfo.empty()))
		{
			String eol = System.getProperty("line.separator");
			// A non-empty song title goes under the item title after a blank line, for example
			// "Station" then an empty line then "Artist - Song".
			trackInfoTitle = (info.getSongTitle().length() > 0)
					? item.title + eol + eol + info.getSongTitle()
					: item.title;

			// Five lines: online or offline (status other than 0 means online), current and unique
			// listeners, peak listeners, maximum listeners, and bitrate.
			text = getString(
							((info.status != 0)
									? R.string.metadata_status_online
									: R.string.metadata_status_offline)) + eol +
					getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners) + eol +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
					getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
					getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			text = "";
		}

		trackInfoShoutcast = text;
		// Streams get no artist, album or year here, so those fields are blanked and
		// onPrepareDialog hides their sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Finishes a stream info fetch: the task fields are cleared at once, while the dialog swap is
	 * posted to the UI thread because the caller may be on a background thread.
	 */
	void showTrackInfo(final AudioItem item, 
			final ShoutcastInfo info)
	{
		infoTask = null;
		gettingTrackInfoItem = null;
		
		if (handler != null)
		{
			handler.post(	
					new Runnable() 
					{
						@Override
						public final void run() 
						{
							// removeDialog discards the progress dialog instead of just hiding it,
							// so the next showDialog(3) builds it anew and onPrepareDialog starts
							// a fetch for the new item.
							removeDialog(3);
							setTrackInfo(item, info);
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					});
		}		
	}

	/**
	 * SEQUENTIAL shows the plain shuffle icon in the secondary tint and SHUFFLE keeps the current
	 * drawable in the accent tint; any other mode returns early with the secondary tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = 
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			
			switch (mode)
			{
				case SEQUENTIAL:
				{
					button.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				}
									
				case SHUFFLE:
				{
					color = accentColor;
					break;
				}
									
				default:
				{
					button.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and the service's playlist, updates the icon,
	 * stores the mode name under PLAYLIST_MODE and shows the toast if there is one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = 
						mode;
			
			// Only switching to SHUFFLE reorders; switching back to SEQUENTIAL changes the mode
			// but leaves the current order in place.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}		
		
		Playlist currentPlaylist = 
				(audioService != null) ?
						audioService.getPlaylist():
						null;
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = 
						mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// When the service already holds the same order, for example because it shares the
				// instance shuffled just above, it is not shuffled a second time, so the list and
				// the service stay in the same order.
				boolean sameAsCurrentPlaylist = false;
				
				if (playlist != null)
					sameAsCurrentPlaylist = currentPlaylist.hasSameOrder(playlist);
				
				if (!sameAsCurrentPlaylist)
					currentPlaylist.shuffle();
			}
		}
		
		updateShuffleIcon(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShuffleMode call right after this reads the
				// new value.
				editor.commit();
			}
		}
		
		if ((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}

	/**
	 * OFF uses the plain repeat icon in the secondary tint, ONE_TRACK the repeat-one icon in the
	 * accent tint and ALL_TRACKS the plain icon in the accent tint; any other mode returns early
	 * with the secondary tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView button = 
				(ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			int color;
			
			switch (mode)
			{
				case OFF:
				{
					button.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				}
									
				case ONE_TRACK:
				{
					button.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				}
									
				case ALL_TRACKS:
				{
					button.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				}

				default:
				{
					button.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			
			// This SRC_IN filter is the one left on the button for all three handled modes.
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the playlist, updates the icon and stores the name under
	 * REPEAT_MODE; a null or empty toastText, as the options menu passes, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		updateRepeatIcon(repeatMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}

	/**
	 * One listener serves both buttons, so callers switch on the button id; back or outside taps
	 * go to the cancel listener instead.
	 */
	private void showChoiceDialog(String message, 
			DialogInterface.OnClickListener onClick,
			DialogInterface.OnCancelListener onCancel)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClick)
			.setNegativeButton(android.R.string.cancel, onClick)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}

	/**
	 * The pause button shows only when playing is true and this activity's playlist is the
	 * service's; exactly one of the two buttons is visible once both have been found.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isCurrentPlaylistPlaying();

		if (playButton == null)
			playButton = (ImageButton)
					findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)
					findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only with a cache service and a non-empty name whose cached path exists on disk; the
	 * checks short-circuit, so getCachedPath is never called with a null or empty name.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return (cacheService != null) &&
				(fileName != null) &&
				(fileName.length() > 0) &&
				new File(cacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * A null url is never new; while lastBadUrl is null, every non-null url counts as new.
	 */
	boolean isNewTrackInfoUrl(String url)
	{
		return (url != null) && !url.equals(lastBadUrl);
	}

	/**
	 * Records the pending pair and asks the user before opening the system write-settings screen
	 * for this package; onActivityResult with request code 50 continues with
	 * setMediaWithPermission if the permission was granted.
	 */
	private void requestWriteSettings(final int type, final int index)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = index;
		
		showChoiceDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, 
							int which)
					{
						switch (which)
						{								
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;							
								return;
							}

							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: URI opens the settings entry for this app rather
								// than a list of apps.
								intent.setData(
										Uri.parse("package:com.fensaza.threedeesound"));
								startActivityForResult(intent, 50);
								return;
							}
							
							default:
							{
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;							
								return;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;							
					}
				});
	}

	// Hands a freshly loaded playlist to the service, keeping the track it is playing
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// By the time the receiver calls this, the activity's playlist field already refers to
		// loadedPlaylist, so the identity check compares the service's list with the list just
		// loaded.
		if ((audioService != null) && (loadedPlaylist != null))
		{
			final Playlist 
				currentPlaylist =
					audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.prepareForSync();							
				if (!currentPlaylist.isIdentical(playlist))
				{
					// A loaded list that does not match what the service plays is not handed over;
					// the service keeps its own list.
					if (!currentPlaylist.matches(loadedPlaylist))
						return;

					int position = 
						currentPlaylist.getCurrentIndex();

					// The service list's index is used only if the item there is the one the
					// service is playing; otherwise the playing item is looked up in the loaded
					// list, first as an item and then by uri. For example, a stale index 3 with
					// the playing item found at 5 in the loaded list gives position 5.
					if ((position == -1) ||
						(!AudioItem.areSame(
								currentPlaylist.getItem(position),
								audioService.getCurrentItem())))
					{
						final AudioItem item = 
							audioService.getCurrentItem();

						if (item != null)
						{
							position = 
								loadedPlaylist.indexOf(
									item);
							if (position == -1)
								position = 
									loadedPlaylist.indexOfUri(
											item.uri);
						}
						else
							position = -1;
					}
					
					// An index of -1 or any other invalid index leaves the loaded list's own
					// current index unchanged.
					if (loadedPlaylist.isValidIndex(position))
					{
						loadedPlaylist.setCurrentIndex(
								position);
					}											
				}
				
				// The loaded list takes over the player state, so the saved state and row display
				// follow what the service is doing.
				loadedPlaylist.playerState = 
							audioService.getState();
			}
			
			audioService.setPlaylist(
					loadedPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Empty or null text shows nothing; otherwise the shared toast gets the new text and is shown
	 * again.
	 */
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 takes the accent from the primary color of the toolbar_theme attribute; if
	 * that attribute resolves to 0, the accent keeps its previous value. The secondary color is
	 * derived from the same theme and the accent, and both tint the controls found in the layout.
	 */
	private void applyTheme(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (themeId != 0)
			{
				accentColor =
						ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this,
								themeId));
			}
		}
		else
		{
			accentColor = color;
		}

		secondaryColor = accentColor;

		int themeId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);

		if (themeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(
					this, themeId), accentColor);
		}

		final ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(
					accentColor,
					PorterDuff.Mode.SRC_IN);
                                
		final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter
					(accentColor,
					PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(
					accentColor);
		}
		
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(
					accentColor);
		}
		
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton
				.setColorFilter(
						accentColor,
						PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton
				.setColorFilter(
						accentColor,
						PorterDuff.Mode.SRC_IN);
		}
		
		ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			indicatorShuffle
				.setColorFilter(
						secondaryColor,
						PorterDuff.Mode.SRC_IN);
		}
		
		ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
			indicatorRepeat
				.setColorFilter(
						secondaryColor,
						PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(
					accentColor);
		}
	}

	/**
	 * Checks external storage, the playlist, the index and the track type in that order, showing a
	 * long toast for each failure, then hands the item, playlist folder and sound type to
	 * SetRingtoneService, whose result arrives as a broadcast to SetRingtoneReceiver.
	 */
	private void setRingtone(int index, int type)
	{
		// Make sure have external storage
		
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				final AudioItem item = 
						playlist.isValidIndex(index) ?
								playlist.getItem(index):
								null;
				if (item != null)
				{
					// Live streams are rejected before the device check, so a stream always gets
					// the live-stream message.
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, 
								getString(
										R.string.unable_to_set_live_stream,
										ringtoneTypeName(type)),
								Toast.LENGTH_LONG)
								.show();
						return;
					}

					// A device without phone service can still set notification and alarm sounds;
					// only the ringtone type is refused there.
					if ((isPhoneDevice()) ||
						(type != RingtoneManager.TYPE_RINGTONE))
					{
						Intent intent = new Intent(
								this, 
								SetRingtoneService.class);

						intent.putExtra("com.fensaza.threedeesound.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.fensaza.threedeesound.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fensaza.threedeesound.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
						return;
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else
		{
			Toast.makeText(this, 
					getString(
							R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * The view is found lazily and kept, so text set before the controls are inflated is dropped.
	 */
	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)
					findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Selects the track, gives the service this playlist and starts the play action with
	 * TRACK_INDEX. If the service is not bound yet, the same intent is bound and the UI refresh is
	 * left to onServiceConnected.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		final PlaylistAdapter adapter = (
				(PlaylistAdapter)recyclerView.getAdapter());
		// The item is read from the adapter rather than the playlist, so a track index with no
		// adapter row starts nothing; the playlist index set above stays changed.
		AudioItem item = (adapter != null) ?
				adapter.getItem(index):
				null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(
					playlist);				
			audioService.retryCount = 0;
			audioService.setPlayWhenReady(false);

			Intent strIntent =
					new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());

			strIntent.putExtra("com.fensaza.threedeesound.extra.TRACK_INDEX", index);
			startService(strIntent);

			// Clearing the cached title view makes refreshPlaybackUi's check see a null view and
			// reload the title from the service's now-playing text.
			titleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(
						strIntent,
						playerConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)
							findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String ringtoneTypeName(int type)
	{
		int textId;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				textId = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				textId = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				textId = R.string.alarm_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(textId);
	}

	/**
	 * statusText is updated even when no title view exists, so onSaveInstanceState still saves the
	 * latest text.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		
		if (titleView == null)
		{
			titleView = (TextView)
					findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Puts an empty playlist carrying this screen's folder, modes and id (the class name) into the
	 * manager as its current playlist, then asks the manager to expand it from the resource arrays
	 * and save it. The spinner runs until a PLAYLIST_EXPANDED or expanding-error broadcast hides
	 * it.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.fensaza.threedeesound.Audio484695.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio484695_PlaylistManager.class);

		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio484695/playlist_916095_272762_484695";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio484695_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILES_RES_ID", R.array.Audio484695_track_files);
		intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio484695_track_titles);
		intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio484695_track_descriptions);
		intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio484695_track_types);
		intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", "Audio484695_playlist.json");
		intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * Creates or updates the adapter, scrolls back to the saved first visible row, and then
	 * consumes a pending autoplay track or start request.
	 */
	private void refreshPlaylistUi()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio484695));
		}
		else
		{
			final PlaylistAdapter adapter = 
					(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// getPreferences is this activity's own file, separate from the named file getPrefs uses
		// for shuffle and repeat modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if ((playlist != null) &&
				(audioService != null))
		{
			// If autoplay was on, just play
			if (autoPlayTrack >= 0)
			{
				final boolean trackInPlaylist = 
								playlist.matches(
										audioService.getPlaylist());
				
				// Playback starts only when the service is stopped, or paused on a different
				// playlist. A service paused on this same list keeps its paused track, and the
				// request is still used up.
				if ((audioService.isStopped()) ||
					((audioService.isPaused()) &&
					 (!trackInPlaylist)))
				{
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			}
			else
			{
				// With no request pending, the method returns before clearing
				// startPlaybackPending, which is already false.
				if (!startPlaybackPending)
					return;

				final boolean trackInPlaylist = 
								playlist.matches(
										audioService.getPlaylist());

				if ((audioService.isStopped()) ||
						((audioService.isPaused()) &&
								(!trackInPlaylist)))
				{
					playTrack(0);
				}
			}

			startPlaybackPending = false;
		}
	}

	/**
	 * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE; commit is used on every
	 * write to it in this class.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.fensaza.threedeesound.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored name and defaults to OFF when none has been saved.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();

			repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Reads the stored name and defaults to SEQUENTIAL when none has been saved.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's player state and current index; nothing is written before the layout manager
	 * exists.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the activity's playlist matches the service's, whether the service is playing,
	 * paused or stopped; nearly every playback control and broadcast checks it.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return ((audioService != null) &&
						(playlist != null) &&
						(playlist.matches(
								audioService.getPlaylist())));
	}
	
	/**
	 * From API 23 the app needs an explicit grant to write system settings; below that the answer
	 * is always true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		
		return true;
	}
	
	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports a device without
	 * phone service.
	 */
	private boolean isPhoneDevice()
	{
		final TelephonyManager 
				telephonyManager = (TelephonyManager)getSystemService(
						Context.TELEPHONY_SERVICE);	    							

		return ((telephonyManager == null) || 
				(telephonyManager
						.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	
	/**
	 * Swaps the refresh item's view for the progress layout; without a menu item yet, it sets
	 * progressPending so onCreateOptionsMenu can show the spinner later.
	 */
	private void showRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(
					refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	/**
	 * The seek bar is looked up here if onStop cleared it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	/**
	 * Restores the refresh item's normal view and clears any spinner still waiting for the menu.
	 */
	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(
					refreshMenuItem, null);
		}
		
		progressPending = false;		
	}
	
	/**
	 * Looks up the seek bar on every call. When this playlist is the service's, it enables the
	 * bar, loads duration, position, title and total time, restarts the 1000 ms updater while
	 * playing and attaches the seek listener; otherwise it resets the controls and redraws the
	 * list.
	 */
	protected void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) &&
					(isCurrentPlaylistPlaying()))
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(
							audioService.getDuration());

					// The title is replaced only when no view is cached, no text has been set, or
					// the text is the no_track placeholder, so a title or error message from a
					// broadcast is kept.
					if ((titleView == null) ||
						(statusText == null) || (statusText.equals(
							getString(R.string.no_track))))
						setTrackTitle(audioService
									.getNowPlayingText());

					final int position = 
							audioService.getCurrentPosition();

					String currentTime;

					// A position of -1 shows as 0 and "0:00"; the seek bar and the position share
					// units because its maximum is the service duration.
					if (position != -1)
					{
						seekBar.setProgress(position);
						currentTime = TimeFormat.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					
					setCurrentTime(currentTime);

					final int duration = 
							audioService.getDuration();

					setTotalTime((duration != -1) ? TimeFormat.format(duration) : "0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(
								progressUpdater, 
								1000L);
				}
				else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, 
							int progress, boolean fromUser)
					{
						// Only user drags act: the service seeks only while it plays this
						// playlist, and the time label follows the drag either way.
						if (fromUser && (audioService != null))
						{
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);

							setCurrentTime(
									TimeFormat
										.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}	
				});	
									
				updatePlayPauseButtons(
						audioService.isPlaying());
				return;
			}

			// Idle state for a screen whose playlist is not the service's: disabled bar, zero
			// times, placeholder title, no blink and redrawn rows.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The playlist has to be stored in the manager before the SAVE request starts, because the
	 * manager takes what it saves from getCurrentPlaylist.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fensaza.threedeesound.Audio484695.PlaylistManager.action.SAVE", null, this, Audio484695_PlaylistManager.class);
		intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", "Audio484695_playlist.json");
		Audio484695_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlink()
	{
		if (progressBlinker != null)
			progressBlinker.start();		
	}

	/**
	 * The label is forced visible after stopping, since the blinker may stop in its hidden phase;
	 * with no label found yet, the blinker is left running.
	 */
	private void stopBlink()
	{
		if ((progressBlinker != null) && (currentTimeView != null))
		{
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Icons follow the stored preferences rather than the playlist object.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Negative tags are rows without a track and are ignored.
	 */
	@Override
	public final void onTrackClick(
			int itemTag)
	{
		if (itemTag < 0)
			return;

		playTrack(itemTag);
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the track index, which onContextItemSelected decodes. The info entry
	 * appears only for a real item, and the ringtone entry only on a phone device.
	 */
	@Override
	public final void onPlaylistItemContextMenu(
				ContextMenu menu, int itemTag)
	{
		if ((playlist == null) ||
			(!playlist.isValidIndex(itemTag)))
			return;
				
		final AudioItem item =
				playlist.getItem(itemTag);
		if (item != null)
		{		
			menu.setHeaderTitle(
					item.title);
			menu.add(6, itemTag, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(
					R.string.audio_context_menu_title);
		
		if (showRingtoneOption && isPhoneDevice())
		{
			menu.add(1, itemTag, 0, 
					R.string.audio_context_menu_ringtone);
		}

		if (showNotificationOption)
		{
			menu.add(2, itemTag, 0, 
					R.string.audio_context_menu_notification_sound);
		}

		if (showAlarmOption)
		{
			menu.add(3, itemTag, 0, 
					R.string.audio_context_menu_alarm_sound);
		}

		if (showShareOption)
		{
			menu.add(4, itemTag, 0, 
					R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio484695_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// The parent screen can be reached only when the theme helper reports the "material"
		// theme.
		return themeHelper.hasTheme(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 comes from requestWriteSettings. If write access was granted and a request
	 * is pending, the flow continues to the storage permission step; otherwise the pending pair is
	 * cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, 
			int resultCode, 
			Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1))
				{
					setMediaWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;							
			}
		}
		
		super.onActivityResult(requestCode, 
				resultCode, 
				data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches by view id. Play and pause act only with a service reference; previous and next
	 * move the service when it plays this list, and otherwise only move the local index and redraw
	 * without starting playback.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		final int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(
						playlist);
				audioService.retryCount = 0;
				
				Intent strIntent = 
						new Intent(
								audioService.getPlayAction(),
								null,
								this,
								audioService.getClass());

				// Without a playlist, track 0 is requested; PLAYER_TYPE 0 matches the value
				// onStart binds with.
				strIntent.putExtra("com.fensaza.threedeesound.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				strIntent.putExtra("com.fensaza.threedeesound.extra.PLAYER_TYPE", 0);
				startService(strIntent);

			}								
		}
		else
		if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(
						new Intent(audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()));
			}
		}
		else
		if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(
						new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
			}
		}
		else
		if (id == R.id.prev)
		{
			if (isCurrentPlaylistPlaying())
			{
				startService(
						new Intent(audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass()));
				return;
			}

			if (playlist != null)
			{
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				startService(
						new Intent(audioService.getNextAction(),
						null,
						this,
						audioService.getClass()));
				return;
			}

			if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		if (id == R.id.indicator_shuffle)
		{
			// The shuffle indicator toggles between two modes, and the repeat indicator cycles
			// OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each change with its own
			// toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else
		if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}

				default:
					break;
			}
		}
	}

	/**
	 * The item id carries the track index and the group id the action. An id of -1 goes to the
	 * superclass, and every handled group that falls through to break still returns true at the
	 * end, not the superclass result.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int itemTag = item.getItemId();

		if (itemTag == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		final int group = item.getGroupId();

		// Only records the item and opens the progress dialog; onPrepareDialog for id 3 starts the
		// fetch.
		if (group == 6)
		{
			// Track info
			if (playlist != null)
			{
				final AudioItem selected = playlist.getItem(itemTag);
				if (selected != null)
				{
					gettingTrackInfoItem = selected;
					showDialog(3);
				}
			}
			return true;
		}

		switch (group)
		{
			case 1:		// Set as ringtone
			{
				if (showRingtoneOption)
				{
					// Sound setting runs in stages: write-settings access first, then storage
					// permission, then setRingtone.
					if (canWriteSettings())
						setMediaWithPermission(1, itemTag);
					else
						requestWriteSettings(1, itemTag);
					return true;
				}								
				break;
			}
				
			case 2:		// Set as notification sound
			{
				if (showNotificationOption)
				{
					if (canWriteSettings())
						setMediaWithPermission(2, itemTag);
					else
						requestWriteSettings(2, itemTag);
					return true;
				}								
				break;
			}
			
			case 3:		// Set as alarm
			{
				if (showAlarmOption)
				{
					if (canWriteSettings())
						setMediaWithPermission(3, itemTag);
					else
						requestWriteSettings(3, itemTag);
					return true;
				}								
				break;
			}
			
			case 4:		// Share
			{
				if (showShareOption)
				{
					Intent intent = null;
					
					if (playlist != null)
					{
						final AudioItem item_to_play = playlist.getItem(itemTag);
						if (item_to_play != null)
						{
							String shareString = describeNowPlaying(item_to_play);
							// An empty share text falls back to "listening to" plus the station
							// name.
							if (shareString.length() == 0)
							{
								shareString = getString(
										R.string.listening_to, 
										StationNames.getName(this, stationId));
							}
														
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareString);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							
					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}								
				break;
			}

			case 11:		// Download and play
			{
				if (playlist != null)
				{
					final AudioItem item_to_play = playlist.getItem(itemTag);
					if ((item_to_play != null) &&
							(item_to_play.isDownloadable()) &&
							(!item_to_play.type.isLiveStream()))
					{
						// Each PendingIntent gets its own request code from RequestCodes.next, so
						// the autoplay intent and the load intent stay distinct and neither is
						// matched with an earlier one.
						int notificationId = RequestCodes.next();
						
						final Playlist currentPlaylist = playlist;
						final String title = item_to_play.title;

						final Intent intent = new Intent("com.fensaza.threedeesound.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.fensaza.threedeesound.extra.TRACK_INDEX", itemTag);
						intent.putExtra("com.fensaza.threedeesound.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null)
							intent.putExtra("com.fensaza.threedeesound.extra.PLAYLIST_ID", currentPlaylist.id);
						intent.putExtra("com.fensaza.threedeesound.extra.PLAYLIST_MANAGER_PREFIX", Audio484695_PlaylistManager.getActionPrefix());
						if ((title != null) && !(title.isEmpty()))
							intent.putExtra("com.fensaza.threedeesound.extra.TITLE", title); 

						final Intent loadIntent = Audio484695_PlaylistManager.buildLoadIntent(this,
								"Audio484695_playlist.json");
						
						intent.putExtra(
								"com.fensaza.threedeesound.extra.PLAYLIST_LOAD_INTENT", 
								PendingIntent.getService(this, 
										RequestCodes.next(),
										loadIntent, 
										0));

						PendingIntent pendingIntent =
								PendingIntent.getService(this, notificationId, intent, 0);
						
						if (pendingIntent != null)
						{	
							// With a cache service reference the download is requested directly;
							// otherwise a DOWNLOAD intent carries the uri, the autoplay flag and
							// the play PendingIntent to the cache service.
							if (cacheService != null)
							{
								cacheService
									.download(item_to_play.uri, 
										false,
										true,
										pendingIntent);
							}
							else
							{
								final Intent serviceIntent =
										new Intent("com.fensaza.threedeesound.AudioCache.action.DOWNLOAD", 
												null, 
												getApplicationContext(), 
												AudioCacheService.class);
								serviceIntent.putExtra(
										"com.fensaza.threedeesound.extra.FROM_URI", 
										item_to_play.uri);
								serviceIntent.putExtra(
										"com.fensaza.threedeesound.extra.AUTOPLAY", 
										true);
								serviceIntent.putExtra(
										"com.fensaza.threedeesound.extra.AUTOPLAY_INTENT", 
										pendingIntent);
							
								startService(serviceIntent);
							}

							return true;
						}

						Toast.makeText(this, 
								R.string.error_unable_to_start_audio_service, 
								Toast.LENGTH_LONG).show();
						return true;
					}
				}	
				
				break;
			}
			
			case 12:		// Download
			{
				if (playlist != null)
				{
					final AudioItem item_to_play = playlist.getItem(itemTag);
					if ((item_to_play != null) &&
							(item_to_play.isDownloadable()) &&
							(!item_to_play.type.isLiveStream()))
					{
						// Same checks as download-and-play, but the file is only downloaded, with
						// AUTOPLAY false on the intent path.
						if (cacheService != null)
						{
							cacheService
								.downloadFile(item_to_play.uri);
							return true;
						}

						final Intent serviceIntent = 
								new Intent("com.fensaza.threedeesound.AudioCache.action.DOWNLOAD", 
										null, 
										getApplicationContext(), 
										AudioCacheService.class);
						serviceIntent.putExtra(
								"com.fensaza.threedeesound.extra.FROM_URI", 
								item_to_play.uri);
						serviceIntent.putExtra(
								"com.fensaza.threedeesound.extra.AUTOPLAY", 
								false);
					
						startService(serviceIntent);
						return true;
					}
				}									
				
				break;
			}
			
			case 13:
			{
				// Cancelling needs a cache service reference; without one the case breaks and the
				// method still returns true.
				if ((playlist != null) && (cacheService != null))
				{
					final AudioItem item_to_play = playlist.getItem(itemTag);
					if (item_to_play != null)
					{
						cacheService
							.cancelDownload(item_to_play.uri);
						return true;
					}
				}
				
				break;
			}
			
			case 14:		// Play this
			case 15:
			{
				playTrack(itemTag);
				return true;
			}
			
			case 16:		// Pause
			{
				// Pause and stop act only when the service plays this list and the selected row is
				// its current track.
				if ((audioService != null) &&
						(playlist != null) &&
						(playlist.matches(
								audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(
								itemTag)))
				{
					audioService.retryCount = 0;
					audioService.setPlayWhenReady(false);
					
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				
				break;
			}

			case 17:		// Stop
			{
				if ((audioService != null) &&
						(playlist != null) &&
						(playlist.matches(
								audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(
								itemTag)))
				{
					audioService.retryCount = 0;
					audioService.setPlayWhenReady(false);
					
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				
				break;
			}

			case 18:		// Start from the beginning
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean success = false;

					// The current track is also rewound in the player; any other track only has
					// the cache service's stored value for its uri set to 0, which needs a cache
					// service reference.
					if ((playlist.matches(
							audioService.getPlaylist())) &&
							(playlist.isCurrentIndex(
									itemTag)))
					{
						audioService.retryCount = 0;
						audioService.setPlayWhenReady(false);

						audioService.seekTo(0);

						if (cacheService != null)
							cacheService.setItemValue(playlist.getTrackUri(itemTag), 0);
						success = true;
					}
					else
					if (cacheService != null)
					{
						cacheService.setItemValue(playlist.getTrackUri(itemTag), 0);
						success = true;
					}
				
					if (success)
					{
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				
				break;
			}

			case 19:		// Remove from cache
			{
				if (playlist != null)
				{
					final AudioItem item_to_play = playlist.getItem(itemTag);
					if (item_to_play != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(
									item_to_play.uri);
							return true;
						}

						final Intent serviceIntent = 
								new Intent("com.fensaza.threedeesound.AudioCache.action.DELETE", 
										null, 
										getApplicationContext(), 
										AudioCacheService.class);
				
						serviceIntent.putExtra("com.fensaza.threedeesound.extra.FROM_URI", item_to_play.uri);
						startService(serviceIntent);
						return true;
					}
				}
				
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		// Every case that breaks instead of returning lands here, so a handled group whose
		// conditions failed still consumes the menu selection.
		return true;
	}

	/**
	 * Inflates the controls, wires the buttons and the list, restores saved dialog and menu state,
	 * reads the autoplay extra, then either starts loading or expanding the playlist or builds it
	 * from the resource arrays before setting the volume stream, loading the ad and tinting the
	 * controls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio484695_activity_title);

		ViewStub stub = (ViewStub) 
				findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own id, which onToolbarSwatchReady looks up
			// as music_controls.
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
							
		if (playButton == null)
			playButton = (ImageButton)
					findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)
					findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
						
		ImageButton button = 
				(ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
				
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
	
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
			
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
			
		recyclerView = (RecyclerView)findViewById(R.id.recycler);		
		// recyclerView is used from here on without null checks, so the layout must contain the
		// recycler id.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(
				layoutManager);

		if (stationId == -1)
			stationId = StationNames.getDefaultStationId(this);

		boolean restoringTrackInfo;

		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadUrl = savedInstanceState.getString(
					"LastBad7Html");
			gettingTrackInfoItem = (AudioItem)
					savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch still pending at save time also counts as restoring track info, which makes
			// the playlist load below pass a max age of 0.
			if (gettingTrackInfoItem != null)
				restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState
					.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
					
			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefresh = 
					savedInstanceState
						.getBoolean("NeedRefreshAction");
			playlistExpandable = 
					savedInstanceState
						.getBoolean(
								"PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;

		Intent intent =
				getIntent();

		if (intent != null && savedInstanceState == null)
		{
			// A value of -1 means no track was asked for. refreshPlaylistUi or the service
			// connection consumes it. A recreated screen has had its one auto-play attempt.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		startPlaybackPending = false;

		// A load already running, for example when the activity is recreated mid-load, is not
		// started again; its broadcast delivers the playlist.
		if (!Audio484695_PlaylistManager.isLoading(this))
		{
			// If the playlist is expandable, attempt to load it
			
			playlistExpandable = 
				Playlist.isExpandable(this,
					R.array.Audio484695_track_types,
					R.array.Audio484695_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// A fresh start passes DateUtils.DAY_IN_MILLIS (86,400,000 ms) as the max age; a
				// screen showing or restoring track info passes 0.
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// If not expandable, just build the playlist directly
		   
				final Playlist.PlaylistBuilder builder = 
						new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio484695/playlist_916095_272762_484695";
				final Playlist.PlaylistBuilder tracks =
						builder.addTracks(this,
								R.array.Audio484695_track_files,
								R.array.Audio484695_track_titles,
								R.array.Audio484695_track_descriptions,
								R.array.Audio484695_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = getClass().getName();
				playlist = tracks.build();

				refreshPlaylistUi();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes these; a recreated activity keeps the values
				// restored from the bundle.
				needRefresh = playlistExpandable = 
						Playlist.isExpandable(this,
								R.array.Audio484695_track_types,
								R.array.Audio484695_track_files);
			}
	
			if (Audio484695_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(
				AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		applyTheme(-1);
	}

	/**
	 * Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position; dialog 3 is an indeterminate progress
	 * dialog whose cancel stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		switch (dialogId)
		{
			case 2:		// Track info
			{
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info,
						null);
				
				return new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(
									DialogInterface dialog, 
									int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}

			case 3:		// Getting track info
			{
				ProgressDialog 
					progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(
							DialogInterface dialog)
					{	
						// Cancel acts only when a task is recorded; the dialog is then removed so
						// the next request builds a fresh one.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				
				return progressDialog;
			}

			default:
				return super.onCreateDialog(dialogId);
		}
	}

	/**
	 * The share item is shown as an always-visible action or removed; the refresh item is kept
	 * only when needRefresh is set, and a spinner requested earlier is applied now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(
				R.menu.audio_list_options_menu, 
				menu);
		
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(
							R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater,
				menu,
				false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch still running and drops the service reference before the superclass
	 * tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		
		gettingTrackInfoItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Items marked handled return true; the shuffle items change the mode but leave handled false,
	 * so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				savePlaylistState();
				expandPlaylist();
				handled = true;
				break;
			}
			
			// The repeat menu entries act only when a playlist exists.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share:
			{
				String shareString = "";
				
				// Share text prefers the service's now-playing text and, when shouldShareUrl is
				// true, its uri; without a service track it uses the playlist's current item, and
				// it falls back to the station name.
				if ((audioService != null) && (audioService.hasTrack()))
				{
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) &&
							(!trackTitle.equals(getString(R.string.no_track))))
					{
						shareString = getString(R.string.listening_to, trackTitle);
					}
					final AudioItem nowPlaying = audioService.getCurrentItem();
					if ((nowPlaying != null) && (nowPlaying.shouldShareUrl()))
					{
						if (shareString.length() > 0)
							shareString += " ";
						shareString += nowPlaying.uri;
					}
				}
				else
				if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					shareString = describeNowPlaying(
										playlist.getCurrentItem());
				}
				
				if (shareString.length() == 0)
				{
					shareString = getString(R.string.listening_to, 
							StationNames.getName(this, stationId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(intent);
				handled = true;
				break;
			}
			
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			
			// Stop counts as handled even without a service reference.
			case R.id.stop:
				if (audioService != null)
				{
					startService(
							new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass()));
				}
				handled = true;
				break;
			
			default:
				break;
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Saves the scroll position and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();		
		retainingInstance = false;
	}

	/**
	 * For dialog 2 each section (artist, album, year, stream status, description) is shown only
	 * when its text is non-empty. For dialog 3 it starts the fetch for gettingTrackInfoItem: a
	 * status query for streams, a tag read from the asset file for assets, or a fetch by uri
	 * otherwise.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		
		if (dialogId == 2)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView txt = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (txt != null)
				{
					// An empty or missing title shows the track_has_no_title text.
					txt.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				
				{
					View v = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					txt = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (v != null)
							v.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (txt != null)
						{
							txt.setText(trackInfoArtist);
							txt.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (v != null)
							v.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (txt != null)
							txt.setVisibility(View.GONE);
					}
				}

				{
					View v = trackInfoView.findViewById(R.id.album_heading);
					View line = trackInfoView.findViewById(R.id.album_line);
					txt = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (v != null)
							v.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (txt != null)
						{
							txt.setText(trackInfoAlbum);
							txt.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (v != null)
							v.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (txt != null)
							txt.setVisibility(View.GONE);
					}
				}

				{
					View v = trackInfoView.findViewById(R.id.year_heading);
					View line = trackInfoView.findViewById(R.id.year_line);
					txt = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (v != null)
							v.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (txt != null)
						{
							txt.setText(trackInfoYear);
							txt.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (v != null)
							v.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (txt != null)
							txt.setVisibility(View.GONE);
					}
				}

				{
					View v = trackInfoView.findViewById(R.id.shoutcast_heading);
					View line = trackInfoView.findViewById(R.id.shoutcast_line);
					txt = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (v != null)
							v.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (txt != null)
						{
							txt.setText(trackInfoShoutcast);
							txt.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (v != null)
							v.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (txt != null)
							txt.setVisibility(View.GONE);
					}
				}

				{
					View v = trackInfoView.findViewById(R.id.description_heading);
					View line = trackInfoView.findViewById(R.id.description_line);
					txt = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (v != null)
							v.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (txt != null)
						{
							txt.setText(trackInfoDescription);
							txt.setVisibility(View.VISIBLE);

							// Restore the scroll position once the layout is done
							final ScrollView scrollView = (ScrollView)trackInfoView
									.findViewById(R.id.scrollview);
							// The scroll runs in a posted runnable so it is applied after the
							// dialog has laid out its text.
							if (scrollView != null)
							{
								scrollView.post(new Runnable() 
								{
									@Override
									public final void run() 
									{ 
										scrollView.scrollTo(0, trackInfoScrollY); 
									} 
								});
							}
							// The description is the last section, so returning here skips
							// nothing.
							return;
						}
					}
					else
					{
						if (v != null)
							v.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (txt != null)
							txt.setVisibility(View.GONE);
					}
				}
			}
		}
		else
		if (dialogId == 3)
		{
			// The field is copied to a final local because callbacks and the cancel path may clear
			// the field while the task runs.
			final AudioItem trackItem = gettingTrackInfoItem;
			if (trackItem != null)
			{
				if (trackItem.type.isLiveStream())
				{
					// A stream whose url equals lastBadUrl is not queried again; the
					// dialog opens with empty Shoutcast data instead.
					if (isNewTrackInfoUrl(trackItem.uri))
					{
						gettingTrackInfoItem = trackItem;
						// The listener is told about the item so the stream result can be tied
						// back to it.
						DataLoader task = new DataLoader(new Audio484695ItemListener(this, trackItem));
						infoTask = task;
						task.execute(new String[] { trackItem.uri });
						return;
					}

					showTrackInfo(trackItem, ShoutcastInfo.empty());
					return;
				}

				gettingTrackInfoItem = trackItem;
				TrackInfoListener listener = new TrackInfoListener()
				{
					@Override
					public final void onTrackInfo(final TrackInfo info)
					{
						// A null result becomes an empty TrackInfo, so the fields below read its
						// defaults.
						final TrackInfo tags = info != null ? info : new TrackInfo();
						infoTask = null;
						gettingTrackInfoItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);
									// An empty tag title falls back to the playlist title; the
									// description always comes from the playlist item.
									trackInfoTitle = (tags.title.length() > 0)
											? tags.title
											: trackItem.title;
									trackInfoAlbum = tags.album;
									trackInfoArtist = tags.artist;
									trackInfoYear = tags.year;
									trackInfoShoutcast = "";
									trackInfoDescription = trackItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};

				if (trackItem.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					try
					{
						String url = trackItem.uri;
						// A dialog restored while the list still loads uses the folder the list
						// will have.
						String folder = playlist != null ? playlist.folder : "Audio484695/playlist_916095_272762_484695";
						// The asset path is the folder plus "/" plus the item uri, or the uri
						// alone for an empty folder; for example folder "F" and uri "a.mp3" give
						// "F/a.mp3".
						String path = ((folder != null) && !"".equals(folder))
								? folder + "/" + url
								: url;
						// AssetManager.openFd throws an IOException when it cannot open the asset,
						// for example when it is missing; the catch shows the dialog with the
						// playlist's own title and description.
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						infoTask = null;
						gettingTrackInfoItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);
									trackInfoTitle = trackItem.title;
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = trackItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}

				AudioFetchTask task = new AudioFetchTask(listener);
				infoTask = task;
				task.execute(new String[] { trackItem.uri });
				return;
			}

			// No item was recorded, so the progress dialog is removed and an error toast shown.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
						showToast(getString(R.string.error_could_not_get_selected_item));
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entry that matches the stored shuffle mode and the stored repeat mode;
	 * any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				item = subMenu.findItem(
						(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
							? R.id.shuffle_mode_off
							: R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				
				item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type chosen in setMediaWithPermission. A grant sets that sound
	 * for the pending track, and the pending pair is cleared afterwards whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			}
			
			case 2:
			{
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
			}
			
			case 3:
			{
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				
				break;
			}
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;							
	}

	/**
	 * For an expandable playlist, it re-expands when the saved status is EXPANDED and reloads with
	 * a one-day max age when it is SAVED; other statuses leave the current playlist in place.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			
			final PlaylistStatus status = Audio484695_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the flag
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from its live view so the reopened dialog can scroll
	 * back; the other track info fields are saved whether or not the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		if (gettingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();					    
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with the START action and PLAYER_TYPE 0, registers the player, ringtone and
	 * playlist manager receivers with LocalBroadcastManager, which delivers only broadcasts sent
	 * within this app's process, and refreshes the playback UI.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			final Intent intent =
					new Intent("com.fensaza.threedeesound.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fensaza.threedeesound.extra.PLAYER_TYPE", 0);
			bindService(intent,
					playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter intentFilter = 
					new IntentFilter(
							"com.fensaza.threedeesound.broadcast.STATE_CHANGED");
			intentFilter.addAction(
					"com.fensaza.threedeesound.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(
					"com.fensaza.threedeesound.broadcast.POSITION_CHANGED");
			intentFilter.addAction(
					"com.fensaza.threedeesound.broadcast.TRACK_CHANGED");
			intentFilter.addAction(
					"com.fensaza.threedeesound.broadcast.ERROR");
			intentFilter.addCategory(
					Intent.CATEGORY_DEFAULT);
	        
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager
					.registerReceiver(audioReceiver, intentFilter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = 
					new IntentFilter(
							"com.fensaza.threedeesound.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction(
					"com.fensaza.threedeesound.SetRingtoneService.ERROR");
			intentFilter.addCategory(
					Intent.CATEGORY_DEFAULT);
	        
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager
					.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = 
					new IntentFilter(
							"com.fensaza.threedeesound.Audio484695.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.fensaza.threedeesound.Audio484695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.fensaza.threedeesound.Audio484695.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.fensaza.threedeesound.Audio484695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.fensaza.threedeesound.Audio484695.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(
					Intent.CATEGORY_DEFAULT);
	        
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager
					.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache task,
	 * unbinds the player, unregisters all three receivers and drops the cached title view and seek
	 * bar so they are looked up again on the next start.
	 */
	@Override
	protected void onStop()
	{       
		super.onStop();
        
		if (playlistExpandable && !Audio484695_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager
				.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
        
		if (ringtoneReceiver != null)
		{
			broadcastManager
				.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
        
		if (playlistReceiver != null)
		{
			broadcastManager
				.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
        
		titleView = null;
		seekBar = null;
        
		hideRefreshSpinner();
	}

	/**
	 * A swatch color of -1 leaves the controls' background alone; the primary color goes to
	 * applyTheme, where -1 means take the color from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor,
			int primaryColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout linearLayout = 
					(LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(
						toolbarColor);
		}
		
		applyTheme(primaryColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Listens for the set-ringtone result and error broadcasts but takes no action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,
				Intent intent)
		{
			final String action = intent.getAction();
								
			if ("com.fensaza.threedeesound.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else
			if ("com.fensaza.threedeesound.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Handles the playlist manager's results: a loaded or expanded playlist replaces the
	 * activity's, gets the stored modes and is synced into the service; a failed load starts an
	 * expansion; an expanding error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,
				Intent intent)
		{
			final String action = intent.getAction();
								
			if ("com.fensaza.threedeesound.Audio484695.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the previous playlist; a service with no list or the old list is then
				// given the new one.
				boolean updateService = 
						(audioService != null) &&
								((audioService.getPlaylist() == null) ||
										audioService.getPlaylist().matches(playlist));
								
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				final Playlist loadedPlaylist = 
						Audio484695_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = 
									repeatMode;
					playlist.shuffleMode = 
									shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistUi();
					updateModeIcons();
					// A playlist that loaded is saved again, while the expanded branch below does
					// not save here.
					savePlaylist();
	
					if (updateService)
					{					
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					
					refreshPlaybackUi();
	
					if ((audioService != null) &&
							(isCurrentPlaylistPlaying()) &&
							(audioService.getState() == AudioService.PlayerState.Paused))
					{
						startBlink();
					}
				}
			}
			else
			if ("com.fensaza.threedeesound.Audio484695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing was saved, so the playlist is built by expanding the resource arrays.
				expandPlaylist();
			}
			else
			if ("com.fensaza.threedeesound.Audio484695.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = 
						(audioService != null) &&
								((audioService.getPlaylist() == null) ||
										audioService.getPlaylist().matches(playlist));
								
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = 
						Audio484695_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = 
									repeatMode;
					playlist.shuffleMode = 
									shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistUi();
					updateModeIcons();
	
					if (updateService)
					{					
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				
				hideRefreshSpinner();
			}
			else
			if ("com.fensaza.threedeesound.Audio484695.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing needs to be changed in the activity
			}
			else
			if ("com.fensaza.threedeesound.Audio484695.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String value = intent.getStringExtra("com.fensaza.threedeesound.PlaylistManager.extra.STATUS");
				if (value != null)
				{
					// Saving and loading errors need no change here; only the expanding error
					// stops the spinner.
					final PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
									
						case ERROR_EXPANDING:
						{
							hideRefreshSpinner();
							break;
						}
							
						default:
							break;							
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,
				Intent intent)
		{
		}
	}

	/**
	 * Applies player broadcasts to the controls, but only while this activity's playlist matches
	 * the service's, so another screen's playback does not change this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,
				Intent intent)
		{
			final String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
				return;
			
			if ("com.fensaza.threedeesound.broadcast.STATE_CHANGED".equals(action))
			{
				final String value = intent.getStringExtra("com.fensaza.threedeesound.extra.STATE");

				switch (AudioService.PlayerState.valueOf(value))
				{
					// Preparing shows the pause button and zeroes the time; Stopped resets
					// progress and clears the title unless it is the placeholder; Playing
					// refreshes the whole playback UI; Paused shows the play button and starts the
					// blink.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();		
						if (seekBar != null)
							seekBar.setProgress(
										0);	
						setCurrentTime("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();		
						if ((statusText != null) &&
								(!statusText.equals(
										getString(R.string.no_track))))
							setTrackTitle("");
						break;
							
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
						
					default:
						break;
				}
				
				// Rows are redrawn after every state change, so the per-row play state follows the
				// service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			if ("com.fensaza.threedeesound.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra reads as 0.
					final int position = intent.getIntExtra("com.fensaza.threedeesound.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);	
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else
			if ("com.fensaza.threedeesound.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String value = intent.getStringExtra("com.fensaza.threedeesound.extra.NOW_PLAYING_TEXT");
				if ((value != null) && (value.length() != 0))
				{
					// A non-empty title arriving while the service is stopped is blanked unless
					// the title is the placeholder, and an empty or missing title shows the
					// no_track placeholder.
					if ((audioService != null) &&
							(audioService.getState() == AudioService.PlayerState.Stopped) &&
							(statusText != null) &&
							(!statusText.equals(
									getString(R.string.no_track))))
						value = "";
				}
				else
					value = getString(R.string.no_track);

				setTrackTitle(value);
			}
			else
			if ("com.fensaza.threedeesound.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else
			if ("com.fensaza.threedeesound.broadcast.ERROR".equals(action))
			{
				// The error message replaces the title; a missing message leaves the title as it
				// is.
				final String value = intent.getStringExtra("com.fensaza.threedeesound.extra.ERROR_MESSAGE");
				if (value != null)
					setTrackTitle(value);
			}
		}
	}

	// Brings the cache state of each playlist item in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * doInBackground reads all state through this reference rather than the enclosing
		 * instance, so it must be assigned before execute.
		 */
		Audio484695 activity;

		/**
		 * With a player, each tracked item has its cached flag checked against the file and the
		 * network, queued items are downloaded when downloads are allowed, stale playing or
		 * streaming states become STOPPED, and the playing item is marked STREAMING, PLAYING or
		 * PAUSED. Without a player, only the cached flags are reconciled. It returns whether any
		 * state changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			final Playlist currentPlaylist = activity.playlist;
			boolean anyChanges = false;
			
			if ((currentPlaylist != null) && (activity.cacheService != null))
			{
				final boolean allowStreaming = 
							NetworkUtils.isAvailable();
				final boolean gotMobileData = NetworkUtils.isDownloadAllowed();
				
				if (activity.audioService != null)
				{
					final boolean trackInCurrentPlaylist = 
								activity.playlist.matches(activity.audioService.getPlaylist());

					// When the service plays another list, currentItem is AudioItem.empty(), and
					// itemIsPlaying below is computed against it.
					AudioItem currentItem = trackInCurrentPlaylist
									? activity.audioService.getCurrentItem()
									: AudioItem.empty();
					
					final int itemCount = 			
							activity.playlist.size();
								
					for (int x = 0; (x < itemCount) && !isCancelled(); x++)
					{
						final AudioItem item = 
									activity.playlist.getItem(x);
						if (item == null)
							continue;
						
						final String url = 
											item.uri;
						
						final boolean itemIsPlaying =
								item.isSameTrack(currentItem);

						if (activity.cacheService.isTracked(url))
						{
							final CacheItem 
								cacheInfo =
									activity.cacheService.getItem(
											url);

							if (cacheInfo.cached)
							{
								// A cached item loses its flag when the network is unavailable as
								// well as when its file is gone; for example, with no network and
								// the file present, the flag is still cleared.
								if (!(allowStreaming && activity.isCachedFileAvailable(cacheInfo.fileName)))
								{
									activity.cacheService.setItemFlag(
												url,
												false);
									anyChanges = true;
								}
							}
							else
							if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED item not yet flagged is flagged when its file
								// exists and the network is up; otherwise its state drops back to
								// NONE.
								if (allowStreaming && activity.isCachedFileAvailable(cacheInfo.fileName))
									activity.cacheService.setItemFlag(url, true);
								else
									activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);

								anyChanges = true;
							}
							
							CacheItem.CacheState state = 
									cacheInfo.state;
							
							if (gotMobileData &&
							    (state == CacheItem.CacheState.QUEUED))
							{
								if ((item.isDownloadable()) && !(item.type.isLiveStream()))
									activity.cacheService.downloadFile(item.uri);
							}
							else
							if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
									((!trackInCurrentPlaylist) || (!itemIsPlaying)))
							{
								activity.cacheService.setItemState(
											url,
											CacheItem.CacheState.STOPPED);	
								anyChanges = true;
							}
						}
						
						if (trackInCurrentPlaylist &&
						    itemIsPlaying)
						{
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying())
							{
								newState =
									activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else
							if (activity.audioService.isPaused())
								newState = CacheItem.CacheState.PAUSED;
							else
								continue;
							
							activity.cacheService.setItemState(
									url,
									newState);	
							anyChanges = true;
						}
					}
				}
				else
				{
					final int itemCount = 
							activity.playlist.size();

					for (int x = 0; (x < itemCount) && !isCancelled(); x++)
					{
						final AudioItem item = 
									activity.playlist.getItem(x);
						if (item == null)
							continue;
						
						final String url = 
											item.uri;
						
						if (activity.cacheService.isTracked(url))
						{
							final CacheItem 
								cacheInfo =
									activity.cacheService.getItem(
											url);
								
							if (cacheInfo.cached)
							{
								// Without a player, a cached item stays as it is only when the
								// network is up and its file exists.
								if (allowStreaming && activity.isCachedFileAvailable(cacheInfo.fileName))
									continue;

								activity.cacheService
									.setItemFlag(
											url,
											false);
							}
							else
							{
								// Uncached items are touched only when they are DOWNLOADED; other
								// states are left for the pass with a player.
								if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if (allowStreaming && activity.isCachedFileAvailable(cacheInfo.fileName))
									activity.cacheService.setItemFlag(url, true);
								else
									activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
							}

							anyChanges = true;
						}
					}
				}
			}
			else
			if (activity.playlist != null)
			{
				AudioCacheService service = 
									activity.cacheService;
			}
							
			return anyChanges;
		}

		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			// The rows are redrawn only when the task was not cancelled, something changed and the
			// list still exists.
			final Boolean value = (Boolean)result;
			if (!isCancelled() && value && (activity.recyclerView != null))
			{
				final RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
