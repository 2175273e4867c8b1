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
 * Serves as click listener for the player buttons and as the adapter's row-click and context-menu
 * listener, so each row's callbacks arrive here as a list position. Many methods keep two
 * playlists in step, the one on screen and the one inside AudioService, and compare them with
 * matches() before letting one drive the other.
 */
public class Audio484697 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the RecyclerView. It stays null until onCreate builds it or a manager
     * broadcast delivers one, and it may be swapped for the service's own instance when both
     * match, after which the two share current index and order.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Set when audioConnection connects and cleared in onDestroy; onServiceDisconnected only
     * clears serviceBound, so this reference can outlive the binding.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Set only by cacheConnection. While it is null the cache actions in onContextItemSelected
     * fall back to sending intents to AudioCacheService with startService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Dropped when the cache service disconnects, so no task keeps pointing at a service that has
     * gone away.
     */
    private AudioTaskHolder pendingCacheTask;

    /**
     * Cancelled and cleared in onStop, so a reconciliation pass never outlives the visible screen.
     */
    private PlaylistCacheTask pendingTask;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the track arrays contain entries that must be expanded; the list then comes from
     * the playlist manager instead of being built in onCreate. It is saved across recreation and
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;


    /**
     * Shared starting value for the five feature flags below; while it is true every context menu
     * entry and the share menu action are offered.
     */
    private static boolean defaultEnabled = true;

    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;
    /**
     * Phase of the paused-time blink; each blink tick shows or hides the current time according to
     * it and then flips it, so two ticks make one on/off cycle.
     */
    private boolean statusTextVisible = false;

    /**
     * Content of the track info dialog. These fields are filled before
     * showDialog(DIALOG_TRACK_INFO), read back by onPrepareDialog, and saved and restored so the
     * framework can re-show the dialog with the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; non-null while the fetching dialog is up. It is
     * saved as a parcelable so a recreated screen reaches onPrepareDialog with it set and starts
     * the lookup again.
     */
    AudioItem pendingItem;

    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether the refresh action is kept in the options menu; set when the list is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * Remembers that a spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private boolean refreshAnimating;
    boolean showingTrackInfo;
    /**
     * Asks for track 0 to be played once both the list and the service are ready; onCreate resets
     * it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Track position from the launch intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected and refreshList runs when both list and service exist consumes it and
     * resets it to -1, so auto-play happens once.
     */
    private int autoPlayTrack = -1;

    private int accentColor = -1;


    private View trackInfoView;

    TrackInfoTask currentTask;
    /**
     * Which ringtone kind is waiting (1 ringtone, 2 notification sound, 3 alarm) and which track
     * position it applies to, kept across the rationale dialog, the settings screen and the
     * permission callback. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Read from PodcastPreferences each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Stream URL whose status lookup last came back empty; isNewTrackInfoUrl skips a second lookup
     * for it. volatile makes a write from any thread visible to later reads, and the value is
     * saved in the instance state.
     */
    volatile String lastBadUrl;

    /**
     * One Toast is kept and reused, so a new message replaces the one on screen rather than
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Created with the activity on the main thread; task callbacks post dialog work through it so
     * that work runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * True from the moment bindService is called until onStop. It stops onStart from binding twice
     * while the first binding has not yet connected, and lets onStop unbind a binding that never
     * reached onServiceConnected.
     */
    private boolean bindingStarted = false;

    /**
     * Last text given to setTrackTitle, stored even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether to overwrite the title, and it is
     * saved in the instance state.
     */
    private String statusText;

    /**
     * Ids for managed dialogs; the framework re-creates a shown managed dialog after rotation and
     * calls onPrepareDialog again, which is what refills the track info view and restarts a
     * pending lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_FETCHING_INFO = 3;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if ( pendingItem != null ) {
            outState.putParcelable("GettingTrackInfo", pendingItem );
        }

        outState.putString("LastBad7Html", lastBadUrl);


        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
                // The live offset is copied into the field as well as the bundle, so later
                // prepares in this same instance see the current position.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating );
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable );
        outState.putString("StatusText", statusText);

    }

    /**
     * Background colour for the control bar, taken from onToolbarSwatchReady when it is not -1.
     */
    private int swatchColor;

    /**
     * Both start as white at alpha 0xDF and are replaced by applyToolbarTheme. onColor tints the
     * active controls and the on state of the indicators; offColor tints indicators in their off
     * state.
     */
    private int onColor = 0xDFFFFFFF;
    private int offColor = 0xDFFFFFFF;

    /**
     * Builds share text as the title followed by the album, artist and year that are present, in
     * parentheses and comma separated, then the item's URI when shouldShareUrl() is true. For
     * title "Song", no album, artist "Band" and year "1999" the inner text is "Song (Band, 1999)".
     * An item without a title contributes only its URI, and a null item contributes "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if ( item != null ) {
            String title = item.title;
            if ( title != null && title.length() > 0 ) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of the three fields is present,
                // so a bare title stays bare.
                if ( haveAlbum || haveArtist || haveYear ) {
                    title = title + " (";
                    if ( haveAlbum ) {
                        title += album;
                        if ( haveArtist ) {
                            title += ", " + artist;
                        }
                        if ( haveYear ) {
                            title += ", " + year;
                        }
                    }
                    else if ( haveArtist ) {
                        title += artist;
                        if ( haveYear ) {
                            title += ", " + year;
                        }
                    }
                    else if ( haveYear ) {
                        title += year;
                    }

                    title += ")";
                }

                if ( item.shouldShareUrl() ) {
                    if ( title.length() > 0 ) {
                        title += " ";
                    }

                    title += item.uri;
                }

                nowPlayingText = title;
            }
            else {
                // With no title the metadata is skipped entirely and only a non-empty URI is used.
                String source = item.uri;
                if ( source != null && source.length() > 0 ) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // The text is always wrapped in the listening_to format string, so the result holds that
        // template's own text even when nowPlayingText stays "".
        return getString(R.string.listening_to,nowPlayingText);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( view != null ) {
            // Shuffle on only retints; the off branch also resets the drawable before applying
            // offColor.
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                view.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
            }
            else {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a shuffle mode to the displayed list, then to the service's list, repaints the
     * indicator, persists the mode under PLAYLIST_MODE and shows the message if one is given. The
     * displayed list is shuffled first, so when the service already holds the same object
     * hasSameOrder is true and the queue is not shuffled a second time.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
        if ( playlist != null ) {
            playlist.shuffleMode = newMode;
            if ( newMode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }
        AudioService s = audioService;
        Playlist p = null;
        if ( s != null ) {
            p = s.getPlaylist();
        }

        if ( p != null ) {
            p.shuffleMode = newMode;
            if ( newMode == Playlist.ShuffleMode.SHUFFLE ) {
                // Need to shuffle the queue if the service's playlist is different from
                // the one we are displaying.
                if ( playlist == null || !p.hasSameOrder(playlist) ) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);

        // Persisted so getShuffleMode, and through it onCreate, the manager broadcasts and the
        // menu, report the same mode later. commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String value = newMode.name();
                editor.putString("PLAYLIST_MODE", value);
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }


    /**
     * ONE_TRACK gets the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
     * differ only in tint, onColor for all and offColor for off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if ( view != null ) {
            if ( repeatMode == Playlist.RepeatMode.OFF ) {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
            }
            else if ( repeatMode == Playlist.RepeatMode.ONE_TRACK ) {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
            }
            else if ( repeatMode == Playlist.RepeatMode.ALL_TRACKS ) {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
                view.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
            }
            else {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a repeat mode to the service through its setter and to the displayed list directly,
     * repaints the indicator and persists the mode under REPEAT_MODE, which getRepeatMode reads
     * back.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        AudioService s = audioService;
        if ( s != null ) {
            s.setRepeatMode(newMode);
        }
        if ( playlist != null ) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String value = newMode.name();
                editor.putString("REPEAT_MODE", value);
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * Ignores null or empty text. The single Toast is created lazily with empty text and then
     * retargeted, so rapid messages replace each other.
     */
    private void showToast(String message) {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Records the pending ringtone request, then continues in one of three ways: without the
     * storage permission and with a rationale due, a confirm dialog whose OK requests it; without
     * it and no rationale, a direct request; with it, the ringtone is set now. Both request paths
     * answer in onRequestPermissionsResult, which reads the same pending values.
     */
    private void handleStoragePermission(int requestCode, int arg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when OK is
                                        // pressed, so it is whatever kind is pending at that
                                        // moment.
                                        ActivityCompat.requestPermissions(Audio484697.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Refusing or dismissing clears the pending values, so an
                                        // unrelated later callback cannot act on them.
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showConfirmDialog(message,listener,cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},requestCode);
            }
        }
        else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
            // nothing but still clears the pending values.
            switch (requestCode) {
                case 1:
                    setRingtone(arg,RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(arg,RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(arg,RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and, for a ringtone, that the device has phone service. The
     * first failed check shows a long toast; if all pass, SetRingtoneService receives the item,
     * the playlist folder and the ringtone type, and reports back through the broadcasts
     * SetRingtoneReceiver listens for.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist playlist = this.playlist;
            if ( playlist != null ) {
                AudioItem item = null;
                if ( playlist.isValidIndex(index) ) {
                    item = playlist.getItem(index);
                }
                if ( item != null ) {
                    if ( item.type.isLiveStream() ) {
                        String message = getString(R.string.unable_to_set_live_stream,getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Only TYPE_RINGTONE needs a phone; notification and alarm sounds are
                        // allowed on devices with no phone radio.
                        if ( !hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE ) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fensaza.threedeesound.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fensaza.threedeesound.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fensaza.threedeesound.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by which, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE. Dismissing with back or outside the dialog skips both buttons and
     * reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Stores the pending request, then offers the system screen where the user lets this package
     * write system settings. It is opened with request code 50, and onActivityResult resumes with
     * the storage permission step when write access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int arg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:"+"com.fensaza.threedeesound"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        showConfirmDialog(message,listener,cancelListener);
    }

    /**
     * Below API 23 there is no such runtime grant, so the result is always true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Returns false only when the telephony service reports PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as having phone service.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ( telephony != null ) {
            int phoneType = telephony.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasService = false;
            }
        }
        return hasService;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( requestCode == 50 ) {
            if ( canWriteSettings() ) {
                if ( pendingRequestCode != -1 && pendingRequestArg != -1 ) {
                    handleStoragePermission(pendingRequestCode,pendingRequestArg);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch ( requestCode ) {
            case 1:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException, and the callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch ( type ) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+type);
        }

        return getString(resId);
    }

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
     * -1, together with the player state name and the current track. It uses getPreferences, a
     * file private to this activity, not the getPrefs file; refreshList reads listIndex back to
     * restore the scroll position.
     */
    private void savePlaylistState() {
        if ( layoutManager != null ) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( i == -1 ) {
                i = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt("listIndex", i);
                    Playlist p = playlist;
                    if ( p != null ) {
                        editor.putString("playerState", p.playerState.name());
                        editor.putInt("currentTrack",p.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A color of -1 means "derive from the theme": onColor becomes the primary colour of the
     * toolbar_theme attribute, or keeps its previous value when that attribute is absent. offColor
     * is the theme's secondary colour for onColor, or equal to onColor without the attribute.
     * Play, pause, prev, next and the time and title texts then take onColor and both indicators
     * take offColor, so the indicators need to be repainted afterwards to show an on state.
     */
    private void applyToolbarTheme(int color) {

        if ( color != -1 ) {
            onColor = color;
        }
        else {
            int themeId = ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                onColor = color;
            }
        }
        offColor = onColor;
        int themeId = ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme);
        if (  themeId != 0 ) {
            offColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), onColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if ( button != null )  {
            button.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if ( button != null )  {
            button.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if ( textView != null ) {
            textView.setTextColor(onColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if ( textView != null ) {
            textView.setTextColor(onColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if ( imageView != null ) {
            imageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if ( imageView != null ) {
            imageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( imageView != null ) {
            imageView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if ( imageView != null ) {
            imageView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if ( textView != null ) {
            textView.setTextColor(onColor);
        }

   }

    /**
     * True only when the service exists, a list is displayed and the service's list matches it.
     * Seeking, previous and next, the service receiver and the play/pause buttons all check this
     * before acting.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        AudioService s = audioService;
        if ( s != null ) {
            Playlist playlist = this.playlist;
            if ( playlist != null ) {
                result = playlist.matches(s.getPlaylist());
            }
        }

        return result;
    }

    /**
     * Glue between the playback service and this screen; its connected callback decides which
     * playlist the service holds and runs any waiting auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; the service is taken from its serviceRef.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            AudioService service = audioService;
            // A service already paused on this list makes the current time start blinking at once.
            if(service != null && isPlayingCurrentPlaylist() && service.getState() == AudioService.PlayerState.Paused){
                startStatusBlink();
            }
            if ( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list gets this one without starting playback; a matching list
                // is adopted instead, so screen and service share one instance and the adapter
                // shows the service's current state. A service holding a different list is left
                // alone.
                if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                }
                else {
                    boolean samePlaylist = playlist.matches(servicePlaylist);
                    if ( samePlaylist ) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // autoPlayTrack wins over pendingAutoPlay, and both are cleared. refreshList runs
                // the same logic only when the service exists, and this branch only when the list
                // exists, so the later of the two events performs the auto-play.
                if ( autoPlayTrack >= 0 ) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if ( pendingAutoPlay ) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }


        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The cache service connection; on connect it names the current cache file and asks for this
     * screen's cache file to be preloaded.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio484697_cache.dat");
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Moves the displayed cursor to index, then, if the adapter has an item there and the service
     * exists, hands the list to the service and sends a PLAY intent with TRACK_INDEX. Sending it
     * with startService keeps playback running after the screen unbinds. Without an item or a
     * service only the cursor moves.
     */
    private void playTrack(int index) {
        Playlist p = playlist;
        if ( p != null ) {
            p.setCurrentIndex(index);
        }

        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = pa != null ? (AudioItem) pa.getItem(index) : null;
        if ( item != null ) {
            AudioService s = audioService;
            if ( s != null ) {
                s.setPlaylist(playlist);
                s.retryCount = 0;
                s.setPlayWhenReady(false);

                Intent intent = new Intent(s.getPlayAction(), null, this, s.getClass());
                intent.putExtra("com.fensaza.threedeesound.extra.TRACK_INDEX", index);

                startService(intent);
                // Dropping the cached view makes the next updateControls see trackTitleView ==
                // null and replace the title with the service's now-playing text.
                trackTitleView = null;

                // When not bound yet, the play intent doubles as the bind intent and
                // onServiceConnected refreshes the controls; when bound, they are refreshed now.
                if (!serviceBound) {
                    bindingStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Starts the blink started for a paused player.
     */
    private void startStatusBlink() {
        if ( blinkController != null ) {
            blinkController.start();
        }
    }

    /**
     * The time view is forced visible after stopping, because the blink may have left it hidden;
     * nothing happens until that view has been looked up.
     */
    private void stopStatusBlink() {
        if ( blinkController != null && currentTimeView != null ) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then shows a zero position and time.
     */
    private void resetPosition() {
        if ( seekBar == null ) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if ( seekBar != null ) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Toggles the visibility of the current time while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() { @Override public void run() {
        if (currentTimeView != null) {
            if (statusTextVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            statusTextVisible = !statusTextVisible;
        }
    }});

    /**
     * Both remaining screen-type hooks below answer with fixed values; only isParentReachable
     * depends on the theme, returning true just for the "material" theme.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.hasTheme(this, "material");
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
     * The activity title and the fixed type "Audio" are what analytics record for this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio484697_activity_title) ;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Parent classes come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Publishes an empty playlist description (folder, AUTOMATIC expand mode, stored modes and the
     * class name as id) as the manager's current list, then sends EXPAND with the ids of the four
     * track arrays and the JSON file name. SAVE_AFTER_EXPANDING makes the manager save the result,
     * and the PLAYLIST_EXPANDED or ERROR broadcast stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fensaza.threedeesound.Audio484697.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio484697_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio484697/playlist_916095_272762_484697";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // Uses the same id as the list built in onCreate.
        builder.id = getClass().getName();
        Audio484697_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILES_RES_ID", R.array.Audio484697_track_files);
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio484697_track_titles);
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio484697_track_descriptions);
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio484697_track_types);
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", "Audio484697_playlist.json");
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();

    }

    /**
     * Attaches an adapter on the first call and afterwards only gives the existing one the new
     * list, restores the saved scroll row, then runs any waiting auto-play. Auto-play starts only
     * when the service is stopped, or paused on another list: with autoPlayTrack 3 and the service
     * paused on a different list, track 3 plays; with the service already playing this list
     * nothing starts, yet the flag is still cleared.
     */
    private void refreshList() {
        RecyclerView rv = recyclerView;
        if ( rv == null ) {
            return;
        }

        RecyclerView.Adapter a = rv.getAdapter();

        if ( a == null ) {
            rv.setAdapter(new PlaylistAdapter(this,this, this,
                    playlist, R.layout.audio_list_row_audio484697));
        }
        else {
            a = recyclerView.getAdapter();
            PlaylistAdapter pa = (PlaylistAdapter) a;
            if ( pa != null ) {
                pa.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if ( prefs != null ) {
            int lastVisible = prefs.getInt("listIndex",0);
            LinearLayoutManager lm = layoutManager;
            if ( lm != null ) {
                lm.scrollToPosition(lastVisible);
            }
        }
        Playlist p = playlist;
        AudioService s = audioService;

        if ( p != null && s != null ) {
            if ( autoPlayTrack >= 0 ) {
                boolean samePlaylist = p.matches(s.getPlaylist());
                if ( s.isStopped() || (s.isPaused() && !samePlaylist) ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else if ( !pendingAutoPlay ) {
                // Nothing is waiting to auto-play.
                return;
            }
            else {
                boolean samePlaylist = p.matches(s.getPlaylist());
                if (s.isStopped() || (s.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * May be reached from a loader callback, so the dialog work is posted to the main thread.
     * currentTask and pendingItem are cleared at once, so a cancel or an instance save made before
     * the post runs cannot restart the lookup. Artist, album and year are always cleared on this
     * path, leaving title, stream status and description.
     */
    void showTrackInfo(final AudioItem pendingItem, final ShoutcastInfo info) {
        currentTask = null;
        this.pendingItem = null;
        Handler handler = this.handler;
        if ( handler != null ) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_FETCHING_INFO);

                    // Stream info that is missing, or is the shared empty instance (compared by
                    // identity), yields the item title alone and no status section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = pendingItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String lineSeparator = System.getProperty("line.separator");
                        String tempTitle = pendingItem.title;
                        String shoutcastTitle = info.getSongTitle();
                        // The stream's current song title goes under the item title after a blank
                        // line.
                        if (shoutcastTitle.length() > 0) {
                            tempTitle = pendingItem.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        String status = getString(R.string.metadata_status_offline);
                        // A nonzero status counts as online.
                        if (info.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        }
                        trackInfoTitle = tempTitle;
                        // Five lines: the online or offline status, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = status + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                }

            });
        }
    }

    /**
     * Hands a newly loaded list to the service, carrying over the service's current track and
     * player state. A service playing a list that is neither the displayed one nor a match for the
     * loaded one keeps it and is not touched. A service with no list receives the loaded list
     * unchanged.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        AudioService s = audioService;
        if ( s != null && loadedPlaylist != null ) {
            Playlist servicePlaylist = s.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.prepareForSync();
                if ( !servicePlaylist.isIdentical(playlist) ) {
                    if ( !servicePlaylist.matches(loadedPlaylist) ) {
                        return;
                    }
                    // The service list's index is trusted only when its item there is the item
                    // actually playing; otherwise the playing item is looked up in the loaded
                    // list, first as an item and then by URI. For a playing item X at index 4 in
                    // the service list and index 6 in the loaded one, the loaded list's current
                    // index becomes 6; when X is not found it stays as loaded.
                    int playlistTrackIndex = servicePlaylist.getCurrentIndex();
                    if ( playlistTrackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(playlistTrackIndex), s.getCurrentItem()) ) {
                        AudioItem item = s.getCurrentItem();
                        if ( item != null ) {
                            playlistTrackIndex = loadedPlaylist.indexOf(item);
                            if ( playlistTrackIndex == -1 ) {
                                playlistTrackIndex = loadedPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            playlistTrackIndex = -1;
                        }
                    }
                    if ( loadedPlaylist.isValidIndex(playlistTrackIndex) ) {
                        loadedPlaylist.setCurrentIndex(playlistTrackIndex);
                    }
                }
                loadedPlaylist.playerState = s.getState();
            }
            s.setPlaylist(loadedPlaylist);
            s.retryCount = 0;
        }
    }

    /**
     * False when the cache service is absent or the path is null or empty; otherwise whether a
     * file exists at the path the cache service maps it to.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing and while the service is
     * playing this list, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if ( playButton != null ) {
            if ( showPause ) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if ( pauseButton != null ) {
            if ( showPause ) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The two time setters and the title setter look their view up lazily, because onStop drops
     * trackTitleView and the views may not exist yet.
     */
    private void setCurrentTime(String time) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if ( currentTimeView != null ) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if ( totalTimeView != null ) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // Recorded first, so the text survives into the saved state even when the view cannot be
        // found.
        this.statusText = title;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if ( trackTitleView != null ) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Re-reads the whole player state. While the service plays this list the seek bar is enabled
     * and sized to the duration, the position and total time are shown, with -1 meaning unknown
     * and shown as 0:00, and a seek listener is installed. Otherwise everything returns to the
     * idle look and the rows are redrawn. The seek bar is looked up on every call because onStop
     * drops it.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ( seekBar != null ) {
            if ( audioService != null && isPlayingCurrentPlaylist() ) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view was dropped, nothing
                    // was recorded yet, or the title reads no_track, so an error message or a
                    // cleared title is not overwritten here.
                    if ( trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTimeString = "0:00";
                    int position = audioService.getCurrentPosition();
                    if ( position != -1 ) {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTimeString);
                    int duration = audioService.getDuration();
                    String totalTimeString = "0:00";
                    if ( duration != -1 ) {
                        totalTimeString = TimeFormat.format(duration);
                    }
                    setTotalTime(totalTimeString);

                    if ( audioService.isPlaying() ) {
                        // The updater reposts itself once a second while playing, so this single
                        // post starts the ticking.
                        seekBar.postDelayed(positionUpdater,1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and the service is sought only if it still plays
                        // this list when the drag happens; the time label follows the thumb either
                        // way.
                        if ( fromUser ) {
                            AudioService s = audioService;
                            if ( s != null ) {
                                if ( isPlayingCurrentPlaylist() ) {
                                    s.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if ( a != null ) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Moves the seek bar and time label once a second. It stops rescheduling when playback stops,
     * the service is gone, or the seek bar field was cleared in onStop. A position of -1 is passed
     * to setProgress, which clamps it into the bar's range, and shows 0:00.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            AudioService audioService1 = audioService;
            if ( audioService1 != null ) {
                SeekBar bar = seekBar;
                if (bar != null) {
                    int seekPosition = audioService1.getCurrentPosition();
                    String timeString = "0:00";
                    if (seekPosition != -1) {
                        bar.setProgress(seekPosition);
                        timeString = TimeFormat.format(seekPosition);
                    } else {
                        bar.setProgress(seekPosition);
                    }

                    setCurrentTime(timeString);
                    if (audioService1.isPlaying()) {
                        bar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from the
     * activity-private file used for the scroll and track state.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.fensaza.threedeesound.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Each entry's item id is the row position and its group id names the action: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm, 4 share. onContextItemSelected switches on the
     * group and uses the id as the track. An invalid position leaves the menu empty.
     */
    @Override
    public final void onPlaylistItemContextMenu(ContextMenu menu, int pos) {
        final Playlist playlist = this.playlist;
        if ( playlist != null ) {
            if ( playlist.isValidIndex(pos) ) {
                AudioItem item = playlist.getItem(pos);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6,
                            pos,
                            0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }


                // The ringtone entry also needs phone service, matching the check in setRingtone.
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, pos, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set when the menu was built; -1 goes straight to the
        // superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            Intent shareIntent = null;

            Intent intent;
            switch ( item.getGroupId() ) {
                // Groups 1 to 3 share one path: on API 23 and later without write-settings access
                // the settings screen comes first, otherwise the storage permission step starts. A
                // disabled flag only breaks, and the method still returns true at its end.
                case 1:
                    if ( ringtoneEnabled ) {
                        if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ||
                                canWriteSettings() ) {
                            handleStoragePermission(1, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(1,itemId);
                        }
                    }
                    else {
                        break;
                    }

                    return true;

                case 2:
                    if ( notificationEnabled ) {
                        if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ||
                                canWriteSettings() ) {
                            handleStoragePermission(2, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(2,itemId);
                        }
                    }
                    else {
                        break;
                    }

                    return true;

                case 3:
                    if ( alarmEnabled ) {
                        if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ||
                                canWriteSettings() ) {
                            handleStoragePermission(3, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(3,itemId);
                        }
                    }
                    else {
                        break;
                    }

                    return true;
                case 4:
                    // Share text is built from the row's item and handed to a chooser-less
                    // ACTION_SEND; a missing list or item shows an error toast instead.
                    if ( shareEnabled ) {
                        if ( playlist != null ) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String message = buildNowPlayingText(audioItem);
                                // An empty text falls back to the default station's name, looked
                                // up by the id kept in accentColor.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                String error = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            String error = getString(R.string.error_no_playlist);
                            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                case 6:
                    // The fetch itself starts in onPrepareDialog, which sees pendingItem and picks
                    // the loader; here the item is only recorded and the progress dialog shown.
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_FETCHING_INFO);
                        }
                    }

                    return true;

                case 11:
                    // Download the track and play it once it is cached
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only downloadable files are cached; live streams never are.
                        if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                            int requestId = RequestCodes.next();
                            Playlist p = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.fensaza.threedeesound.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.fensaza.threedeesound.extra.TRACK_INDEX", itemId);
                            // Player type 0, the same value onStart and the play button send.
                            playIntent.putExtra("com.fensaza.threedeesound.extra.PLAYER_TYPE", 0);
                            if ( p != null ) {
                                playIntent.putExtra("com.fensaza.threedeesound.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.fensaza.threedeesound.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio484697_PlaylistManager.getActionPrefix());
                            if ( title != null && !title.isEmpty() ) {
                                playIntent.putExtra("com.fensaza.threedeesound.extra.TITLE", title);
                            }
                            // The pending load intent lets the playback service reload this
                            // screen's saved playlist file when it starts from the download.
                            Intent loadIntent = Audio484697_PlaylistManager.createLoadIntent(this,
                                    "Audio484697_playlist.json");
                            playIntent.putExtra("com.fensaza.threedeesound.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // PendingIntent.getService reuses an existing PendingIntent whose
                            // intent differs only in extras if the request code is the same. Fresh
                            // ids from RequestCodes keep each download's track index and play
                            // request separate.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            // playPendingIntent starts playback once the file is cached. The cache service
                            // receives it directly when bound, and otherwise inside a DOWNLOAD
                            // intent with AUTOPLAY set.
                            if ( playPendingIntent != null ) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    intent = new Intent("com.fensaza.threedeesound.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fensaza.threedeesound.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.fensaza.threedeesound.extra.AUTOPLAY", true);
                                    intent.putExtra("com.fensaza.threedeesound.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case 12:
                    // Download the track without playing it
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // A bound cache service downloads directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY false asks the service to fetch the file.
                        if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                                return true;
                            }
                            intent = new Intent("com.fensaza.threedeesound.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fensaza.threedeesound.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fensaza.threedeesound.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache service; without one the case only breaks.
                    if ( playlist != null && audioCacheService != null ) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null ) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                // Both groups start playing the row's track.
                case 14:
                case 15:
                    playTrack(itemId);
                    return true;

                case 16:
                    if ( playlist != null && audioService != null ) {
                        // Pause and stop act only when the row is the current track of the list
                        // the service plays; any other row only breaks and the method still
                        // returns true.
                        boolean playingPlaylistTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if ( playingPlaylistTrack ) {
                            audioService.retryCount = 0;
                            audioService.setPlayWhenReady(false);
                            AudioService s = audioService;
                            intent = new Intent(s.getPauseAction(), null, this, s.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 17:
                    // Stop
                    if ( playlist != null && audioService != null ) {
                        boolean playingPlaylistTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if ( playingPlaylistTrack ) {
                            audioService.retryCount = 0;
                            audioService.setPlayWhenReady(false);
                            AudioService s = audioService;
                            intent = new Intent(s.getStopAction(), null, this, s.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 18:
                    // Reset
                    if ( playlist != null && audioService != null ) {
                        // For the playing track the service seeks to 0 and the stored cache value
                        // is set to 0; for any other row only the cache value is reset, and only
                        // when the cache service is bound. The rows are redrawn so the change
                        // shows.
                        boolean playingPlaylistTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        boolean resetViewNeeded = false;
                        if ( playingPlaylistTrack ) {
                            audioService.retryCount = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);

                            if ( audioCacheService != null ) {
                                audioCacheService.setItemValue(playlist.getTrackUri(itemId),0);
                            }
                            resetViewNeeded = true;
                        }
                        else if ( audioCacheService != null ) {
                            audioCacheService.setItemValue(playlist.getTrackUri(itemId), 0);
                            resetViewNeeded = true;
                        }
                        if ( resetViewNeeded ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null ) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 19:
                    // Uncache
                    if ( playlist != null ) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent carries the URI.
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ( audioItem != null ) {
                            if ( audioCacheService != null ) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            intent = new Intent("com.fensaza.threedeesound.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fensaza.threedeesound.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        return true;

    }

     /**
      * False for null and for the one URL that last failed, so a stream whose status lookup came
      * back empty is not queried again. Only one URL is remembered: after A fails and then B
      * fails, A is queried again.
      */
     private boolean isNewTrackInfoUrl(String url) {
        boolean isNew = url != null;
        if (isNew && url.equals(lastBadUrl)) {
            isNew = false;
        }

        return isNew;
    }

    /**
     * Each time the screen leaves the foreground the scroll row and current track are saved, so
     * refreshList can restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * The swatch colour becomes the control bar background when it is not -1; the filter colour,
     * or -1 for the theme default, then drives applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int toolbarColorFilter) {
        if ( color != -1 ) {
            swatchColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if ( linearLayout != null ) {
                linearLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(toolbarColorFilter);

    }

    /**
     * Negative positions, such as an adapter position that is no longer valid, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if ( position < 0 ) {
            return;
        }

        playTrack(position);


    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Inflates the control bar, wires its buttons, sets up the list, restores saved state, then
     * obtains the playlist: built in place from the arrays, requested from the manager, or left to
     * an operation the manager already has running. Theme colours are applied last, after every
     * tinted view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio484697_activity_title);

        // The buttons live in the music_controls layout, so the stub must be inflated before the
        // lookups below. With NO_ID the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if ( stub != null ) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View myView = stub.inflate();
            if ( myView == null ) {
                stub.setVisibility(View.GONE);
            }
        }


        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if ( prevButton != null ) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if ( nextButton != null ) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( shuffleButton != null ) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if ( repeatButton  != null ) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when rows change.
        recyclerView.setHasFixedSize(true);


        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Starts at -1 and is set once from StationNames.getDefaultStationId. It is later passed to
        // StationNames.getName for the fallback share text.
        if ( accentColor == -1 ) {
            accentColor = StationNames.getDefaultStationId(this);
        }

        boolean restoringTrackInfo;
        // A restore counts as showing track info when the dialog was up or a lookup was pending,
        // which changes the cache age passed to loadPlaylist.
        if ( savedInstanceState != null ) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if ( pendingItem != null ) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once so the control bar does not flash no_track before
            // the service connects.
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // A recreated screen has had its one auto-play attempt.
        if ( intent != null && savedInstanceState == null ) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Only the launch extra can trigger auto-play on this path.
        pendingAutoPlay = false;
        // When the manager is idle an expandable list is requested with LOAD; its answer is
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter triggering an expand. A fixed list is
        // built from the four arrays and shown right away.
        if ( !Audio484697_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio484697_track_types, R.array.Audio484697_track_files);
            if ( playlistExpandable ) {
                refreshNeeded = true;

                long expirationMillis = 0;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    // The maximum cache age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; while
                    // track info is shown or being restored, 0 is passed instead.
                    expirationMillis = (24 * 60 * 60 * 1000);
                }

                loadPlaylist(expirationMillis);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                final String playlistFolder = "Audio484697/playlist_916095_272762_484697";
                builder.folder = playlistFolder;

                builder = builder.addTracks(this,
                        R.array.Audio484697_track_files, R.array.Audio484697_track_titles,
                        R.array.Audio484697_track_descriptions,
                        R.array.Audio484697_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshList();
            }

        }
        else {
            // With a load or expand already running, its broadcast will deliver the list. A fresh
            // start still needs the expandable flags, and an expand in progress gets its spinner
            // back.
            if ( savedInstanceState == null ) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio484697_track_types, R.array.Audio484697_track_files);
            }
            if ( Audio484697_PlaylistManager.isExpanding(this) ) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        applyToolbarTheme(-1);
    }

    /**
     * The share action is pinned to the toolbar when enabled and removed otherwise. The refresh
     * action is kept only for expandable lists, and its item is remembered so the spinner can be
     * attached; a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        int optionsMenuResID = R.menu.audio_list_options_menu;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(optionsMenuResID, menu);

        MenuItem item;

        if ( shareMenuEnabled ) {
            item = menu.findItem(R.id.share);
            if ( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( item != null ) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if ( refreshNeeded ) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if ( refreshAnimating ) {
                startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        boolean result = super.onCreateOptionsMenu(inflater,menu,false);

        return result;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Dispatches the control bar buttons. Play hands the displayed list to the service and plays
     * its current index, or 0 with no list. Pause and stop go straight to the service. Previous
     * and next go through the service when it plays this list; otherwise they only move the
     * displayed cursor and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if ( view != null ) {
            final int viewId = view.getId();
            if ( viewId == R.id.play ) {
                AudioService s = audioService;
                if ( s != null ) {
                    s.setPlaylist(playlist);
                    s.retryCount = 0;

                    Intent intent = new Intent(s.getPlayAction(),null, this, s.getClass());
                    intent.putExtra("com.fensaza.threedeesound.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fensaza.threedeesound.extra.PLAYER_TYPE", 0);


                    startService(intent);

                }
            }
            else if ( viewId == R.id.pause ) {
                AudioService s = audioService;
                if (s != null) {
                    startService(new Intent(s.getPauseAction(), null, this, s.getClass()));
                }
            }
            else if ( viewId == R.id.stop ) {
                AudioService s = audioService;
                if ( s != null ) {
                    startService(new Intent(s.getStopAction(),null, this, s.getClass()));
                }
            }
            else if ( viewId == R.id.prev ) {
                if ( isPlayingCurrentPlaylist() ) {
                    AudioService s = audioService;
                    startService(new Intent(s.getPreviousAction(), null, this, s.getClass()));
                }
                else {
                    if ( playlist != null ) {
                        playlist.previous();
                        RecyclerView r = recyclerView;
                        RecyclerView.Adapter adapter = r.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        String status = getString(R.string.error_no_playlist);
                        Toast.makeText(this, status, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ( viewId == R.id.next ) {
                if ( isPlayingCurrentPlaylist() ) {
                    AudioService s = audioService;
                    startService(new Intent(s.getNextAction(), null, this, s.getClass()));
                }
                else {
                    if ( playlist != null ) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView r = recyclerView;
                        RecyclerView.Adapter adapter = r.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        String status = getString(R.string.error_no_playlist);
                        Toast.makeText(this, status, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ( viewId == R.id.indicator_shuffle ) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode
                // rather than the playlist's.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,message);
                }
                else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,message);
                }
            }
            else if ( viewId == R.id.indicator_repeat ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String message;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // announced by a toast.
                switch ( repeatMode ) {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF,message);
                        break;
                }
            }
        }
    }

    /**
     * The info dialog inflates a new view and keeps it in trackInfoView, where onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset. Closing it either way clears
     * showingTrackInfo so it is not restored. Cancelling the progress dialog cancels a running
     * lookup and clears pendingItem so it is not restarted; with no task running the cancel does
     * nothing more.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_FETCHING_INFO:
                ProgressDialog p = new ProgressDialog(this);
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_FETCHING_INFO);
                        }
                    }
                };
                p.setOnCancelListener(listener);
                dialog = p;
                break;
        }

        if ( dialog == null ) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Without a menu item yet the request is stored in refreshAnimating, and onCreateOptionsMenu
     * replays it once the item exists.
     */
    private void startRefreshAnimation() {
        MenuItem refreshItem = refreshMenuItem;
        if ( refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * The flag is cleared even when no menu item exists, so a stopped spinner is never replayed
     * later.
     */
    private void stopRefreshAnimation() {
        MenuItem refreshItem = refreshMenuItem;
        if ( refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        refreshAnimating = false;
    }

    /**
     * Runs before each managed dialog is shown, including after recreation. For track info it
     * fills each section and hides the heading, divider and text of any empty one. For the
     * fetching dialog it starts the lookup that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if ( showingTrackInfo && trackInfoView != null ) {
                    TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if ( t != null ) {
                        // An empty or missing title shows the track_has_no_title text.
                        t.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    t = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                        if ( v != null ) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if ( t != null ) {
                            t.setText(trackInfoArtist);
                            t.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if ( v != null ) {
                            v.setVisibility(View.GONE);
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility(View.GONE);
                        }
                        if ( t != null ) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    t = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                        if ( v != null ) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if ( t != null ) {
                            t.setText(trackInfoAlbum);
                            t.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if ( v != null ) {
                            v.setVisibility(View.GONE);
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility(View.GONE);
                        }
                        if ( t != null ) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    t = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                        if ( v != null ) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if ( t != null ) {
                            t.setText(trackInfoYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if ( v != null ) {
                            v.setVisibility(View.GONE);
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility(View.GONE);
                        }
                        if ( t != null ) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                        if ( v != null ) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if ( t != null ) {
                            t.setText(trackInfoShoutcast);
                            t.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if ( v != null ) {
                            v.setVisibility(View.GONE);
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility(View.GONE);
                        }
                        if ( t != null ) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    t = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                        if ( v != null ) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if ( t != null ) {
                            t.setText(trackInfoDescription);
                            t.setVisibility(View.VISIBLE);

                            final ScrollView scroll =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if ( scroll != null ) {
                                // The saved offset is applied in a posted runnable, after layout
                                // has measured the text; this happens only when there is a
                                // description to scroll.
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                scroll.post(runnable);
                            }
                        }
                    }
                    else {
                        if ( v != null ) {
                            v.setVisibility(View.GONE);
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility(View.GONE);
                        }
                        if ( t != null ) {
                            t.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_FETCHING_INFO:
                final AudioItem finalItem = pendingItem;

                if ( finalItem != null ) {
                    // Live streams get a status lookup unless their URL just failed, in which case
                    // the dialog is shown at once with no status section.
                    if ( finalItem.type.isLiveStream() ) {
                        boolean isHTMLOnline = isNewTrackInfoUrl(finalItem.uri);

                        if ( isHTMLOnline ) {
                            pendingItem = finalItem;
                            // The loader's result reaches showTrackInfo either way; an empty
                            // result also marks the URL so it is skipped next time.
                            DataLoader.ItemListener listener = new DataLoader.ItemListener() {
                                @Override
                                public void onInfoLoaded(ShoutcastInfo info) {
                                    if ( info != null ) {
                                        showTrackInfo(finalItem, info);
                                    }
                                    else {
                                        // Remember the stream whose status page could not be read.
                                        lastBadUrl = finalItem.uri;
                                        showTrackInfo(finalItem, ShoutcastInfo.empty());
                                    }
                                }
                            };
                            DataLoader dataLoader = new DataLoader(listener);
                            currentTask = dataLoader;
                            dataLoader.execute(new String[]{finalItem.uri});
                        } else {
                            showTrackInfo(finalItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingItem = finalItem;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                currentTask = null;
                                Audio484697.this.pendingItem = null;
                                if ( handler != null ) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_FETCHING_INFO);
                                            final boolean found = info != null;
                                            // Tag data from the file wins when found; otherwise
                                            // the item's own title, album, artist and year are
                                            // used. The stream status section stays empty for
                                            // files.
                                            trackInfoTitle = found ? info.title : finalItem.title;
                                            trackInfoAlbum = found ? info.album : finalItem.album;
                                            trackInfoArtist = found ? info.artist : finalItem.artist;
                                            trackInfoYear = found ? info.year : finalItem.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = finalItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }

                                    });
                                }
                            }
                        };
                        // Bundled tracks are read from the APK assets through a file descriptor;
                        // other tracks are fetched from their URI.
                        if (finalItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            currentTask = assetTask;

                            try {
                                String fromURI = finalItem.uri;
                                // A dialog restored while the list still loads uses the folder the
                                // list will have.
                                String assetFolder = playlist != null ? playlist.folder : "Audio484697/playlist_916095_272762_484697";
                                if ( assetFolder != null && !"".equals(assetFolder) ) {
                                    fromURI = assetFolder + "/" + fromURI;
                                }

                                // openFd throws for a missing asset and for one stored compressed
                                // in the APK.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fromURI)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if ( handler != null ) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_FETCHING_INFO);

                                            showTrackInfo(finalItem, ShoutcastInfo.empty());
                                        }

                                    });

                                }

                            }
                        }
                        else {
                            AudioFetchTask fetchTask = new AudioFetchTask(listener);
                            currentTask = fetchTask;
                            fetchTask.execute(new String[]{finalItem.uri});
                        }
                    }
                }
                else if ( handler != null ) {
                    handler.post(new Runnable() { @Override public void run() {
                        removeDialog(DIALOG_FETCHING_INFO);
                    }});
                }
                break;
        }
    }

    /**
     * A running lookup is cancelled so its callback does not try to show dialogs on a destroyed
     * screen.
     */
    @Override
    protected void onDestroy() {
        if ( currentTask != null ) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returning from the stopped state resyncs an expandable list: if the manager last expanded
     * it, it is expanded again; if it was saved, it is reloaded with a one-day maximum age. Other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if ( playlistExpandable ) {
            AdManager.refresh();
            PlaylistStatus status = Audio484697_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
            }
        }
    }

    /**
     * Asks the manager to load the JSON file if it is no older than maxAgeMillis; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fensaza.threedeesound.Audio484697.PlaylistManager.action.LOAD", null,
                this, Audio484697_PlaylistManager.class);
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", "Audio484697_playlist.json");
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the service once and registers the playback, ringtone and playlist-manager receivers,
     * then refreshes the controls. The null checks keep a second onStart without an onStop from
     * registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);


        if ( !serviceBound ) {
            if ( !bindingStarted ) {
                bindingStarted = true;
                Intent intent = new Intent("com.fensaza.threedeesound.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.fensaza.threedeesound.extra.PLAYER_TYPE", 0);

                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fensaza.threedeesound.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fensaza.threedeesound.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fensaza.threedeesound.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fensaza.threedeesound.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fensaza.threedeesound.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fensaza.threedeesound.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fensaza.threedeesound.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fensaza.threedeesound.Audio484697.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fensaza.threedeesound.Audio484697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fensaza.threedeesound.Audio484697.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fensaza.threedeesound.Audio484697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fensaza.threedeesound.Audio484697.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateControls();
    }



    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable list unless the manager is already writing or expanding it, cancels the
     * cache pass, unbinds, and unregisters every receiver. Dropping the cached title view and seek
     * bar makes later updates look them up again and stops the position updater from rescheduling
     * itself.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ( playlistExpandable ) {
            if (!Audio484697_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if ( pendingTask != null ) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // A binding is released here whether or not it has connected yet.
        if ( serviceBound || bindingStarted ) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingStarted = false;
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
        stopRefreshAnimation();
    }

    /**
     * The manager receives the list through its static current-playlist slot, which must be set
     * before the SAVE intent is sent; its PLAYLIST_SAVED answer changes nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fensaza.threedeesound.Audio484697.PlaylistManager.action.SAVE", null,this,
                Audio484697_PlaylistManager.class);
        intent.putExtra("com.fensaza.threedeesound.PlaylistManager.extra.FILENAME", "Audio484697_playlist.json");

        Audio484697_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stored names are turned back into enum values; valueOf accepts only exact constant names.
     * The playlist, then the service, then OFF are consulted only when no preferences object is
     * available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(value);
        }
        if ( result == null ) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if ( audioService != null ) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, falling back to the playlist, the service
     * and finally SEQUENTIAL when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(value);
        }
        if ( result == null ) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if ( audioService != null ) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Handles the options menu: goto_current_track only shows the no_current_track toast; the
     * three repeat items need a displayed list; stop goes straight to the service; refresh saves
     * the scroll row and expands. Items not handled here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.goto_current_track: {
                String status = getString(R.string.no_current_track);
                Toast.makeText(this, status, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.repeat_mode_off: {
                if ( playlist != null ) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    String message = null;
                    setRepeatMode(newMode,message);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if ( playlist != null ) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    String message = null;
                    setRepeatMode(newMode,message);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if ( playlist != null ) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    String message = null;
                    setRepeatMode(newMode,message);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.share: {
                String message = "";

                // The service's now-playing text is preferred unless it is empty or no_track, and
                // the playing item's URI is appended when it should be shared. Without a track the
                // displayed list's current item is described instead, and an empty result falls
                // back to the default station name.
                if ( audioService != null && audioService.hasTrack() ) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)) ) {
                        message = getString(R.string.listening_to, trackTitle);
                    }


                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.shouldShareUrl()) {

                        if ( message.length() > 0 ) {
                            message += " ";
                        }
                        message += trackItem.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,StationNames.getName(this,accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = null;
                setPlaylistMode(newMode,message);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                String message = null;
                setPlaylistMode(newMode,message);
                handled = false;
                break;
            }

            case R.id.stop: {
                AudioService s = audioService;
                if ( s != null ) {
                    Intent intent = new Intent(s.getStopAction(), null, this, s.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                break;
            }

            default:
                handled = false;
                break;


        }

        if (!handled) {
            boolean result = super.onOptionsItemSelected(item);
            if ( result ) {
                handled = true;
            }
        }

        return handled;

    }

    /**
     * Checks the shuffle and repeat radio entries that match the stored modes each time the menu
     * opens; the first local is reused for the repeat submenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if ( shuffleModeMenuItem != null ) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if ( subMenu != null ) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int defaultMenuId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    defaultMenuId = R.id.shuffle_mode_on;
                }
                shuffleModeMenuItem = subMenu.findItem(defaultMenuId);
                if ( shuffleModeMenuItem != null ) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }

        shuffleModeMenuItem = menu.findItem(R.id.repeat_mode);
        if ( shuffleModeMenuItem != null ) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if ( subMenu != null ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int defaultMenuId = R.id.repeat_mode_off;
                switch ( repeatMode ) {
                    case ONE_TRACK:
                        defaultMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        defaultMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                shuffleModeMenuItem = subMenu.findItem(defaultMenuId);
                if ( shuffleModeMenuItem != null ) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fensaza.threedeesound.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fensaza.threedeesound.SetRingtoneService.ERROR".equals(action)) {
            }
        }


    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * list, give it the stored modes, sync the service and redraw; LOADED also saves the list and
     * refreshes controls, and EXPANDED stops the spinner. NOT_LOADED falls back to expanding, and
     * ERROR stops the spinner only for an expand failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fensaza.threedeesound.Audio484697.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // list shown until now. A service with no list counts as the same.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio484697_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // A service that held nothing or the old list switches to the new instance; a
                    // service playing another list keeps it.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    AudioService s = audioService;
                    if (s != null && isPlayingCurrentPlaylist() && s.getState() == AudioService.PlayerState.Paused) {
                        startStatusBlink();
                    }
                }
            } else if ("com.fensaza.threedeesound.Audio484697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fensaza.threedeesound.Audio484697.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same comparison as for LOADED, taken before the displayed list changes.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio484697_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                }
                stopRefreshAnimation();
            } else if ("com.fensaza.threedeesound.Audio484697.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.fensaza.threedeesound.Audio484697.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be the name of a PlaylistStatus constant for valueOf to
                // accept it.
                String value = intent.getStringExtra("com.fensaza.threedeesound.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }


    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Mirrors playback broadcasts in the controls, but only while the service is playing this
     * screen's list; broadcasts about other lists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ( !isPlayingCurrentPlaylist() ) {
                return;
            }
            if ("com.fensaza.threedeesound.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter;
                String stateString = intent.getStringExtra("com.fensaza.threedeesound.extra.STATE");
                // The STATE extra must hold a PlayerState name for valueOf to accept it.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
                switch (playerState) {
                    case Stopped:
                        resetPosition();
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        // Stop all previous track titles from showing in the current track area
                        // when Stop is requested.
                        if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new title and the pause button, resets the bar to zero
                    // and ends any blink before playback starts.
                    case Preparing:
                        {
                            AudioService s = audioService;
                            if (s != null) {
                                setTrackTitle(s.getNowPlayingText());
                            }
                        }
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if ( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // updateControls sizes the bar to the new duration and starts the
                        // once-a-second updater.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so the row of the current track shows
                // the new state.
                adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fensaza.threedeesound.broadcast.POSITION_CHANGED".equals(action)) {
                if ( seekBar != null ) {
                    // A missing position extra is treated as 0.
                    int seekPosition = intent.getIntExtra("com.fensaza.threedeesound.extra.SEEK_POSITION",0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.fensaza.threedeesound.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fensaza.threedeesound.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, any other title already shown is
                // blanked instead, so text announced after a stop does not bring an old title
                // back.
                if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ( audioService != null && audioService.getState() == AudioService.PlayerState.Stopped ) {
                    if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.fensaza.threedeesound.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.fensaza.threedeesound.broadcast.ERROR".equals(action)) {
                // Error messages take over the title area; a missing message leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.fensaza.threedeesound.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }

    }

    // Brings the cache state of every playlist track in line with the files on disk and the player.
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Every piece of state is read through this reference; it must be set before the task
         * runs.
         */
        Audio484697 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ( playlist != null && activity.audioCacheService != null ) {
                boolean cachingEnabled = NetworkUtils.isAvailable();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                if ( activity.audioService != null ) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Only a track of the list the service is playing can be the current one.
                    // Otherwise each row is compared with AudioItem.empty().
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop ends early when the task is cancelled, leaving later rows
                    // untouched.
                    for ( int i = 0; i < count && !isCancelled(); i++ ) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if ( trackItem != null ) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameTrack(currentItem);
                            if ( activity.audioCacheService.isTracked(uri) ) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if ( cacheItem.cached ) {
                                    // With networking unavailable a cached file counts as absent,
                                    // so every cached flag is cleared on this pass.
                                    if ( !(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) ) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    if ( cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName) ) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED items start downloading only when downloads are allowed
                                // and the track is a downloadable file; a PLAYING or STREAMING
                                // state on any row that is not the current track of this list
                                // becomes STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if ( autoDownload && status == CacheItem.CacheState.QUEUED ) {
                                    if ( trackItem.isDownloadable() && !trackItem.type.isLiveStream() ) {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                }
                                else if ( (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent) ) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and is left as it is when the player is neither.
                            if ( playingThisPlaylist && isCurrent ) {
                                CacheItem.CacheState newStatus;
                                if ( activity.audioService.isPlaying() ) {
                                    if ( activity.audioService.isStreaming() ) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if ( !activity.audioService.isPaused() ) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service only the cached flags are reconciled; play states are
                    // left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for ( int i = 0; i < count && !isCancelled(); i++ ) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if ( trackItem != null ) {
                            String uri = trackItem.uri;
                            if ( activity.audioCacheService.isTracked(uri) ) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if ( cacheItem.cached ) {
                                    // A cached item whose file is still present needs no change
                                    // and does not mark the list as changed.
                                    if ( cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName) ) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                        continue;
                                    }
                                    if ( cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName) ) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if ( !isCancelled() && changed && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Fills the info fields from tag data and swaps the progress dialog (id 3,
     * DIALOG_FETCHING_INFO) for the info dialog (id 2, DIALOG_TRACK_INFO). The title always comes
     * from the item and the description from the item; missing tag data leaves artist, album and
     * year empty. It calls the dialog methods with no handler post, so it must be called on the
     * main thread.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        final AudioItem item;
        final Audio484697 owner;

        TrackInfoCallback(Audio484697 audio484697,
                AudioItem audioitem) {
            owner = audio484697;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            owner.removeDialog(3);
            owner.trackInfoTitle = item.title;
            if (trackinfo != null) {
                owner.trackInfoArtist = trackinfo.artist;
                owner.trackInfoAlbum = trackinfo.album;
                owner.trackInfoYear = trackinfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.showingTrackInfo = true;
            owner.showDialog(2);

        }
    }

    /**
     * Posted to the main thread to close the progress dialog (id 3) and report with a long toast
     * that no track information could be read.
     */
    static final class TrackInfoErrorTask implements Runnable {
        final Audio484697 owner;

        TrackInfoErrorTask(Audio484697 audio484697) {
            owner = audio484697;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
