/*
 * Fetches a live stream's status page from the stream's host and records the url, a status code
 * and a failure text in fields, which onPostExecute then reports. It calls onResponse first with
 * the code, then either onInfoLoaded with the parsed status or onError with a message built from
 * the failure text. The code is the HTTP status on success, or one of the negative ERROR_
 * constants, so a listener can tell the failures apart.
 */
package com.fensaza.threedeesound;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page (/7.html on the stream's host). Its
 * listener hears how the request went, then the status, or the error.
 */
public class DataLoader extends TrackInfoTask<String, ShoutcastInfo> {
    /** The server could not be reached or read. */
    public static final int ERROR_CONNECTION = -1;
    /** The server answered with an HTTP error. */
    public static final int ERROR_HTTP = -2;
    /** The page the server sent is not a status page. */
    public static final int ERROR_NOT_STATUS = -3;

    public interface ItemListener {
        void onInfoLoaded(ShoutcastInfo info);

        /** The stream's url and the HTTP status, or one of the ERROR_ codes; before the result. */
        default void onResponse(String url, int code) {
        }

        /** There is no status; a listener that doesn't say otherwise is told a null one. */
        default void onError(String url, String message) {
            onInfoLoaded(null);
        }

        /** The lookup was cancelled. */
        default void onCancel() {
        }
    }

    private final ItemListener listener;
    /**
     * Set by doInBackground and read by onPostExecute, so each lookup needs its own DataLoader.
     */
    private String url;
    private int code;
    private String failure;

    public DataLoader(final ItemListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(final String... urls) {
        url = urls[0];
        final Uri stream = Uri.parse(url);
        try {
            final HttpURLConnection c = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html").openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            // Servers send the page only to browsers.
            c.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // The real status survives only in the failure text, for example "404 Not
                    // Found"; the code that is reported becomes ERROR_HTTP.
                    failure = code + " " + c.getResponseMessage();
                    code = ERROR_HTTP;
                    return null;
                }
                try (InputStream in = c.getInputStream()) {
                    final ShoutcastInfo info = ShoutcastInfo.parse(Playlist.readAll(in));
                    // A null parse is taken to mean the page is not a status page. Until this
                    // point the code still holds 200.
                    if (info == null) {
                        failure = ThreeDeeSoundApplication.getContext().getString(R.string.error_not_a_status_page);
                        code = ERROR_NOT_STATUS;
                    }
                    return info;
                }
            } finally {
                c.disconnect();
            }
        } catch (final IOException | IllegalArgumentException e) {
            failure = e.toString();
            code = ERROR_CONNECTION;
            return null;
        }
    }

    @Override
    protected void onPostExecute(final ShoutcastInfo info) {
        // onResponse always comes before the result or the error.
        listener.onResponse(url, code);
        if (info != null) {
            listener.onInfoLoaded(info);
        } else {
            listener.onError(url, ThreeDeeSoundApplication.getContext().getString(R.string.error_stream_status, failure));
        }
    }

    @Override
    protected void onCancelled() {
        listener.onCancel();
    }
}
