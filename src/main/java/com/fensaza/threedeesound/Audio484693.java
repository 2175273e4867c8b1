/*
 * Drives a screen that lists audio tracks in a RecyclerView, with play, pause, previous, next,
 * shuffle and repeat controls. It binds to AudioService for playback and takes local broadcasts
 * from that service, from Audio484693_PlaylistManager and from SetRingtoneService. The playlist is
 * built straight from resource arrays, or is loaded, expanded and saved by the playlist manager
 * service, whose broadcasts install it in the playlist field and hand it to the player. Shuffle
 * and repeat modes live in a named preferences file and are copied into both the local and the
 * service playlists. onCreate builds views and starts loading, onStart binds and registers
 * receivers, and onStop saves, unbinds and unregisters.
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
 * Registers itself as the click listener for every control button and passes itself to
 * PlaylistAdapter as item-click and context-menu listener, so row taps arrive in onTrackClick and
 * row long-presses in onPlaylistItemContextMenu.
 */
public class Audio484693 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" theme is active to
     * decide if up navigation to the parent is offered.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs when the activity is rebuilt
     * for a configuration change, and reset to false on each onPause.
     */
    private boolean configChanging;
    /**
     * Set in onCreate; the receivers, playTrack, onClick and updatePlayerUi read its adapter, so
     * they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio484693_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Binds the player and registers the three local receivers each time the screen becomes
     * visible; onStop undoes every step and nulls the references, so a later onStart can repeat
     * them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // playerType is refreshed from the stored podcast preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before bindService so that onStop also unbinds a connection that
        // was requested but has not yet reported onServiceConnected; checking both flags keeps
        // repeated starts from binding twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0; the binder arrives later
            // in playerConnection.onServiceConnected, which sets audioService and serviceBound.
            Intent bindIntent = new Intent("com.fensaza.threedeesound.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.fensaza.threedeesound.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and sets the field back to null, so there is at most one registration per
        // receiver at any time.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.fensaza.threedeesound.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fensaza.threedeesound.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fensaza.threedeesound.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fensaza.threedeesound.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fensaza.threedeesound.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        // The ringtone receiver listens for the RINGTONE_SET and ERROR results that
        // SetRingtoneService broadcasts after setRingtone starts it.
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.fensaza.threedeesound.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fensaza.threedeesound.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        // Listens for the five playlist manager results; PlaylistManagerReceiver installs the
        // playlist on LOADED or EXPANDED, expands on NOT_LOADED and stops the refresh spinner on
        // an expansion error.
        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.fensaza.threedeesound.Audio484693.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.fensaza.threedeesound.Audio484693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.fensaza.threedeesound.Audio484693.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.fensaza.threedeesound.Audio484693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.fensaza.threedeesound.Audio484693.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }
        // Runs before the service binder arrives, so audioService is usually null here and the
        // controls show the idle "no track" state; playerConnection calls updatePlayerUi again
        // once bound.
        updatePlayerUi();
    }

    /**
     * Tears down what onStart set up. The playlist is saved first, while playlist and the manager
     * state are still as the user left them.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager already reports a save or expansion in progress,
        // and it is never sent for a playlist built straight from resources.
        if (playlistExpandable && !Audio484693_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running cache sync task is cancelled so that it does not touch the adapter after the
        // screen is hidden.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when the bind was only requested as well as when it completed; both flags are
        // cleared so onStart binds again next time.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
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
        // The cached title view and seek bar are dropped so that setTrackTitle and updatePlayerUi
        // look them up again after the next start.
        titleView = null;
        seekBar = null;
        // Also clears refreshProgressPending, so a spinner requested while hidden is not started
        // when the menu is next created.
        stopRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Up navigation to the parent is offered only while the "material" theme is active.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio484693.themeHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * swatchColor -1 means no swatch, so the controls bar keeps its layout color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int luminanceColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // Runs whether or not a swatch was found; a luminanceColor of -1 makes applyThemeColors
        // fall back to the toolbar theme's primary color.
        applyThemeColors(luminanceColor);
    }

    /**
     * Handles the options menu. treatAsUsed decides the return value: true consumes the item, and
     * false hands it to the superclass, whose result is returned. The shuffle cases change the
     * mode and still pass the item on, and the repeat cases consume it only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent shareIntent;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean treatAsUsed;
        switch (menuItem.getItemId()) {
            // Saves the list scroll position and current track, then rebuilds the playlist from
            // the resource arrays through the manager, which also starts the refresh spinner.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                treatAsUsed = true;
                break;
            case R.id.share:
                String nowPlayingText = "";
                // Prefers the service's now-playing text unless it is empty or equals the "no
                // track" string. For example, text "Song" with an item whose shouldShareUrl is
                // true gives the listening_to string formatted with "Song", then a space, then the
                // item's uri.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUrl()) {
                        // A space is added only when there is already text, so a bare uri is
                        // shared without a leading space.
                        String infoTextSeparator = nowPlayingText.length() > 0 ? nowPlayingText + " " : nowPlayingText;
                        nowPlayingText = infoTextSeparator + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // The station name from stationId is the last fallback, so the share text is never
                // left empty.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                treatAsUsed = true;
                break;
            // Both shuffle choices leave treatAsUsed false, so after the mode changes the item
            // also reaches the superclass and its result is returned.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                treatAsUsed = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                treatAsUsed = false;
                break;
            // Each repeat choice applies only when a playlist exists; without one the item goes to
            // the superclass unhandled.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    treatAsUsed = true;
                    break;
                } else {
                    treatAsUsed = false;
                    break;
                }
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    treatAsUsed = true;
                    break;
                } else {
                    treatAsUsed = false;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    treatAsUsed = true;
                    break;
                } else {
                    treatAsUsed = false;
                    break;
                }
            // The stop request goes to the bound service's own class with its own stop action; the
            // item is consumed even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    treatAsUsed = true;
                    break;
                }
                treatAsUsed = true;
                break;
            // This item only shows a toast saying there is no current track, whatever the player
            // state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                treatAsUsed = true;
                break;
            default:
                treatAsUsed = false;
                break;
        }
        // Unhandled items go to the superclass, which returns true only if it consumed them.
        if (!treatAsUsed) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Inflates the list menu, then removes share or refresh when they are disabled.
     * refreshMenuItem keeps the refresh item so that startRefreshProgress can swap its view for a
     * spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled, the share item is forced into the toolbar with the share icon;
        // otherwise it is removed from the menu entirely.
        if (showShareAction) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // needRefreshAction is true only for expandable playlists, set in onCreate or restored
        // from saved state; other playlists lose the refresh item and the cached reference is
        // cleared.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed, for example from onCreate while the
            // manager was expanding, is started here once the item is available.
            if (refreshProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Replaces the refresh item's view with the refresh_progress layout; expandPlaylist and
     * onCreate call this while an expansion runs.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressPending = false;
        } else {
            // The menu item is not there yet; start once the options menu is created
            refreshProgressPending = true;
        }
    }

    /**
     * Restores the normal refresh icon by clearing the action view, and always clears the pending
     * flag even when there is no menu item.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshProgressPending = false;
    }

    /**
     * Called each time the menu opens; checks the shuffle and repeat submenu entries that match
     * the modes currently stored in preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int selectedItemId;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedItemId = R.id.shuffle_mode_off;
                } else {
                    selectedItemId = R.id.shuffle_mode_on;
                }
                MenuItem selectedItem = shuffleMenu.findItem(selectedItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    // Any repeat mode other than the three handled ones shows "off" as checked.
                    default:
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = repeatMenu.findItem(selectedItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Mirrors AudioService state in the controls. Broadcasts are ignored while the service plays a
     * different playlist from this screen's, so another list's playback never changes these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // This early return applies to every action, including ERROR and
            // NOW_PLAYING_TEXT_CHANGED.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.fensaza.threedeesound.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.fensaza.threedeesound.extra.STATE");
                // The STATE extra must name a PlayerState constant; Enum.valueOf throws for any
                // other string, and for a missing extra.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button at once and resets the
                    // position to 0:00 before any position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The seek bar may have been released by onStop, so it is looked up again
                    // before it is reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it shows something other than the "no
                        // track" string, so that string stays visible when it is already there.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing reruns updatePlayerUi, which sets the bar's maximum, the times and
                    // the title, and starts the once-a-second progress updater.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A paused player makes the current-time label blink through blinkController
                    // until another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After any state change the adapter is told its data changed, so rows that show
                // the player state redraw.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
            } else if ("com.fensaza.threedeesound.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The position uses the same unit as getDuration, which sets the bar's maximum in
                // updatePlayerUi; TimeFormat turns it into the label text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fensaza.threedeesound.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.fensaza.threedeesound.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // An empty or missing text is shown as the "no track" string. While the service is
                // stopped and the title shows something else, the text is replaced by an empty
                // string, matching the Stopped handling above.
                String nowPlayingText = intent.getStringExtra("com.fensaza.threedeesound.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio484693.this.getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.fensaza.threedeesound.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.fensaza.threedeesound.broadcast.ERROR".equals(intentAction)) {
                // The error message from the service replaces the track title; a broadcast without
                // a message changes nothing.
                String errorTitle = intent.getStringExtra("com.fensaza.threedeesound.extra.ERROR_MESSAGE");
                if (errorTitle != null) {
                    setTrackTitle(errorTitle);
                }
            }
        }
    }

    /**
     * Caches the lookup of the current-time view so later updates from the progress updater skip
     * findViewById.
     */
    private void setCurrentTime(String timeString) {
        TextView currentView = currentTimeView;
        if (currentView == null) {
            currentView = (TextView) findViewById(R.id.time_current);
        }
        currentTimeView = currentView;
        if (currentView != null) {
            currentView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.fensaza.threedeesound.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                if ("com.fensaza.threedeesound.SetRingtoneService.ERROR".equals(intentAction)) {
                }
            }
        }
    }

    /**
     * Applies results from Audio484693_PlaylistManager. LOADED and EXPANDED both take the
     * manager's current playlist, apply the stored shuffle and repeat modes, sync it with the
     * player and redraw the list; NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.fensaza.threedeesound.Audio484693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                boolean shouldRestart = true;
                // Evaluated before playlist is replaced, so it compares the service with the old
                // list. The restart is skipped when there is no service, or when the service holds
                // a playlist that does not match; a service without a playlist is restarted.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    shouldRestart = false;
                }
                // The modes come from preferences first, so the user's latest choices override
                // whatever the loaded file stored in the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio484693_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The manager's playlist object becomes this screen's playlist; the same
                    // object is then given to the adapter and, through syncPlaylistWithService, to
                    // the service.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back through the manager right away, so the file
                    // holds the modes just applied.
                    savePlaylist();
                    // shouldRestart is false whenever audioService is null, so this call never
                    // runs without a service.
                    if (shouldRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.fensaza.threedeesound.Audio484693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // When no stored playlist could be loaded, one is rebuilt from the resource
                // arrays, and the result later returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.fensaza.threedeesound.Audio484693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same installation as LOADED but without saving here, because expandPlaylist asks
                // the manager to save after expanding, and without the full UI refresh.
                boolean shouldRestart = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    shouldRestart = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio484693_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (shouldRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even if the manager had no current playlist to install.
                stopRefreshProgress();
            } else if ("com.fensaza.threedeesound.Audio484693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.fensaza.threedeesound.Audio484693.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // The STATUS extra names a PlaylistStatus constant; only an expansion error
                // changes the UI, by stopping the refresh spinner.
                String statusReason = intent.getStringExtra("com.fensaza.threedeesound.PlaylistManager.extra.STATUS");
                if (statusReason != null) {
                    switch (PlaylistStatus.valueOf(statusReason)) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Refreshes managed dialogs before they show. Dialog 2 is filled from the trackInfo fields,
     * and dialog 3, the progress dialog, starts the task that gathers info for pendingTrackItem;
     * every finish path removes dialog 3 through the handler.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            // The info dialog is only filled while showingTrackInfo is set and onCreateDialog has
            // inflated trackInfoView.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty or missing title shows the "track has no title" string instead of a
                // blank line.
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                } else {
                    titleTextView.setText(trackInfoTitle);
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional field hides or shows its heading, divider and text together, so an
            // empty value leaves no empty section.
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so that it runs after the new description has been laid
                    // out; trackInfoScrollY is 0 for a fresh dialog and the saved offset after
                    // recreation.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (dialogId == 3) {
            // pendingTrackItem is set by the track-info context action or restored in onCreate;
            // without it the progress dialog is removed at once.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live streams get server metadata through DataLoader; other tracks go through
                // TrackInfoListener, reading either a bundled asset or the uri.
                if (audioItem.type.isLiveStream()) {
                    // A uri whose last fetch failed is not fetched again; the dialog opens with
                    // empty metadata instead, as in the branch below.
                    if (isNewTrackInfoUrl(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        DataLoader.ItemListener listener = new DataLoader.ItemListener() {
                            @Override
                            public void onInfoLoaded(ShoutcastInfo metadata) {
                                showTrackInfo(audioItem, metadata);
                            }

                            @Override
                            public void onError(String url, final String message) {
                                // Recording the failing uri makes the next request for the same
                                // stream skip the network fetch.
                                lastBadUrl = url;
                                currentTask = null;
                                pendingTrackItem = null;
                                // Dialog changes are posted to the handler created with the
                                // activity, so they run on that thread's looper rather than
                                // wherever the loader calls back.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showToast(message);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCancel() {
                                currentTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };
                        DataLoader metadataTask = new DataLoader(listener);
                        currentTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // Also reached for a null uri, because isNewTrackInfoUrl returns false for
                    // null.
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                // Kept while the fetch runs so that onSaveInstanceState stores it and a recreated
                // screen restarts the fetch.
                pendingTrackItem = audioItem;
                TrackInfoListener infoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        currentTask = null;
                        pendingTrackItem = null;
                        // Successful results are handed to Audio484693TrackInfoListener together
                        // with this activity and the item.
                        new Audio484693TrackInfoListener(Audio484693.this, audioItem).onTrackInfo(info);
                    }

                    @Override
                    public void onError(String url, final String message) {
                        currentTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showToast(message);
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancel() {
                        currentTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                };
                // Bundled assets are read from the playlist's folder inside the app's assets
                // through an AssetFileDescriptor.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    currentTask = assetTask;
                    try {
                        String filename = audioItem.uri;
                        // A dialog restored while the list still loads uses the folder the list
                        // will have.
                        String folder = playlist != null ? playlist.folder : "Audio484693/playlist_916095_272762_484693";
                        // An empty or null folder leaves the uri as the asset path; otherwise, for
                        // example, folder "F" and uri "a.mp3" open "F/a.mp3".
                        if (!(folder == null || "".equals(folder))) {
                            filename = folder + "/" + filename;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // When the asset cannot be opened the task state is cleared and
                        // Audio484693BlankInfoTask is posted for the item instead.
                        currentTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio484693BlankInfoTask(this, audioItem));
                            return;
                        }
                        return;
                    }
                }
                // Non-asset tracks are fetched from their uri by AudioFetchTask, reporting back
                // through the same listener.
                AudioFetchTask fetchTask = new AudioFetchTask(infoListener);
                currentTask = fetchTask;
                fetchTask.execute(new String[]{audioItem.uri});
                return;
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio484693.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Called from the metadata loader when stream info is ready. Task state is cleared at once,
     * and the dialog swap is posted to the handler, which removes the progress dialog, fills the
     * fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadata) {
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, metadata);
                    // A fresh info dialog starts at the top; only a dialog rebuilt after
                    // recreation uses a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Sets the trackInfo fields that onPrepareDialog shows. Artist, album and year are set to
     * empty strings here, so their sections are hidden for stream tracks.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo metadata) {
        String shoutcastText;
        // Only the ShoutcastInfo.empty() instance itself, compared by reference, counts as no
        // metadata.
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title from the stream is shown under the track title after a blank
            // line, using the platform line separator.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : audioItem.title;
            // Five lines: online or offline from status (any non-zero status counts as online),
            // current and unique listeners, peak, maximum, then bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Null never counts as new, and a uri equal to the last failing one is skipped, so that stream
     * falls back to empty metadata.
     */
    private boolean isNewTrackInfoUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Applies a shuffle mode to both playlists, the indicator and preferences. The local list is
     * reshuffled on every switch to SHUFFLE; the service's list is reshuffled only when a local
     * list exists and hasSameOrder reports that the two orders differ.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // With no service, or a service that has no playlist, only the local list and the stored
        // preference change.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (!(playlist != null ? servicePlaylist.hasSameOrder(playlist) : true)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so getShuffleMode, which reads the file first, sees the new
        // value at once.
        SharedPreferences prefs = getSharedPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The control button passes a message, so a toast confirms the change; the options menu
        // passes null and shows nothing.
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the REPEAT_MODE
     * preference, then shows an optional toast as setShuffleMode does.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Reuses one Toast object so that rapid changes replace the text shown instead of queuing new
     * toasts; empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds share text for one item, wrapped in the listening_to string. A null item gives an
     * empty name inside that string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // Without a title the uri is used as the name; with neither, the name stays empty.
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only fields that are present go into the parentheses. For example, title "T",
                // artist "A", year "Y" and no album gives "T (A, Y)"; album "B" and year "Y" gives
                // "T (B, Y)"; year alone gives "T (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            title = title + year;
                        }
                    } else {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    title = title + ")";
                }
                // Items that ask to share their url get it appended after a space.
                if (audioItem.shouldShareUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                nowPlaying = title;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * SHUFFLE only retints the existing icon with activeColor; every other mode restores the plain
     * shuffle icon tinted with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        int colorValue = inactiveColor;
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in inactiveColor; ALL_TRACKS shows it in
     * activeColor, and ONE_TRACK swaps in the repeat-one icon in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int colorValue = this.inactiveColor;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * statusText remembers what the title shows; the Stopped and now-playing handlers compare it
     * with the "no track" string, and onSaveInstanceState stores it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Sets activeColor and inactiveColor and tints the controls. Play, pause, previous, next, the
     * title and both times take activeColor, and the two indicators take inactiveColor until
     * updateShuffleIndicator and updateRepeatIndicator retint them.
     */
    private void applyThemeColors(int swatchColor) {
        int associatedResId;
        // -1 means no swatch: the toolbar theme's primary color is used when the theme attribute
        // resolves to a resource, and otherwise the previous activeColor is kept.
        if (swatchColor == -1) {
            associatedResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (associatedResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, associatedResId));
            }
        } else {
            activeColor = swatchColor;
        }
        // inactiveColor starts equal to activeColor and is replaced by the theme's secondary
        // color, derived from activeColor, when the toolbar theme resolves.
        this.inactiveColor = activeColor;
        associatedResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (associatedResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, associatedResId), activeColor);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Builds the controls and the list, restores track-info state, then picks how to get the
     * playlist. If the manager is idle, an expandable playlist is loaded through the manager and
     * any other one is built from resource arrays; if the manager is busy, its result arrives
     * later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent startIntent;
        Display display;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio484693_activity_title);
        // The controls layout is inflated into a ViewStub, and every button lookup below depends
        // on that inflation.
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id declared in their own layout.
            playerStub.setInflatedId(View.NO_ID);
            if (playerStub.inflate() == null) {
                playerStub.setVisibility(View.GONE);
            }
        }
        // Each button is registered with this activity as listener; onClick tells them apart by
        // view id.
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
        ImageButton buttonPrev = (ImageButton) findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setOnClickListener(this);
        }
        ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // stationId starts at -1 and is replaced by the default station, whose name is the last
        // fallback for share text.
        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }
        // True when the track info dialog was showing or being fetched before the restart
        boolean updateCurrentItem;
        // Restores the track-info dialog state, the title text and the refresh flags written by
        // onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            updateCurrentItem = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = updateCurrentItem;
            // Restoring the last failing uri keeps a recreated screen from retrying a stream that
            // already failed.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a fetch was interrupted; the managed progress dialog
            // restored with the screen reaches onPrepareDialog, which starts the fetch again.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                updateCurrentItem = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // 0 is the default when no offset was saved, which scrolls the restored description to
            // the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A spinner that was pending or running before recreation is started again once the
            // options menu exists.
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            updateCurrentItem = false;
        }
        // autoPlayTrack is read from the launch intent only on a first start; the track is played
        // in refreshPlaylistAdapter or onServiceConnected, whichever finds both playlist and
        // service.
        startIntent = getIntent();
        // A recreated screen has had its one auto-play attempt.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // isLoadingOrExpanding checks whether a manager job is already running; if so, no new one
        // is started here.
        if (!Audio484693_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio484693_track_types, R.array.Audio484693_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes a maximum age of MILLISECS_IN_DAY for a normal start, and 0 when the
                // track-info dialog was showing or being fetched before recreation.
                loadPlaylist(!showingTrackInfo && !updateCurrentItem ? MILLISECS_IN_DAY : 0L);
            } else {
                // The non-expandable playlist is built straight from the four resource arrays with
                // the stored modes and this class's name as id, then shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio484693/playlist_916095_272762_484693";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio484693_track_files, R.array.Audio484693_track_titles, R.array.Audio484693_track_descriptions, R.array.Audio484693_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation playlistExpandable and needRefreshAction come from saved state;
            // only a first start while the manager is busy recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio484693_track_types, R.array.Audio484693_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the spinner is requested so that it shows until
            // PLAYLIST_EXPANDED or an expansion error stops it.
            if (Audio484693_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The hardware volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Stores the current display rotation, or keeps -1 when no display is returned.
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Theme colors are applied with no swatch first; onToolbarSwatchReady reapplies them when
        // a swatch is ready.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs: 2 shows track info and 3 is the indeterminate progress
     * dialog shown while info is gathered.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // trackInfoView is kept because onPrepareDialog fills it and onSaveInstanceState
                // reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog by OK or by cancel clears showingTrackInfo, so a
                        // later recreation does not reopen it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            // Cancelling the progress dialog cancels the running info task.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With a task running, it is cancelled, the pending item is dropped and
                        // the dialog is removed, so the next showDialog(3) creates and prepares it
                        // again.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            Audio484693.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Asks the manager to load the playlist file, passing the maximum age in milliseconds; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("com.fensaza.threedeesound.Audio484693.PlaylistManager.action.LOAD", null, this, Audio484693_PlaylistManager.class);
        i.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", "Audio484693_playlist.json");
        i.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Asks the manager to build the playlist from the four resource arrays into a fresh playlist
     * with the stored modes, saving the result afterwards.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.fensaza.threedeesound.Audio484693.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio484693_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio484693/playlist_916095_272762_484693";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The manager is seeded with an empty playlist carrying the folder, expand mode, stored
        // modes and id, because the intent carries only resource ids and the file name.
        Audio484693_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILES_RES_ID", R.array.Audio484693_track_files);
        i.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio484693_track_titles);
        i.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio484693_track_descriptions);
        i.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio484693_track_types);
        i.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", "Audio484693_playlist.json");
        // With this flag the manager also saves after expanding, so the EXPANDED handler does not
        // save again.
        i.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshProgress();
    }

    /**
     * Saves the current playlist to the playlist file through the manager service.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.fensaza.threedeesound.Audio484693.PlaylistManager.action.SAVE", null, this, Audio484693_PlaylistManager.class);
        i.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", "Audio484693_playlist.json");
        // The playlist is handed over through the manager's static current playlist before the
        // service starts, because the intent names only the file.
        Audio484693_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Gives a newly installed playlist to the player while keeping the track the service is on.
     * When the service holds a playlist that neither is identical to the local one nor matches the
     * new one, the method returns and the service keeps its own list.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepareForSync runs before the identity and match checks below.
                Playlist.prepareForSync();
                if (!servicePlaylist.isIdentical(playlist)) {
                    // Only a matching playlist gets the index carried over; a non-matching one
                    // leaves the service's playlist untouched.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own current index is trusted only when it points at the item
                    // the service reports; otherwise the item is searched in the new list by
                    // identity, then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, so rows and saved state reflect
                // what is playing.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever there is a service and a new list, including when the service had
            // no playlist; the retry counter is reset with each handover.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Shows playlist in the list and scrolls to the stored position, then runs any pending
     * auto-play once both the playlist and the service exist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as listener for clicks and context
        // menus; later calls swap the playlist into the same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio484693));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is the first fully visible row saved by savePlaylistState, 0 when nothing was
        // saved.
        SharedPreferences savedState = getPreferences(MODE_PRIVATE);
        if (savedState != null) {
            int index = savedState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // The launch track plays only when the service is stopped, or paused on a different
            // playlist; either way autoPlayTrack is reset to -1 so it plays at most once.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a launch track, track 0 plays only when autoPlayPending is set, under
                // the same service-state rule.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Saves the first fully visible row and, with a playlist, its player state name and current
     * index in the activity's private preferences; refreshPlaylistAdapter reads listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, for example on an empty list; 0 is stored
            // instead so the restore scrolls to the top.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, a local playlist exists and Playlist.matches accepts the
     * service's playlist; most UI updates from the service check this first.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Starts toggling the current-time label through blinkController, used while the player is
     * paused.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stops blinking only once the time view has been looked up, and forces the label visible
     * because the last toggle may have hidden it.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the cache service is bound and the path it maps the given name to exists on disk;
     * empty or null names give false.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedPath(path)).exists();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control clicks by view id. Play, pause and stop go to the service as intents.
     * Previous and next go to the service only when it is on this playlist and otherwise move the
     * local selection. The indicators toggle the shuffle mode or cycle the repeat mode.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view == null) {
            return;
        }
        int resourceId = view.getId();
        if (resourceId == R.id.play) {
            // Play first hands the local playlist to the service, then requests playback of its
            // current index, or index 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.fensaza.threedeesound.extra.TRACK_INDEX", index);
                intent.putExtra("com.fensaza.threedeesound.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (resourceId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (resourceId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (resourceId == R.id.prev) {
            // When the service plays another list, previous and next only move this list's
            // selection and redraw the rows; nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (resourceId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (resourceId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (resourceId == R.id.indicator_repeat) {
            Playlist.RepeatMode newRepeatMode;
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS to OFF, with a
            // toast for each step; an unknown mode changes nothing.
            switch (repeatMode) {
                case OFF:
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String repeatOneText = getString(R.string.repeating_current_song);
                    setRepeatMode(newRepeatMode, repeatOneText);
                    return;
                case ONE_TRACK:
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String repeatAllText = getString(R.string.repeating_all_songs);
                    setRepeatMode(newRepeatMode, repeatAllText);
                    return;
                case ALL_TRACKS:
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    String repeatOffText = getString(R.string.repeat_is_off);
                    setRepeatMode(newRepeatMode, repeatOffText);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The menu item id carries the track index and the group id selects the action, matching how
     * onPlaylistItemContextMenu and the adapter add items. An id of -1 is not a track item and goes to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex;
        Intent intent;
        AudioItem audioItem;
        trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Ringtone, notification and alarm first need the write-settings permission, and then
            // storage permission through handleStoragePermission; the request code doubles as the
            // sound type.
            case 1:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(1, trackIndex);
                    return true;
                }
                // A disabled menu flag breaks out and the item is still reported as handled.
                break;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(2, trackIndex);
                    return true;
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(3, trackIndex);
                    return true;
                }
                break;
            case 4:
                // Shares the built text for the pressed track, falling back to the station name; a
                // missing item or playlist gives a toast and no share.
                if (showShareMenu) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Opens the progress dialog; its onPrepareDialog starts gathering info for the item
            // stored here.
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a downloadable, non-live track and has the cache service fire a
            // PendingIntent that plays it when done. The play intent carries the track index,
            // playlist id, manager action prefix, the title if set, and a second PendingIntent
            // that reloads the playlist file.
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the play and load PendingIntents stay distinct and are not merged
                        // with each other.
                        int cachePendingIntentRequest = RequestCodes.next();
                        Playlist cachePlaylist = this.playlist;
                        String cacheTitle = audioItem.title;
                        Intent cacheIntent = new Intent("com.fensaza.threedeesound.audio.action.PLAY", null, this, AudioService.class);
                        cacheIntent.putExtra("com.fensaza.threedeesound.extra.TRACK_INDEX", trackIndex);
                        cacheIntent.putExtra("com.fensaza.threedeesound.extra.PLAYER_TYPE", 0);
                        if (cachePlaylist != null) {
                            cacheIntent.putExtra("com.fensaza.threedeesound.extra.PLAYLIST_ID", cachePlaylist.id);
                        }
                        cacheIntent.putExtra("com.fensaza.threedeesound.extra.PLAYLIST_MANAGER_PREFIX", Audio484693_PlaylistManager.getActionPrefix());
                        if (cacheTitle != null && !cacheTitle.isEmpty()) {
                            cacheIntent.putExtra("com.fensaza.threedeesound.extra.TITLE", cacheTitle);
                        }
                        Intent loadIntent = Audio484693_PlaylistManager.createLoadIntent(this, "Audio484693_playlist.json");
                        cacheIntent.putExtra("com.fensaza.threedeesound.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent operation = PendingIntent.getService(this, cachePendingIntentRequest, cacheIntent, 0);
                        if (operation != null) {
                            // A bound cache service downloads directly; otherwise the download is
                            // requested from AudioCacheService by intent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, operation);
                            } else {
                                Intent downloadIntent = new Intent("com.fensaza.threedeesound.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fensaza.threedeesound.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.fensaza.threedeesound.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fensaza.threedeesound.extra.AUTOPLAY_INTENT", operation);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads only, without playing afterwards, by the bound service when present or by
            // intent otherwise.
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.fensaza.threedeesound.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fensaza.threedeesound.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fensaza.threedeesound.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (this.playlist != null && audioCacheService != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the pressed track.
            case 14:
            case 15:
                playTrack(trackIndex);
                break;
            // Pause and stop act only when the pressed track is the current one of the playlist
            // the service is playing.
            case 16:
                if (audioService != null && this.playlist != null
                        && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null
                        && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets a track to its start: the current track of the playing list is also sought to
            // 0, while any other track only has its cached value set to 0 when the cache service
            // is bound.
            case 18:
                if (audioService != null && this.playlist != null) {
                    boolean updated = false;
                    if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(this.playlist.getTrackUri(trackIndex), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(this.playlist.getTrackUri(trackIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file for the track, through the bound service or by a DELETE
            // intent.
            case 19:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.fensaza.threedeesound.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fensaza.threedeesound.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every case that breaks reports the item as handled, even when a condition stopped it
        // from doing anything.
        return true;
    }

    /**
     * Builds the long-press menu for a row, using the track index as item id and the action as
     * group id, which onContextItemSelected decodes.
     */
    @Override
    public void onPlaylistItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; a null item gets the generic
                // header and no info entry.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indices from the adapter are ignored.
     */
    @Override
    public void onTrackClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
    }

    /**
     * Selects the track locally and asks the service to play it; nothing plays unless the adapter
     * has an item at that index and a service is bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        // The item is looked up through the adapter, which holds the same playlist object set in
        // refreshPlaylistAdapter or onServiceConnected.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            // The retry counter and setPlayWhenReady are reset before the PLAY intent names the
            // track index.
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fensaza.threedeesound.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes updatePlayerUi take the service's now-playing text for the
            // title.
            titleView = null;
            // When the service is not bound yet, the same play intent is used to bind;
            // updatePlayerUi then runs from onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Only a phone type of NONE counts as no telephony; a null TelephonyManager is treated as
     * having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Checks external storage, the item and the sound type, then starts SetRingtoneService with
     * the item, the playlist folder and the RingtoneManager type. Every rejection shows a toast
     * naming the reason.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Live streams cannot become a sound; the toast names the sound type through
                    // getRingtoneTypeName.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The result comes back to SetRingtoneReceiver as RINGTONE_SET or ERROR.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fensaza.threedeesound.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.fensaza.threedeesound.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.fensaza.threedeesound.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to their names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Records the pending action and track so that results arriving later can continue with them.
     * When storage permission is granted it runs setRingtone now; otherwise it asks, showing a
     * rationale dialog first when the platform asks for one.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;
        // Without the grant, storage access still has to be requested.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request uses the stored code, so onRequestPermissionsResult
                                // maps it back to the sound type.
                                ActivityCompat.requestPermissions(Audio484693.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the permission is requested directly; the pending fields stay
            // set until the result arrives.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Codes 1, 2 and 3 mean ringtone, notification and alarm; other codes do nothing.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The pending fields are cleared once the action has run, so a late result cannot repeat
        // it.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from getPreferences,
     * which holds the list scroll state.
     */
    private SharedPreferences getSharedPrefs() {
        return getSharedPreferences("com.fensaza.threedeesound.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. Enum.valueOf never returns null, so the
     * playlist and service fallbacks apply only if getSharedPrefs returns null; a stored name that
     * is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode defaultRepeatMode = null;
        SharedPreferences prefs = getSharedPrefs();
        if (prefs != null) {
            defaultRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (defaultRepeatMode != null) {
            return defaultRepeatMode;
        }
        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode defaultShuffleMode = null;
        SharedPreferences prefs = getSharedPrefs();
        if (prefs != null) {
            defaultShuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (defaultShuffleMode != null) {
            return defaultShuffleMode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The scroll position and current track are saved on every pause, so a restart or recreation
     * scrolls back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reloads an expandable playlist when the screen returns from the background. Status EXPANDED
     * expands again from resources, SAVED reloads the file with a day's maximum age, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio484693_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_IN_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads back: the pending fetch item, the last failing uri, the
     * dialog fields and flags, the refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while a fetch runs; its presence is what tells onCreate a fetch was
        // interrupted.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise no offset is stored and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the activity is being rebuilt for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Settings.System.canWrite exists from API 23; before that the permission is granted at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the pending action and track, then offers to open the system write-settings screen
     * for this package; the choice returns through onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;
        String permission = getString(R.string.write_settings_permission_request);
        showConfirmDialog(permission, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Code 50 ties the settings screen's return to the check in
                        // onActivityResult.
                        Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permIntent.setData(Uri.parse("package:com.fensaza.threedeesound"));
                        startActivityForResult(permIntent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Uses the same click listener for OK and cancel, so listeners tell them apart by button id;
     * back or touching outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * On return from the write-settings screen, continues to the storage step only when writing is
     * now allowed and a pending action exists; otherwise the pending fields are cleared.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // Other request codes, and code 50 as well, are passed to the superclass afterwards.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track comes from pendingItemIndex because the result does not include it. The
        // pending state is cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                // An empty grantResults, as when the request is interrupted, counts as denied, and
                // no sound is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Brings the controls in line with the service. With no service or another playlist playing,
     * everything resets to the idle "no track" state. Otherwise the bar is enabled and sized to
     * the duration, the times and title are shown, and polling starts while playing.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The idle branch also redraws the rows and returns before a seek listener is
            // attached.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            seekBar.setEnabled(true);
            // Without a loaded track the bar is enabled but left at 0.
            if (audioService.hasTrack()) {
                String timeString;
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the title view was released, or when it shows
                // nothing or the "no track" string; a title already set, such as an error message,
                // is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                // A position of -1 shows as 0 on the bar and 0:00 on the label.
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeString = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTime(timeString);
                int duration = audioService.getDuration();
                // An unknown duration of -1 shows 0:00 as the total time.
                if (duration != -1) {
                    timeString = TimeFormat.format(duration);
                } else {
                    timeString = "0:00";
                }
                setTotalTime(timeString);
                // progressUpdater reposts itself every 1000 ms while the service keeps playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is attached on each call and replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // User drags move the time label in every case, but only seek when the service
                    // is playing this screen's playlist.
                    if (fromUser && audioService != null) {
                        if (Audio484693.this.isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String formattedTime = TimeFormat.format(progress);
                        Audio484693.this.setCurrentTime(formattedTime);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Ends with the service's real playing state, so play or pause shows correctly.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only while the service plays this screen's playlist; in every other
     * case play shows. Exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingCurrentPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads the content ad again when the superclass reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task and drops the pending item and service reference; unbinding has
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Background pass that reconciles the cache service's records for each track with the files on
     * disk and the player state. It returns whether any record changed, and onPostExecute redraws
     * the rows only then.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; every step reads the playlist and services through it.
         */
        Audio484693 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean didSomething = false;
            // Nothing is checked without a playlist or a bound cache service, and the result is
            // then false.
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                // A network decides whether downloaded files stay flagged; an unmetered one lets
                // queued downloads start below.
                boolean networkAvailable = NetworkUtils.isAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                // With a bound player, playback states are reconciled as well; without one, only
                // the cached flags are checked.
                if (owner.audioService != null) {
                    boolean hasPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another list, the current track is compared with an
                    // empty item.
                    AudioItem currentTrackItem = hasPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentTrackItem);
                            // Tracks the cache service does not know are skipped here.
                            if (owner.audioCacheService.isTracked(itemUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemUri);
                                // A record flagged as cached loses the flag when the network is
                                // unavailable or its file is missing.
                                if (cacheItem.cached) {
                                    if (!(networkAvailable && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(itemUri, false);
                                        didSomething = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record without the flag gets it when the file
                                    // exists and the network is available; otherwise it falls back
                                    // to NONE.
                                    if (networkAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    didSomething = true;
                                }
                                // The state is the one read before the updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when downloading is allowed and the
                                // track is downloadable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!hasPlaylist || !isCurrentTrack)) {
                                    // A track still marked PLAYING or STREAMING that is not the
                                    // current track of the playing list is set to STOPPED.
                                    owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                    didSomething = true;
                                }
                            }
                            // The current track of the playing list is marked STREAMING or PLAYING
                            // while playing and PAUSED while paused; any other player state leaves
                            // its record as it is.
                            if (hasPlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    didSomething = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                                    didSomething = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, the same cached-flag checks run, and each record that is
                    // changed counts toward the result.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (owner.audioCacheService.isTracked(itemUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    if (networkAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (networkAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                didSomething = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute unboxes.
            return didSomething;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows redraw only when the task was not cancelled, something changed and the list
            // view exists.
            Boolean didSomething = (Boolean) result;
            if (!isCancelled() && didSomething && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheSyncTask cacheTask;
    /**
     * The info dialog's content view, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's description, reset to 0 for a new dialog and
     * saved across recreation.
     */
    int trackInfoScrollY;
    /**
     * The info dialog's texts, set by fillTrackInfo and the info listener, saved and restored with
     * the instance state; empty or null values hide their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being gathered; non-null only while a fetch is pending or running.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * The last stream uri whose metadata fetch failed; volatile so that a write from a loader
     * callback is seen by other threads.
     */
    volatile String lastBadUrl;
    /**
     * True when the track arrays describe a playlist that the manager must expand; it decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set only when the refresh item is kept in onCreateOptionsMenu; null otherwise.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is requested before the refresh menu item exists.
     */
    private boolean refreshProgressPending;
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open; cleared when it is closed.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; it can be replaced by the manager's result or by the
     * service's matching playlist.
     */
    private Playlist playlist;
    private AudioTaskHolder cacheServiceHelper;
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * -1 until onCreate substitutes the default station.
     */
    int stationId = -1;
    /**
     * -1 in both fields means no ringtone action is waiting for a permission.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
     */
    private static final long MILLISECS_IN_DAY = 86400000;
    private Toast toast = null;
    private AudioService audioService;
    /**
     * Starting tints until applyThemeColors sets the theme's colors.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding marks a requested bind, and
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Menu switches: they decide which context actions are offered and whether share shows in the
     * toolbar.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Set by cacheConnection once the cache service binds; the sync task and several context
     * actions need it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Toggled on each blink step; its value decides whether the time label is shown or hidden on
     * the next step.
     */
    private boolean blinkVisible = false;
    /**
     * Polls the service position once a second while it plays. Each run updates the bar and label
     * and reposts itself only while the service reports playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                String timeString;
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeString = TimeFormat.format(position);
                } else {
                    // A position of -1 is passed to the bar unchanged while the label shows 0:00.
                    seekBar.setProgress(position);
                    timeString = "0:00";
                }
                setCurrentTime(timeString);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created with the activity, so posted dialog changes run on the thread that built it.
     */
    private final Handler handler = new Handler();
    /**
     * Current display rotation from onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * The text last set as the track title; null until a title is set or restored.
     */
    private String statusText;
    /**
     * Track to play on first start from the launch intent; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Gets the cache service from the binder, then sets its current file and preloads this
     * screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio484693_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On disconnect the bound flag and helper are cleared while the service reference is
            // kept.
            cacheServiceBound = false;
            cacheServiceHelper = null;
        }
    };
    /**
     * Takes the bound AudioService and aligns playlists. A matching, non-empty service playlist
     * replaces the local one, so screen and service share one object; otherwise the local list is
     * given to the service. Then any launch-time auto-play runs, and the indicators are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A player already paused on this playlist makes the time label blink right away.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                }
                // The launch track takes priority over autoPlayPending, and both are cleared once
                // one plays.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Registered in onStart and unregistered and nulled in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each run shows or hides the current-time label and flips blinkVisible; nothing happens until
     * the time view has been looked up.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
}
