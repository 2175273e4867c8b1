/*
 * Maps a station id to a name from the station_names array resource.
 */
package com.fensaza.threedeesound;

import android.content.Context;

/** The names the app plays under, as a share's "listening to" names them. */
public final class StationNames {
    private StationNames() {
    }

    public static int getDefaultStationId(final Context context) {
        // Always 0, the first entry of that array.
        return 0;
    }

    /** The station's name; the app's name for an id that names none. */
    public static String getName(final Context context, final int id) {
        final String[] names = context.getResources().getStringArray(R.array.station_names);
        // E.g. -1, or an id equal to the array's length, falls back to the app's name.
        return id >= 0 && id < names.length ? names[id] : context.getString(R.string.app_name);
    }
}
