/*
 * Drives an Android screen that lists tracks defined by resource arrays and gives them play,
 * pause, seek, previous, next, shuffle and repeat controls, while playback itself runs in
 * AudioService. onStart binds to that service and registers three local broadcast receivers.
 * onServiceConnected then reconciles the screen's Playlist with the service's, and service
 * broadcasts keep the seek bar, title and buttons in step until onStop unbinds and unregisters
 * them. The playlist is either built directly from the arrays or, when expandable, loaded and
 * expanded by Audio484700_PlaylistManager, which hands the result back through a static slot and a
 * broadcast. Context-menu items set sounds after a permission chain, share a track, manage cached
 * downloads or open a track-info dialog filled by a background fetch, and shuffle and repeat
 * choices persist in shared preferences.
 */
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
 * Receives its own button clicks, list row taps through onTrackClick and row context menus through
 * onPlaylistItemContextMenu; refreshAdapter passes this same instance to PlaylistAdapter for all
 * three roles.
 */
public class Audio484700 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Seeds the ringtone, notification, alarm and share flags below; nothing in this class assigns
	 * those flags afterward, so every action they guard is offered.
	 */
	private static boolean defaultEnabled = true;

	/** Non-null when locally available */
	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected, while serviceBinding marks a bindService call
	 * already issued so onStart does not bind twice; onStop unbinds when either is set and then
	 * clears both.
	 */
	private boolean serviceBound;
	private boolean serviceBinding = false;
	private boolean cacheServiceBound = false;

	/**
	 * Set only by cacheServiceConnection; while it is null, the cache actions in
	 * onContextItemSelected fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private int toolbarColor;

	private Toast toast = null;
	/**
	 * Color for play, pause, prev, next and the time and title text, replaced by applyThemeColors;
	 * active shuffle and repeat indicators also use it, while inactive ones use iconTintColor.
	 */
	private int iconColor = 0xdfffffff; // -536870913

	private int iconTintColor = 0xdfffffff; // -536870913

	private boolean ringtoneEnabled = defaultEnabled;

	private boolean notificationEnabled = defaultEnabled;

	private boolean alarmEnabled = defaultEnabled;
	private boolean shareEnabled = defaultEnabled;

	private boolean shareVisible = defaultEnabled;

	/**
	 * Visibility the blinker applies on its next tick; it flips after each tick, so the current
	 * time alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Last text passed to setTrackTitle; it is saved as StatusText and compared with the no_track
	 * string to decide whether service text may overwrite the title.
	 */
	private String statusText;
	private final Handler handler = new Handler();

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** Initialize in onCreate */
	private int displayRotation = -1;
	/**
	 * Shared by all instances; isParentReachable asks it whether this activity uses the "material"
	 * theme.
	 */
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1; onServiceConnected or
	 * refreshAdapter consumes it once, whichever first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Request code 1, 2 or 3 (ringtone, notification, alarm) and the list position waiting on a
	 * permission answer; both return to -1 once the request finishes, is refused or is cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestExtra = -1;
	private Audio484700.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Fields shown by track-info dialog 2; onSaveInstanceState saves each of them so onCreate can
	 * rebuild the dialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;
	/**
	 * Item whose info is being fetched behind progress dialog 3; a non-null value is parcelled as
	 * GettingTrackInfo, and on restore it makes onCreate force a fresh playlist load.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info fetch, cancelled by the progress dialog's cancel listener and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Declared volatile so a write on one thread is visible to reads on another.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the resource arrays describe a playlist that Audio484700_PlaylistManager must
	 * expand; it decides whether onCreate goes through the manager, whether onRestart reloads and
	 * whether onStop saves.
	 */
	private boolean playlistExpandable;

	/**
	 * Asks for track 0 to play once the service and playlist are both ready; cleared wherever
	 * autoPlayTrack is consumed.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainedForConfigChange;
	/**
	 * Station id used for the fallback share text; onCreate fills it from StationNames while it is
	 * still -1.
	 */
	int sourceId = -1;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;
	/**
	 * List shown by the adapter; after onServiceConnected adopts the service's matching list, both
	 * sides hold one object, so a change made through either is seen by the other.
	 */
	private Playlist playlist;

	/**
	 * True while dialog 2 shows; its OK and cancel handlers clear it, and a restored true value
	 * makes onCreate load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can start the spinner then.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh item; onCreate derives it from
	 * playlistExpandable.
	 */
	private boolean refreshNeeded;

	private AudioTaskHolder pendingLoadTask;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;

	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Toggles the current time display while blinking.
	private BlinkController blinker = new BlinkController(
			new Runnable() {
				@Override
				public final void run() {
					if (currentTimeView != null) {
						currentTimeView
								.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});

	/**
	 * On connect, takes the service from the binder's serviceRef, reconciles playlists and runs
	 * any pending auto-play; the cast assumes the binder is a ServiceBinder.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder bindery) {
			ServiceBinder binder = (ServiceBinder) bindery;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Drawn before playlists are compared, so the bar first reflects the service's own
			// list; playTrack redraws again if auto-play fires below.
			refreshPlaybackUi();

			// A paused service that holds this list starts the blinking time, as the Paused
			// broadcast would.
			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlayerState state = audioService.getState();

				if (state == AudioService.PlayerState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService
						.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The service has no usable playlist, so hand it ours.
					audioService.setPlaylist(playlist);
					// Reset each time this screen hands the service a playlist.
					audioService.retryCount = 0;
					audioService.setPlayWhenReady(false); // Just playlist. Do
					// not play.
				} else {
					// Adopt the service's playlist if it is the same as ours.
					if (playlist.matches(servicePlaylist)) {
						// From here on both refer to one object, so setPlaylistMode's hasSameOrder
						// check shuffles it only once.
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setPlayWhenReady(false); // Just
						// playlist.
						// Do not
						// play.

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				if (autoPlayTrack >= 0) {
					// A specific track was requested; the service is ready now.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Auto play track 0 now that the service is ready.
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Icons follow the stored preferences, because getShuffleMode and getRepeatMode read
			// shared preferences before consulting any playlist.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	/**
	 * On connect, records AudioCacheService and asks it to use one cache file and preload another.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder bindery) {
			ServiceBinder binder = (ServiceBinder) bindery;

			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");

			audioCacheService.preloadFile("Audio484700_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// A pending load tied to the cache service is dropped along with it.
			pendingLoadTask = null;
		}

	};

	/**
	 * Reposts itself every 1000 ms while the service reports playing, advancing the seek bar and
	 * time; a pause or stop ends the loop, and refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();

				// -1 means the service has no position; the bar still receives -1, which SeekBar
				// clamps to 0, and the time reads 0:00.
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormat.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds share text from the title with album, artist and year in parentheses, skipping blank
	 * parts, then appends the uri when shouldShareUrl. Example: title T, no album, artist A, year
	 * Y takes the hasArtist branch and gives "T (A, Y)". With no title only the uri is used, and
	 * the result always passes through the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String author = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String title = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					author = title + " (";

					if (hasAlbum) {
						author = author + album;

						if (hasArtist) {
							author = author + ", " + artist;
						}

						if (hasYear) {
							author = author + ", " + year;
						}
					} else {
						if (hasArtist) {
							author = author + artist;

							if (hasYear) {
								author = author + ", " + year;
							}
						} else {
							if (hasYear) {
								author = author + year;
							}
						}
					}

					author = author + ")";
				} else {
					author = title;
				}

				// Applies even after a title was found, separated from it by one space.
				if (item.shouldShareUrl()) {
					if (author.length() > 0) {
						author = author + " ";
					}

					author = author + item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					author = item.uri;
				}
			}

		}

		String retval = getString(R.string.listening_to,
				author);
		return retval;
	}

	/**
	 * Runs a set-sound request (1 ringtone, 2 notification, 3 alarm) once WRITE_EXTERNAL_STORAGE
	 * is granted. The code and position are stored first because a permission answer arrives later
	 * in onRequestPermissionsResult, which reads pendingRequestExtra. When the permission is
	 * already held it acts at once and clears both fields.
	 */
	private void saveWithPermission(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingRequestExtra = itemId;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog's OK asks for the permission with the stored code; its
				// cancel button, back or an outside tap clears the pending request.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
													  int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio484700.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									// Falls through to the default branch, which clears the
									// pending request.
									case DialogInterface.BUTTON_NEGATIVE:

									default:
										pendingRequestCode = -1;
										pendingRequestExtra = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestExtra = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
				// The callback method gets the
				// result of the request.
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				// Codes match the menu group ids from onPlaylistItemContextMenu; any other code
				// does nothing but still clears the pending fields below.
				case 1:
					setRingtoneFromItem(itemId,
							RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneFromItem(itemId,
							RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneFromItem(itemId,
							RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingRequestExtra = -1;
		}
	}

	/**
	 * Starts Audio484700_PlaylistManager's LOAD action for the playlist file with a maximum age in
	 * milliseconds; the answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver call expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent loadIntent = new Intent(
				"com.fensaza.threedeesound.Audio484700.PlaylistManager.action.LOAD", null, this,
				Audio484700_PlaylistManager.class);

		loadIntent.putExtra(
				"com.fensaza.threedeesound.PlaylistManager.extra.FILENAME",
				"Audio484700_playlist.json");
		loadIntent
				.putExtra(
						"com.fensaza.threedeesound.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Fills the track-info fields and swaps progress dialog 3 for info dialog 2. The work is
	 * posted to handler, created on the main thread with the activity, so fetch callbacks can call
	 * this from any thread. Artist, album and year are always blanked here, so only the title,
	 * stream statistics and description can show.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog also drops dialog 3 from the managed dialogs that would
					// otherwise be restored after recreation.
					removeDialog(3);

					// A song title from the stream goes below the item title after a blank line,
					// and the statistics block lists status, current and unique listeners, peak,
					// maximum and bitrate, one per line.
					if (info != null && info != ShoutcastInfo.empty()) {
						String newline = System
								.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline
									+ info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Any nonzero status counts as online.
						int resid = info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline;
						trackInfoShoutcast = getString(resid) + newline
								+ getString(R.string.metadata_current_listeners, Integer
								.valueOf(info.currentListeners),
								Integer.valueOf(info.uniqueListeners))
								+ newline
								+ getString(R.string.metadata_peak_listeners, Integer
								.valueOf(info.peakListeners))
								+ newline
								+ getString(R.string.metadata_max_listeners, Integer
								.valueOf(info.maxListeners))
								+ newline
								+ getString(R.string.metadata_bitrate, Integer
								.valueOf(info.bitrate));
					}else{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Reset so a newly shown description starts at its top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);


				}
			});
		}

	}

	/**
	 * Tints the shuffle button with iconColor for SHUFFLE and iconTintColor otherwise; SHUFFLE
	 * only recolors and keeps whatever drawable is already set.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null) {
		switch (mode) {
		case SHUFFLE:
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

			break;
		case SEQUENTIAL:
			view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);

			break;
		default:
			view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}
	}

	/**
	 * Applies the shuffle mode to the screen's list and the service's list, shuffling the service
	 * list only when it differs in order from the one just shuffled, then updates the icon,
	 * persists PLAYLIST_MODE and toasts message when one is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService
				.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// Only shuffle the service array if it's not the same array we
			// just shuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Also shuffles the service list on its own when there is no screen list to
				// compare with.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat drawable
	 * and differ only in color, iconTintColor for OFF and iconColor for ALL_TRACKS.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
		switch (mode) {
		case OFF:
			view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
			break;
		case ONE_TRACK:
			view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
			view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		// The next setColorFilter call replaces this filter, so ALL_TRACKS ends up tinted with
		// iconColor.
		view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			break;
			default:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
				break;

		}
	}

	}

	/**
	 * Pushes the repeat mode to the service through its setter and to the screen list's field,
	 * then redraws, persists REPEAT_MODE and toasts message when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share clickListener, which tells them apart by its which argument;
	 * cancelListener covers back and outside taps.
	 */
	private void showConfirmDialog(String message,
			android.content.DialogInterface.OnClickListener clickListener,
			android.content.DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(
				message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause shows only while playing and while the service holds this screen's list; in every
	 * other case play shows, so given both buttons exist exactly one is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = false;
		showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null uri is never new. Any other value counts as new unless it equals lastBadUrl, which
	 * survives recreation under "LastBad7Html".
	 */
	private boolean isNewTrackInfoUrl(String url) {
		return url != null ? !url.equals(lastBadUrl) : false;
	}

	/**
	 * Opens the system write-settings screen for this app after the user confirms; OK launches it
	 * with request code 50, which onActivityResult handles, while cancel or dismiss drops the
	 * stored request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingRequestExtra = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog,
					int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri
							.parse("package:com.fensaza.threedeesound"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRequestExtra = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestExtra = -1;
			}
		});
	}

	/**
	 * Hands incomingPlaylist to the service and tries to keep the service's current track selected
	 * in it. If the service holds a playlist that is neither isIdentical to ours nor matches the
	 * incoming one, this returns early and the service keeps its own list.
	 */
	private void syncServicePlaylist(Playlist incomingPlaylist) {
		if (audioService != null && incomingPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepareForSync();

				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.matches(incomingPlaylist)) {
						return;
					}

					// Carry the service's current track over to the new list.
					int index = servicePlaylist.getCurrentIndex();

					// The service's stored index is trusted only while it still points at the item
					// the service reports as current; otherwise that item is searched for in the
					// new list, first as an item and then by uri.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();

						if (audioItem != null) {
							index = incomingPlaylist.indexOf(audioItem);

							if (index == -1) {
								index = incomingPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (incomingPlaylist.isValidIndex(index)) {
						incomingPlaylist.setCurrentIndex(index);
					}
				}

				// The incoming list takes the service's player state, which savePlaybackState
				// later stores as playerState.
				incomingPlaylist.playerState = audioService.getState();
			}

			// Also reached when the service held no playlist, so in that case the incoming list is
			// handed over without any comparison.
			audioService.setPlaylist(incomingPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the one already on screen instead
	 * of queuing another toast.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A toolbarSwatch of -1 means no palette color, so iconColor comes from the toolbar theme's
	 * primary color, or keeps its value when the theme attribute resolves to 0. As an int, -1 is
	 * also opaque white, so that swatch takes the theme path too. Both colors are then applied to
	 * every control in the music bar.
	 */
	private void applyThemeColors(int toolbarSwatch) {
		if (toolbarSwatch == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);

			if (themeResId != 0) {
				iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {

			iconColor = toolbarSwatch;
		}

		// Starts equal to iconColor so it stays defined when no toolbar theme resolves.
		iconTintColor = iconColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (themeResId != 0) {
			iconTintColor = ThemeUtils
					.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException,
	 * and the callers here pass only the three types listed.
	 */
	private String getRingtoneTypeName(int type) {
		int resId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * statusText is updated even when no view is found, so the text is still saved and compared
	 * later.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Checks external storage, the playlist, the index and the item type before handing the item,
	 * the playlist folder and the sound type to SetRingtoneService; each failed check shows a long
	 * toast instead. Live streams are refused for every type, and devices without telephony are
	 * refused only the ringtone type.
	 */
	private void setRingtoneFromItem(int itemId, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				}

				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (!isPhoneCapable()) {
							if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
								Toast.makeText(
										this,
										R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG).show();
								return;
							}
						}

						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.fensaza.threedeesound.SetRingtoneService.AUDIO_ITEM", item);

						intent.putExtra(
								"com.fensaza.threedeesound.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);

						intent.putExtra(
								"com.fensaza.threedeesound.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Selects index in the playlist, hands the whole list to the service and sends the service's
	 * play action with TRACK_INDEX. setPlayWhenReady(false) only stages the list; the play intent
	 * is what starts playback. If not yet bound it binds with the same intent and redraws on
	 * connect, otherwise it redraws now.
	 */
	private void playTrack(int index) {
		AudioItem item = null;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// Nothing is sent unless the adapter returns an item for index and a service is present.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();

		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setPlayWhenReady(false); // Just playlist. Do not
													// play.
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("com.fensaza.threedeesound.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Cleared so that refreshPlaybackUi finds it null, writes the service's now-playing
			// text and looks the view up again.
			trackTitleView = null;
			
			if (serviceBound == false) {
				serviceBinding = true;
				bindService(playIntent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Evaluates to "audio_event"; the callers here either discard the result or store it in a
	 * local that is not read.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}


	/**
	 * Puts a playlist built without tracks, carrying the folder, modes and id, into the manager's
	 * static slot, then asks the manager to expand it from the four track resource arrays and save
	 * the result to the playlist file. The PLAYLIST_EXPANDED or error broadcast stops the spinner
	 * started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.fensaza.threedeesound.Audio484700.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio484700_PlaylistManager.class);

		{
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
					this);

			builder.folder = "Audio484700/playlist_916095_272762_484700";
			builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
			builder.shuffleMode = getShuffleMode();
			builder.repeatMode = getRepeatMode();
			builder.id = getClass().getName();

			Audio484700_PlaylistManager.setLoadedPlaylist(builder
					.build());
		}

	expandIntent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio484700_track_files);
		expandIntent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio484700_track_titles);
		expandIntent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio484700_track_descriptions);
		expandIntent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio484700_track_types);
		expandIntent.putExtra(
				"com.fensaza.threedeesound.PlaylistManager.extra.FILENAME",
				"Audio484700_playlist.json");
		expandIntent.putExtra(
				"com.fensaza.threedeesound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps the current playlist into it,
	 * then restores the saved scroll position and, when a service is present, runs any pending
	 * auto-play.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio484700);

			recyclerView.setAdapter(adapter);}
			else{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}


			// listIndex was stored by savePlaybackState as the first fully visible row, so the
			// list reopens where it was left; 0 is used when nothing was stored.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (playlist != null && audioService != null) {
				// Auto-play starts only when it would not interrupt this same list: a stopped
				// service plays the track, a service paused on another list plays it, a service
				// paused on this list or playing does nothing. In every case the request is used
				// up.
				if (autoPlayTrack >= 0) {
					boolean isSame = playlist.matches(audioService
							.getPlaylist());
					boolean isPlaying = audioService.isStopped();

					// Because && binds tighter than ||, this reads as "stopped, or paused on a
					// different playlist".
					if (isPlaying
							|| audioService.isPaused()
							&& (!isSame)) {
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					boolean isSame = playlist.matches(audioService
							.getPlaylist());
					boolean isPlaying = audioService.isStopped();

					if (isPlaying
							|| audioService.isPaused()
							&& (!isSame)) {
						playTrack(0);
					}

					autoPlayPending = false;
				}
			}

	}

	/**
	 * Preference file shared by any screen that uses this name, so shuffle and repeat choices
	 * carry across such screens; the list position uses getPreferences instead, which is private
	 * to this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.fensaza.threedeesound.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The stored REPEAT_MODE wins, with OFF when nothing is stored; the playlist and service
	 * fallbacks run only when getPrefs returns null. A stored string that names no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String modeString = prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());

			mode = Playlist.RepeatMode.valueOf(modeString);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return mode;
	}

	/**
	 * Same precedence as getRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String modeString = prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());

			mode = Playlist.ShuffleMode.valueOf(modeString);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row as listIndex, or 0 when no row is fully visible, plus the
	 * playlist's player state and current index; onPause and the refresh menu item call it.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			index = index != -1 ? index : 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());

						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Checks only that the service's playlist matches this screen's, not that audio is playing;
	 * controls and broadcasts use it to tell whether the service is working on this list.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlaying = false;

		if (audioService != null && playlist != null) {
			isPlaying = playlist.matches(audioService.getPlaylist());
		}

		return isPlaying;
	}

	/**
	 * Before API level M the write-settings permission is granted at install, so the result is
	 * true; from M on the user's per-app setting decides.
	 */
	private boolean canWriteSettings() {
		boolean eureka = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			eureka = Settings.System.canWrite(this);
		}

		return eureka;
	}

	/**
	 * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE counts as no phone.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager phoneManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);

		if (phoneManager != null) {
			int phoneType = phoneManager.getPhoneType();

			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Replaces the refresh item with a progress view; before the menu exists it only sets
	 * progressPending, which onCreateOptionsMenu acts on.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Removes the progress view so the normal refresh icon returns, and drops any spinner start
	 * still pending.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		progressPending = false;
	}

	/**
	 * Rebuilds the player bar from the service: an enabled seek bar with range, position, total
	 * time and title when the service holds this list and a track, otherwise a disabled bar
	 * reading 0:00 with the no_track title. The seek bar is looked up each time because onStop
	 * nulls it, and progressUpdater restarts when playing.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service's text replaces the title only when no view is cached yet or the
					// title is empty or no_track, so a message already set through setTrackTitle
					// is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					// A duration of -1 means unknown and shows 0:00.
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek; setProgress calls from progressUpdater and broadcasts
				// arrive with fromUser false and change nothing here.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									// When the service is on another list the time label still
									// follows the drag, but no seek is sent.
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				// Rows are redrawn to match the idle state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist travels through the manager's static slot because the SAVE intent carries only
	 * the file name, so the slot must be set before the service starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.fensaza.threedeesound.Audio484700.PlaylistManager.action.SAVE", null, this,
				Audio484700_PlaylistManager.class);
		saveIntent.putExtra(
				"com.fensaza.threedeesound.PlaylistManager.extra.FILENAME",
				"Audio484700_playlist.json");
		Audio484700_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The time is made visible after stopping because the blinker may stop on its hidden phase.
	 */
	private void stopTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions such as -1 are ignored; any other position plays that row.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsEventName();
	}

	/**
	 * Adds one item per allowed action, using the group id to name the action and the item id to
	 * carry the row position, which onContextItemSelected switches on. Group 6 is track info, 1
	 * ringtone (only with telephony), 2 notification sound, 3 alarm sound and 4 share.
	 */
	@Override
	public final void onPlaylistItemContextMenu(ContextMenu menu, int position) {
		int itemId = position;

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, itemId, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, itemId,
						0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, itemId,
						0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, itemId, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, itemId, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio484700_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent classes come from the activity_000_classes resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 is the return from the write-settings screen opened by
	 * requestWriteSettingsPermission; if writing is now allowed the stored request continues into
	 * the storage check, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
					saveWithPermission(pendingRequestCode, pendingRequestExtra);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestExtra = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the list to the service and plays its current index, pause and stop send the
	 * service's actions, and prev and next go through the service when it holds this list but
	 * otherwise only move the local selection. Shuffle toggles between two modes, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			Intent request;

			if (id == R.id.play) {
				if (audioService != null) {
					// Handing the list over again makes play start this screen's list even when
					// the service held another one.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					request = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					request.putExtra(
							"com.fensaza.threedeesound.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					request.putExtra(
							"com.fensaza.threedeesound.extra.PLAYER_TYPE",
							0);
					startService(request);
					getAnalyticsEventName();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					request = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(request);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					request = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(request);
				}
			} else if (id == R.id.prev) {
				// isPlayingThisPlaylist returns true only with a service present, which the direct
				// audioService calls here rely on.
				if (isPlayingThisPlaylist()) {
					request = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(request);
				} else {
					if (playlist != null) {
						// Only the highlighted row moves; nothing plays until play is pressed.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					request = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(request);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				String message = null;
				// Example: stored SEQUENTIAL becomes SHUFFLE with the shuffle-on toast; any other
				// stored value becomes SEQUENTIAL with the shuffle-off toast.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}

				this.setPlaylistMode(mode, message);
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				String message = null;

				switch (mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					break;

				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					break;

				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					break;

				default:
					return;
				}

				this.setRepeatMode(mode, message);
			}
		}

	}

	/**
	 * Dispatches on the group id with the item id as the playlist position: 1 to 3 set sounds
	 * through the write-settings then storage steps, 4 shares, 11 to 19 manage downloads and
	 * playback, and 6 opens track info. Unknown groups and item id -1 go to the superclass, while
	 * any case that breaks out of the switch still returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		String source = null;

		if (itemId != -1) {
			int group = item.getGroupId();

			switch (group) {
			case 1:
				// Write-settings access is checked first; without it the request waits for the
				// settings screen and resumes in onActivityResult.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(
								1, itemId);
					} else {
						requestWriteSettingsPermission(
								1, itemId);
					}
				}
				return true;

			case 2:
				if (notificationEnabled) {
					if (this.canWriteSettings()) {
						saveWithPermission(
								2,
								itemId);
					} else {
						requestWriteSettingsPermission(
								2,
								itemId);
					}

					return true;
				}

				break;

			case 3:
				if (alarmEnabled) {
					if (this.canWriteSettings()) {
						saveWithPermission(
								3, itemId);
					} else {
						requestWriteSettingsPermission(
								3, itemId);
					}

					return true;
				}

				break;

			case 4:
				if (shareEnabled) {
					AudioItem audioItem = null;

					if (playlist != null) {
						audioItem = playlist.getItem(itemId);

						if (audioItem != null) {
							// buildNowPlayingText already passes through listening_to; only an
							// empty result falls back to the station name.
							String author = this.buildNowPlayingText(audioItem);

							if (author.length() == 0) {
								author = getString(R.string.listening_to, StationNames
										.getName(this, sourceId));
							}

							Intent shareIntent = new Intent(
									Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent
									.putExtra(Intent.EXTRA_TEXT, author);
							startActivity(shareIntent);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					return true;
				}

				break;

			// Downloads the item and plays it once the download completes: a bound cache service
			// receives pendingPlay directly, otherwise a DOWNLOAD intent with AUTOPLAY carries it.
			// The play intent also carries the playlist id, the manager's action prefix, the title
			// and a pending load intent for this screen's playlist file.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						boolean isSamePlaylist = false;
						Intent playIntent = new Intent(
								"com.fensaza.threedeesound.audio.action.PLAY",
								null, this, AudioService.class);

						playIntent.putExtra(
								"com.fensaza.threedeesound.extra.TRACK_INDEX", itemId);
						playIntent.putExtra(
								"com.fensaza.threedeesound.extra.PLAYER_TYPE",
								0);

						if (currentPlaylist != null) {
							playIntent.putExtra(
									"com.fensaza.threedeesound.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}

						playIntent
								.putExtra(
										"com.fensaza.threedeesound.extra.PLAYLIST_MANAGER_PREFIX",
										Audio484700_PlaylistManager
												.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							playIntent.putExtra(
									"com.fensaza.threedeesound.extra.TITLE", title);
						}

						Intent loadIntent = Audio484700_PlaylistManager
								.createLoadIntent(this, "Audio484700_playlist.json");
						// Each PendingIntent gets a fresh request code from RequestCodes.
						// PendingIntents that differ only in extras count as equal, so a reused
						// code would reuse an earlier intent's extras.
						PendingIntent pendingLoad = PendingIntent.getService(this,
								RequestCodes.next(), loadIntent, 0);
						playIntent.putExtra(
								"com.fensaza.threedeesound.extra.PLAYLIST_LOAD_INTENT",
								pendingLoad);

						// Flags of 0 keep any existing PendingIntent with the same request code
						// unchanged. The fresh code from RequestCodes is what keeps this intent's
						// TRACK_INDEX and TITLE from being lost.
						PendingIntent pendingPlay = PendingIntent.getService(
								this, requestCode, playIntent, 0);

						if (pendingPlay != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri,
										isSamePlaylist, true, pendingPlay);
							} else {
								Intent downloadIntent = new Intent(
										"com.fensaza.threedeesound.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(),
										AudioCacheService.class);
								downloadIntent
										.putExtra(
												"com.fensaza.threedeesound.extra.FROM_URI",
												audioItem.uri);
								downloadIntent.putExtra(
										"com.fensaza.threedeesound.extra.AUTOPLAY", true);

								downloadIntent
										.putExtra(
												"com.fensaza.threedeesound.extra.AUTOPLAY_INTENT",
												pendingPlay);
								startService(downloadIntent);
							}

							source = getAnalyticsEventName();
						} else {
							Toast.makeText(
											this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
						}
					}
				}

				break;

			// Downloads without autoplay, either through the bound cache service or through a
			// DOWNLOAD intent with AUTOPLAY false.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent(
									"com.fensaza.threedeesound.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.fensaza.threedeesound.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra(
									"com.fensaza.threedeesound.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}

						return true;
					}
				}

				break;

			// Cancelling needs the bound cache service; without it the case breaks out and still
			// returns true.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
				playTrack(itemId);
				source = getAnalyticsEventName();
				break;

			// Pauses only when the row is the current track of the list the service holds; the
			// list is staged without auto-play before the pause intent is sent.
			case 16:
				if (audioService != null) {
					boolean isSame = playlist != null ? playlist
							.matches(audioService.getPlaylist()) : false;
					boolean isPlayable = isSame ? playlist.isCurrentIndex(itemId) : false;

					if (isPlayable) {
						audioService.retryCount = 0;
						audioService.setPlayWhenReady(false); // Just playlist.
																// Do not
																// play.
						Intent pauseIntent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(pauseIntent);
						return true;
					}
				}

				break;

			// Stops only when the row is the current track of the list the service holds,
			// mirroring the pause case.
			case 17:
				if (audioService != null) {
					boolean isSame = playlist != null ? playlist
							.matches(audioService.getPlaylist()) : false;
					boolean isPlayable = isSame ? playlist.isCurrentIndex(itemId) : false;

					if (isPlayable) {
						audioService.retryCount = 0;
						audioService.setPlayWhenReady(false); // Just playlist.
																// Do not
																// play.
						Intent stopIntent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(stopIntent);
						return true;
					}
				}

				break;

			// Rewinds the row: the service seeks to 0 when the row is its current track, and the
			// cache service's stored value for the row's uri is set to 0. The list redraws only
			// when one of these happened.
			case 18:
				if (audioService != null && playlist != null) {
					boolean isSame = playlist
							.matches(audioService.getPlaylist());

					boolean isPlayable = isSame ? playlist.isCurrentIndex(itemId)
							: false;
					boolean updateUi = false;

					if (isPlayable) {
						audioService.retryCount = 0;
						audioService.setPlayWhenReady(false); // Just playlist.
																// Do not
																// play.
						audioService.seekTo(0);
						updateUi = true;

						if (audioCacheService != null) {
							audioCacheService.setItemValue(
									playlist.getTrackUri(itemId), 0);
						}
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemValue(
									playlist.getTrackUri(itemId), 0);
							updateUi = true;
						}
					}

					if (updateUi) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}

				break;

			// Deletes the cached copy through the bound cache service or through a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent(
									"com.fensaza.threedeesound.AudioCache.action.DELETE",
									null, this.getApplicationContext(),
									AudioCacheService.class);

							deleteIntent.putExtra(
									"com.fensaza.threedeesound.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						}

						return true;
					}
				}

				break;

			// Track info goes through dialog 3, whose onPrepareDialog starts the fetch for
			// trackInfoItem.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null) {

						trackInfoItem = audioItem;
						showDialog(3);
					}
				}

				return true;

			default:
				return super.onContextItemSelected(item);
			}

			if (source != null) {
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the player bar, wires its buttons, sets up the list, restores track-info and menu
	 * state, then either builds the playlist from the resource arrays or asks the manager to load
	 * it. Binding to the service waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = null;
		boolean pretendRefresh = false;

		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
		setToolbarTitle(R.string.Audio484700_activity_title);

		// The stub is replaced by the music_controls layout; the play and pause lookups below can
		// only find their buttons after this inflate.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id given in its own layout.
			viewStub.setInflatedId(View.NO_ID);
			View aView = viewStub.inflate();
			if (aView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Declares that adapter changes never resize the list view itself, so RecyclerView can
		// skip relayout of its parent.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (sourceId == -1) {
			sourceId = StationNames.getDefaultStationId(this);
		}

		if (savedInstanceState != null) {
			// pretendRefresh ends true when a track-info dialog was showing or a fetch was
			// pending, and then forces a load with a max age of 0 below.
			pretendRefresh = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = pretendRefresh;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");

			if (this.trackInfoItem != null) {
				pretendRefresh = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");

			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");

			this.trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");

			this.trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");

			this.trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");

			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();

		// A recreated screen has had its one auto-play attempt.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;

		// While the manager is already loading or expanding, no new request is sent; only the
		// expandable flag and the spinner are restored.
		if (Audio484700_PlaylistManager.isLoadingOrExpanding(this) == false) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio484700_track_types,
					R.array.Audio484700_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 0 forces a reload instead of accepting the saved file; otherwise a saved file up
				// to 86400000 ms, that is 24 hours, old is accepted.
				loadPlaylistIfStale(pretendRefresh || showingTrackInfo ? 0
						: 86400000L);
			} else {
				// A non-expandable list is built right away with the current shuffle and repeat
				// modes and the class name as its id, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);

				builder.folder = "Audio484700/playlist_916095_272762_484700";
				builder = builder.addTracks(this,
						R.array.Audio484700_track_files,
						R.array.Audio484700_track_titles,
						R.array.Audio484700_track_descriptions,
						R.array.Audio484700_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio484700_track_types,
						R.array.Audio484700_track_files);
				refreshNeeded = this.playlistExpandable;
			}

			if (Audio484700_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this,
				(LinearLayout) this
						.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take colors from the toolbar theme until onToolbarSwatchReady
		// supplies a palette.
		this.applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track-info view and dialog 3 the indeterminate progress shown while info
	 * loads; OK and cancel on dialog 2 both clear showingTrackInfo so it is not restored after
	 * recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progress = null;

		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			this.trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);

			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}

					})
					.create();
			break;

		case 3:
			progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// When a fetch is running, cancelling stops it and forgets the item, so
			// onSaveInstanceState no longer saves it.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});

			dialog = progress;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Keeps the share item as an always-shown icon and the refresh item only while refreshNeeded,
	 * starting a spinner that was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Share builds text from the service's now-playing text and uri when it has a track, else from
	 * the local current item, else from the station name. Refresh saves the scroll position and
	 * expands the list. Shuffle items report unhandled after acting, so the superclass also sees
	 * them, and repeat items do so only without a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}

		case R.id.share: {
			String author = "";

			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();

				// The no_track placeholder is never shared as a title.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					author = getString(R.string.listening_to, title);
				}

				AudioItem item2 = audioService.getCurrentItem();

				if (item2 != null && item2.shouldShareUrl()) {
					if (author.length() > 0) {
						author = author + " ";
					}

					author = author + item2.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					author = buildNowPlayingText(playlist.getCurrentItem());
				}
			}

			if (author.length() == 0) {
				author = getString(R.string.listening_to, StationNames.getName(this, sourceId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, author);
			startActivity(shareIntent);
			break;
		}

		case R.id.refresh: {
			savePlaybackState();
			this.expandPlaylist();
			getAnalyticsEventName();
			break;
		}

		case R.id.stop: {
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}

			break;
		}

		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			this.setPlaylistMode(mode, null);
			handled = false;
			break;
		}

		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			this.setPlaylistMode(mode, null);
			handled = false;
			break;
		}

		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				this.setRepeatMode(mode, null);
			} else {
				handled = false;
			}

			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				this.setRepeatMode(mode, null);
			} else {
				handled = false;
			}

			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				this.setRepeatMode(mode, null);
			} else {
				handled = false;
			}

			break;

		default:
			handled = false;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}

		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		// Cleared on each pause; onRetainCustomNonConfigurationInstance runs after onPause during
		// a configuration change and sets it again, so it is true only across such a change.
		retainedForConfigChange = false;
	}

	/**
	 * For dialog 3 this starts the fetch that fills dialog 2. Live streams use DataLoader unless
	 * their uri equals lastBadUrl. Assets are opened from the playlist folder, and other files
	 * use AudioFetchTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView label;
		ScrollView scrollView;

		// Each optional section (artist, album, year, stream statistics, description) shows its
		// heading, divider and text only when the text is non-empty; the title always shows,
		// falling back to track_has_no_title.
		if (id == 2) {
			if (this.showingTrackInfo) {
				if (this.trackInfoView != null) {
					label = (TextView) this.trackInfoView
							.findViewById(R.id.title_text);

					if (label != null) {
						label.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					View heading = this.trackInfoView
							.findViewById(R.id.artist_heading);

					View line = this.trackInfoView
							.findViewById(R.id.artist_line);

					label = (TextView) this.trackInfoView
							.findViewById(R.id.artist_text);

					if (this.trackInfoArtist != null
							&& this.trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (label != null) {
							label.setText(this.trackInfoArtist);
							label.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (label != null) {
							label.setVisibility(View.GONE);
						}
					}

					heading = this.trackInfoView
							.findViewById(R.id.album_heading);
					line = this.trackInfoView.findViewById(R.id.album_line);
					label = (TextView) this.trackInfoView
							.findViewById(R.id.album_text);

					if (this.trackInfoAlbum != null
							&& this.trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (label != null) {
							label.setText(this.trackInfoAlbum);
							label.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (label != null) {
							label.setVisibility(View.GONE);
						}
					}

					heading = this.trackInfoView.findViewById(R.id.year_heading);
					line = this.trackInfoView.findViewById(R.id.year_line);
					label = (TextView) this.trackInfoView
							.findViewById(R.id.year_text);

					if (this.trackInfoYear != null
							&& this.trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (label != null) {
							label.setText(this.trackInfoYear);
							label.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (label != null) {
							label.setVisibility(View.GONE);
						}
					}

					heading = this.trackInfoView
							.findViewById(R.id.shoutcast_heading);

					line = this.trackInfoView.findViewById(R.id.shoutcast_line);
					label = (TextView) this.trackInfoView
							.findViewById(R.id.shoutcast_text);

					if (this.trackInfoShoutcast != null
							&& this.trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (label != null) {
							label.setText(this.trackInfoShoutcast);
							label.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (label != null) {
							label.setVisibility(View.GONE);
						}
					}

					heading = this.trackInfoView
							.findViewById(R.id.description_heading);

					line = this.trackInfoView
							.findViewById(R.id.description_line);
					label = (TextView) this.trackInfoView
							.findViewById(R.id.description_text);

					if (this.trackInfoDescription != null
							&& this.trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (label != null) {
							label.setText(trackInfoDescription);
							label.setVisibility(View.VISIBLE);
							scrollView = (ScrollView) this.trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								final ScrollView f_scrollView = scrollView;
								// Posted so the scroll runs after the new text is laid out;
								// scrolling earlier would be clamped to the old content height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										f_scrollView.scrollTo(0,
												trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (label != null) {
							label.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			AudioItem audioItem = this.trackInfoItem;

			// audioItem is captured by the listener below, so results stay tied to the item asked
			// for even after trackInfoItem changes.
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A live stream whose uri matches lastBadUrl skips the network fetch and
					// shows the basic info at once.
					if (isNewTrackInfoUrl(audioItem.uri)) {
						this.trackInfoItem = audioItem;
						DataLoader task = new DataLoader(new Audio484700ItemListener(this, audioItem));
						this.infoTask = task;

						task.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				} else {
					this.trackInfoItem = audioItem;
					// An error text is toasted as is and dialog 3 stays open; a null error with a
					// non-null item shows the basic info, and both null toast a fixed message and
					// close dialog 3.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public final void onTrackInfo(TrackInfo info) {
							new Audio484700TrackInfoListener(Audio484700.this, audioItem).onTrackInfo(info);
						}

						@Override
						public final void onError(
								String item,

								String error) {

							if (error != null) {
								Toast.makeText(
										Audio484700.this, error,
										Toast.LENGTH_LONG)
										.show();
							} else {
								if (item != null) {
									showTrackInfo(audioItem,
											ShoutcastInfo.empty());
								} else {
									String message = "Could not retrieve info for this file.";

									Toast.makeText(
											Audio484700.this,
											message,
											Toast.LENGTH_LONG)
											.show();
									removeDialog(3);
								}
							}
						}
					};

					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);

						this.infoTask = task;
						AssetFileDescriptor assetFileDescriptor = null;

						try {
							String path = audioItem.uri;
							// A dialog restored while the list still loads uses the folder the list
							// will have.
							String folder = playlist != null ? playlist.folder : "Audio484700/playlist_916095_272762_484700";

							// An empty folder leaves the uri itself as the asset path.
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}

							assetFileDescriptor = getAssets().openFd(
									path);
							task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
						} catch (IOException e) {

							// Pending state is cleared on open failure so no stale fetch is saved
							// on recreation; the toast and dialog removal are posted to handler.
							e.printStackTrace();
							this.infoTask = null;
							this.trackInfoItem = null;
							if (handler != null) {
								final AudioItem f_audioItem = audioItem;
								handler.post(new Runnable() {
									@Override
									public final void run() {
										Toast.makeText(
												Audio484700.this,
												getString(R.string.error_getting_track_info_from_assets_exception,
														playlist.folder, f_audioItem.uri),
												Toast.LENGTH_LONG)
												.show();
										Audio484700.this
												.removeDialog(3);
									}
								});
							}
						}

					} else {
						AudioFetchTask task = new AudioFetchTask(
								listener);
						this.infoTask = task;
						task.execute(new String[] { audioItem.uri });
					}
				}
			} else {
				// Without an item, a no_current_track toast and the removal of dialog 3 are posted
				// to handler rather than run inside onPrepareDialog.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							Toast.makeText(Audio484700.this,
									R.string.no_current_track,
									Toast.LENGTH_LONG).show();
							Audio484700.this
									.removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu items matching the stored shuffle and repeat modes each time the menu
	 * opens; repeat starts at off, so a mode outside the three cases checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				menuItem = submenu.findItem(itemId);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;

				switch (mode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}

				menuItem = submenu.findItem(itemId);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 finish a storage request started by saveWithPermission, using the position kept
	 * in pendingRequestExtra; a refusal or an empty result does nothing. Both pending fields are
	 * cleared for every code, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRequestExtra = -1;
	}

	/**
	 * For expandable lists, a returning screen re-expands when the manager's last status was
	 * EXPANDED and reloads with the 24-hour limit when it was SAVED; any other status leaves the
	 * list as is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio484700_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate reads back: the pending info item, lastBadUrl, dialog fields,
	 * spinner and refresh flags, expandability and statusText. The dialog's scroll offset is saved
	 * only while it shows; otherwise onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				View scrollView = this.trackInfoView
						.findViewById(R.id.scrollview);

				if (scrollView != null) {
					this.trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService with a START intent unless already bound or binding, registers the
	 * service, ringtone and playlist-manager receivers once each, and redraws the player bar;
	 * onStop undoes each step, so broadcasts reach the screen only while it is started.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent intent = new Intent("com.fensaza.threedeesound.audio.action.START", null,
						this, AudioService.class);

				intent.putExtra("com.fensaza.threedeesound.extra.PLAYER_TYPE",
						0);
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.fensaza.threedeesound.broadcast.STATE_CHANGED");

			filter.addAction("com.fensaza.threedeesound.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fensaza.threedeesound.broadcast.POSITION_CHANGED");
			filter.addAction("com.fensaza.threedeesound.broadcast.TRACK_CHANGED");
			filter.addAction("com.fensaza.threedeesound.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.fensaza.threedeesound.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.fensaza.threedeesound.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.fensaza.threedeesound.Audio484700.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.fensaza.threedeesound.Audio484700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fensaza.threedeesound.Audio484700.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fensaza.threedeesound.Audio484700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fensaza.threedeesound.Audio484700.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						filter);
			}
		}

		// Drawn at once; if the bind is still in progress, onServiceConnected redraws with the
		// service.
		this.refreshPlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels cache
	 * syncing, unbinds and unregisters everything set up in onStart, and drops cached views so the
	 * next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (Audio484700_PlaylistManager
					.isSavingOrExpanding(this) == false) {
				savePlaylist();
			}
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * Paints the music bar with the palette's toolbar color when one was found, -1 meaning none,
	 * then recolors the controls from the text swatch.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int textSwatch) {
		if (toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;
			LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);

			if (music_controls != null) {
				music_controls.setBackgroundColor(toolbarColor);
			}
		}

		this.applyThemeColors(textSwatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies audio_main, which holds the music_controls stub, the recycler and the ad layout
	 * that onCreate looks up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Background pass that reconciles AudioCacheService's records with the files on disk and with
	 * what the service is playing, returning true when any record changed so onPostExecute redraws
	 * the list. doInBackground dereferences activity at once, so that field must be set before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio484700 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean hasChanges = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Files are checked on disk only when isWifi is true; otherwise every cached or
				// downloaded record is treated as missing.
				boolean isWifi = NetworkUtils.isAvailable();
				boolean canDownload = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean isSame = activity.playlist.matches(activity.audioService.getPlaylist());

					// Off this list, isSame is false and currentItem is AudioItem.empty(), so no
					// row is synced as playing below.
					AudioItem currentItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String url = item.uri;
							boolean isSameItem = item.isSameTrack(currentItem);

							if (activity.audioCacheService.isTracked(url)) {
								// The item is tracked in our audio cache
								// service. Check whether its file is still
								// cached.
								CacheItem fileItem = activity.audioCacheService.getItem(url);

								// A cached record whose file is not confirmed on disk loses its
								// cached flag.
								if (fileItem.cached) {
									boolean value = true;

									if (isWifi) {
										if (activity.audioCacheService != null && fileItem.fileName != null && fileItem.fileName.length() > 0) {
											String fullPath = activity.audioCacheService.getCachedPath(fileItem.fileName);
											File file = new File(fullPath);

											if (file.exists()) {
												value = false;
											}
										}
									}

									if (value) {
										hasChanges = true;
										activity.audioCacheService.setItemFlag(url, false);
									}
								} else if (fileItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean value = true;

									if (isWifi) {
										if (activity.audioCacheService != null && fileItem.fileName != null && fileItem.fileName.length() > 0) {
											String fullPath = activity.audioCacheService.getCachedPath(fileItem.fileName);
											File file = new File(fullPath);

											if (file.exists()) {
												value = false;
											}
										}
									}

									hasChanges = true;

									if (value) {
										activity.audioCacheService.setItemState(url,
												CacheItem.CacheState.NONE);
									} else {
										activity.audioCacheService.setItemFlag(url, true);
									}
								}

								CacheItem.CacheState state = fileItem.state;

								// QUEUED downloadable items start downloading when downloads are
								// allowed; otherwise a PLAYING or STREAMING record for a row the
								// service is not on is marked STOPPED.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										// Go ahead and schedule the
										// download.
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else {
									if (state == CacheItem.CacheState.PLAYING
											|| state == CacheItem.CacheState.STREAMING) {
										if (!isSame || !isSameItem) {
											activity.audioCacheService.setItemState(url,
													CacheItem.CacheState.STOPPED);
											hasChanges = true;
										}
									}
								}
							}

							// The service's current row takes STREAMING, PLAYING or PAUSED to
							// match the service; a stopped service leaves the record unchanged.
							if (isSame) {
								if (isSameItem) {
									// This is the item that the service is
									// playing. Sync its state with the cache
									// service.
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setItemState(url,
													CacheItem.CacheState.STREAMING);
										} else {
											activity.audioCacheService.setItemState(url,
													CacheItem.CacheState.PLAYING);
										}
										hasChanges = true;
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setItemState(url,
												CacheItem.CacheState.PAUSED);
										hasChanges = true;
									}
								}
							}
						}
					}
				} else {
					// Not connected to the service; only check cached files
					// in the playlist.
					int count = activity.playlist.size();

					// Without the service only the file checks run.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String url = item.uri;

							if (activity.audioCacheService.isTracked(url)) {
								CacheItem fileItem = activity.audioCacheService.getItem(url);

								if (fileItem.cached) {
									boolean value = true;

									if (isWifi) {
										if (activity.audioCacheService != null && fileItem.fileName != null && fileItem.fileName.length() > 0) {
											String fullPath = activity.audioCacheService.getCachedPath(fileItem.fileName);
											File file = new File(fullPath);

											if (file.exists()) {
												value = false;
											}
										}
									}

									if (value) {
										hasChanges = true;
										activity.audioCacheService.setItemFlag(url, false);
									}
								} else if (fileItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean value = true;

									if (isWifi) {
										if (activity.audioCacheService != null && fileItem.fileName != null && fileItem.fileName.length() > 0) {
											String fullPath = activity.audioCacheService.getCachedPath(fileItem.fileName);
											File file = new File(fullPath);

											if (file.exists()) {
												value = false;
											}
										}
									}

									hasChanges = true;

									if (value) {
										activity.audioCacheService.setItemState(url,
												CacheItem.CacheState.NONE);
									} else {
										activity.audioCacheService.setItemFlag(url, true);
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
			}

			return hasChanges;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws only after an uncancelled run that changed something; cancel(true) in onStop
		 * means onCancelled runs instead of this method.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean hasChanges = (Boolean) result;
			if (!isCancelled() && hasChanges) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns service broadcasts into UI updates: state changes set the buttons, blink and seek bar,
	 * position updates move the bar, text updates set the title under the rules below, and errors
	 * show their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist() == false) {
				// Ignore broadcasts about a playlist other than this one.
				return;
			}

			if ("com.fensaza.threedeesound.broadcast.STATE_CHANGED".equals(action)) {
				String stateBytes = intent.getStringExtra("com.fensaza.threedeesound.extra.STATE");
				RecyclerView.Adapter adapter = null;

				// valueOf throws NullPointerException when the extra is missing and
				// IllegalArgumentException when it names no state.
				AudioService.PlayerState state = AudioService.PlayerState
						.valueOf(stateBytes);

				switch (state) {

				case Stopped:
					int progress = 0;

					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(progress);
					}

					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();

					// On stop the title is blanked unless it already shows no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}

					break;

				// Preparing already shows pause, ends any blinking and resets the time to 0:00.
				case Preparing:
					if (audioService != null) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					updatePlayPauseButtons(true);
					stopTimeBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					break;

				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;

				// Paused starts the blinking time that Playing, Preparing and Stopped turn off.
				case Paused:
					updatePlayPauseButtons(false);

					if (blinker != null) {
						blinker.start();
					}
					break;
				}

				adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fensaza.threedeesound.broadcast.POSITION_CHANGED".equals(action)) {
				int seekPosition = 0;

				// Positions are ignored until the seek bar has been looked up.
				if (seekBar != null) {
					seekPosition = intent.getIntExtra(
							"com.fensaza.threedeesound.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.fensaza.threedeesound.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.fensaza.threedeesound.extra.NOW_PLAYING_TEXT");
				String outgoing;

				if (text == null || text.length() == 0) {
					outgoing = getString(R.string.no_track);
				} else {
					boolean isStopped = false;
					outgoing = text;

					if (audioService != null) {
						AudioService.PlayerState playerState = audioService.getState();

						isStopped = playerState == AudioService.PlayerState.Stopped;
					}

					// While stopped, new text may replace only a null or no_track title; anything
					// else blanks the title. Example: stopped with statusText "Song A" and
					// incoming "Song B" gives "", and a title already blanked to "" stays blank.
					if (isStopped) {
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							// statusText is already blank or "No Track". Allow
							// the new text in.
						} else {
							outgoing = "";
						}
					}
				}

				setTrackTitle(outgoing);
			} else if ("com.fensaza.threedeesound.broadcast.TRACK_CHANGED".equals(action)) {

			}else if ("com.fensaza.threedeesound.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.fensaza.threedeesound.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED install the list from the manager's static slot with the stored modes,
	 * sync it to the service and redraw; NOT_LOADED starts an expansion, and an expansion error
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.fensaza.threedeesound.Audio484700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced: with no service nothing is pushed, a
				// service without a list gets the new one, and a service list is replaced only
				// when it matches the old screen list.
				boolean shouldSetService = audioService == null ? false : (audioService.getPlaylist() != null ? audioService.getPlaylist()
						.matches(playlist) : true);

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist incomingPlaylist = Audio484700_PlaylistManager.getLoadedPlaylist();

				if (incomingPlaylist != null) {
					playlist = incomingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saved straight back so the file holds the list with the modes just applied.
					savePlaylist();

					if (shouldSetService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlayerState state = audioService
								.getState();

						if (state == AudioService.PlayerState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.fensaza.threedeesound.Audio484700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.fensaza.threedeesound.Audio484700.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean shouldSetService = false;

				shouldSetService = audioService == null ? false : (audioService
						.getPlaylist() != null ? audioService.getPlaylist()
						.matches(playlist) : true);

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist incomingPlaylist = Audio484700_PlaylistManager.getLoadedPlaylist();

				if (incomingPlaylist != null) {
					playlist = incomingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (shouldSetService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				stopRefreshSpinner();
			} else if ("com.fensaza.threedeesound.Audio484700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.fensaza.threedeesound.Audio484700.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local statusText shadows the field, so the title text is untouched; an
				// unknown status name makes valueOf throw.
				String statusText = intent.getStringExtra("com.fensaza.threedeesound.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusText);

					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;

					case ERROR_SAVING:
						break;

					case ERROR_LOADING:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.fensaza.threedeesound.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.fensaza.threedeesound.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}
}
