/*
 * Handles one intent at a time on IntentService's worker thread. It reads the track, folder and
 * sound-type extras and writes a copy of the track into the matching public sound folder. It then
 * registers the copy in the media store, flagged as that kind of sound, and makes the resulting
 * uri the system default. From API 29 the media store entry is created first and the bytes are
 * written through it; below that, the file is written directly and then inserted by its path.
 * Either way, one local broadcast reports the outcome and always carries the requested type.
 */
package com.fensaza.threedeesound;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound (RINGTONE_TYPE, as
 * RingtoneManager's types): it adds the track (AUDIO_ITEM; an asset of AUDIO_FOLDER, or a remote
 * file) to the media store as that kind of sound, copied to the public folder for it, and sets it. It answers RINGTONE_SET with the sound's uri, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of every extra name and reply action.
     */
    private static final String PREFIX = "com.fensaza.threedeesound.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // An intent without a type asks for a ringtone.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Receivers must list CATEGORY_DEFAULT in their filter to get this reply.
        final Intent reply = new Intent().addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // The file name is whatever follows the last slash, e.g. sounds/bell.mp3 gives
            // bell.mp3; a uri with no slash is used whole, since lastIndexOf gives -1 and
            // substring starts at 0.
            final String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            // Any type other than alarm or notification, ringtone included, goes to the ringtones
            // folder.
            final String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(item.uri));
            // Exactly one of the three flags is true for the three known types; for any other type
            // all are false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            final Uri uri;
            if (Build.VERSION.SDK_INT >= 29) {
                // The media store keeps the file: the copy goes through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                // Inserted before writing, because the store returns the uri whose output stream
                // receives the bytes.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException(getString(R.string.error_media_store));
                }
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copy(item, folder, out);
                }
            } else {
                final File folderFile = Environment.getExternalStoragePublicDirectory(dir);
                // Creates the folder when it is missing; failing to create it ends in an ERROR
                // reply naming the folder.
                if (!folderFile.isDirectory() && !folderFile.mkdirs()) {
                    throw new IOException(getString(R.string.error_no_folder, folderFile));
                }
                final File file = new File(folderFile, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(item, folder, out);
                }
                // Older stores find the file through its absolute path in DATA, so the copy is
                // written before the insert.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException(getString(R.string.error_media_store));
                }
            }
            // Only reached after a successful copy and insert, so a failure leaves the default
            // sound unchanged.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply.setAction(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_URI", uri.toString());
        } catch (final IOException | RuntimeException e) {
            reply.setAction(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        // Both kinds of reply carry the type, so a listener can tell which sound the answer is
        // for.
        reply.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The type its file name gives, audio/mpeg where it gives none. */
    private static String mimeType(final String uri) {
        // The extension comes from the uri and is lowercased, so BELL.MP3 looks up mp3.
        final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri).toLowerCase());
        return type != null ? type : "audio/mpeg";
    }

    private void copy(final AudioItem item, final String folder, final OutputStream out) throws IOException {
        // Assets are opened under the asset folder when one is given, e.g. folder tones and uri
        // bell.mp3 opens tones/bell.mp3; anything that is not an asset is fetched from its URL.
        try (InputStream in = item.isAsset()
            ? getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri)
            : new URL(item.uri).openStream()) {
            final byte[] buffer = new byte[16384];
            // Copies in 16 KB chunks until read reports the end of the stream with -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
