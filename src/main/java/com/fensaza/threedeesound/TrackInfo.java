/*
 * Each tag starts as an empty string rather than null.
 */
package com.fensaza.threedeesound;

/** A file's tags. */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
