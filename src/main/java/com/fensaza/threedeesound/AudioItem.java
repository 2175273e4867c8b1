/*
 * Holds one playlist track: its uri, display text, optional tag fields and a TrackType that
 * decides how it plays, whether it can be cached and what a share names. Two items are the same
 * track when their uri and type match. toJson keeps only uri, title, description and type. The
 * Parcel form keeps every field in a fixed order that createFromParcel reads back.
 */
package com.fensaza.threedeesound;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** One track of a playlist: an asset file, a remote file or a live stream. */
public class AudioItem implements Parcelable {
    /** The kinds of entry that a playlist's track_types array names. */
    public enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * "asset", "file", "stream" or "playlist"; an M3U file is a playlist whatever its type
         * says, and an unknown type is an asset when the file is local, else a remote file.
         */
        static TrackType of(final String type, final String file) {
            if (file.toLowerCase().endsWith(".m3u")) {
                return PLAYLIST;
            }
            for (final TrackType t : values()) {
                if (t.name().equalsIgnoreCase(type.trim())) {
                    return t;
                }
            }
            return file.contains("://") ? FILE : ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String shoutcast;
    public TrackType type;

    public AudioItem(final String uri, final String title, final String description, final TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that stands for no track. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /** Whether both are the same track; false where either is missing. */
    public static boolean areSame(final AudioItem a, final AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    public boolean isSameTrack(final AudioItem other) {
        // Because && binds tighter than ||, identity alone is enough; otherwise uri and type must
        // both match. An equal uri with a different type is a different track.
        return other != null && (other == this || uri.equals(other.uri) && type == other.type);
    }

    /** A remote file can be downloaded into the cache; assets and live streams can't. */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /** A share names the uri of what plays from the network. */
    public boolean shouldShareUrl() {
        return type == TrackType.FILE || type == TrackType.STREAM;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
            .put("type", type.name());
    }

    /**
     * title and description fall back to an empty string when absent. A missing uri or type
     * throws, and so does a type that names no TrackType. Tag fields are not read, so they are
     * null after a JSON round trip.
     */
    static AudioItem fromJson(final JSONObject json) throws JSONException {
        return new AudioItem(json.getString("uri"), json.optString("title"), json.optString("description"),
            TrackType.valueOf(json.getString("type")));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(shoutcast);
        // type must be non-null here; createFromParcel passes this name to valueOf.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Reads must follow writeToParcel's order exactly. The constructor gets null for type,
            // which is set last because it was written last.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.shoutcast = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
