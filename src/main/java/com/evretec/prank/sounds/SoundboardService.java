package com.evretec.prank.sounds;

/**
 * The playback service that the soundboard screen binds: AudioService under the soundboard's
 * own actions.
 */
public class SoundboardService extends AudioService {

    @Override
    protected String getActionPrefix() {
        // Every action of the soundboard's player carries this prefix, ending in a dot.
        return "com.evretec.prank.sounds.soundboard.action.";
    }
}
