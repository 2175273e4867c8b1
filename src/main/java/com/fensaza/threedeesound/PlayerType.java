/*
 * STREAM is the only constant, so the ordinal passed is always 0.
 */
package com.fensaza.threedeesound;

/** How AudioService plays; the screens pass its ordinal as the PLAYER_TYPE extra. */
public enum PlayerType {
    STREAM
}
