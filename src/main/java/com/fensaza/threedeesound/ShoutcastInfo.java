/*
 * Holds one reading of a stream server's comma-separated status line; parse builds a new instance
 * from a page, and empty() returns a shared instance for when nothing is known.
 */
package com.fensaza.threedeesound;

/**
 * A live stream's status, as its server's status page (/7.html) gives it: "current listeners,
 * status, peak listeners, max listeners, unique listeners, bitrate, song title".
 */
public class ShoutcastInfo {
    /**
     * Shared by every empty() call and created with zero counts and an empty title.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** 1 while the stream is on the air, 0 when it is not. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Starts empty, and parse only ever stores a trimmed string here.
     */
    private String songTitle = "";

    /** The one status that stands for none known. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** Reads a status page; null when it is not one. */
    static ShoutcastInfo parse(final String page) {
        final int start = page.indexOf("<body>");
        final int end = page.indexOf("</body>");
        // Missing tags, or a closing tag before the opening one, mean the page is not a status
        // page.
        if (start < 0 || end < start) {
            return null;
        }
        // Adding 6 skips the "<body>" tag itself; the limit of 7 keeps commas inside the song
        // title, e.g. 3,1,10,50,2,128,Song, Live gives the title "Song, Live".
        final String[] fields = page.substring(start + 6, end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            final ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (final NumberFormatException e) {
            return null;
        }
    }
}
