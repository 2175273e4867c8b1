/*
 * Answers connectivity and storage questions through the application context, so callers need no
 * context of their own. Download permission builds on the connectivity check.
 */
package com.fensaza.threedeesound;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** Network and storage checks for code that has no context at hand. */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    private static ConnectivityManager manager() {
        return (ConnectivityManager) ThreeDeeSoundApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Whether the device has a connected network. */
    public static boolean isAvailable() {
        final NetworkInfo info = manager().getActiveNetworkInfo();
        // With no active network the info is null, which counts as unavailable.
        return info != null && info.isConnected();
    }

    /** Whether the shared storage that downloads and sounds go to is there. */
    public static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloads wait for a network that is not metered, such as Wi-Fi. */
    public static boolean isDownloadAllowed() {
        // Metering is asked about only after a connected network is found.
        return isAvailable() && !manager().isActiveNetworkMetered();
    }
}
