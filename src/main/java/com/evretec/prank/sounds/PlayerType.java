/*
 * Player kinds read from preferences; only streaming exists.
 */
package com.evretec.prank.sounds;

public enum PlayerType {
    STREAM
}
