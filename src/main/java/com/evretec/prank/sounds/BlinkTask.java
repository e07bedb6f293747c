package com.evretec.prank.sounds;

/**
 * Made with the toggle that would blink a view; the screen keeps one but never runs it.
 */
final class BlinkTask {

    /**
     * Keeps no reference to the toggle, so it cannot hold the view alive.
     */
    BlinkTask(Runnable toggle) {
    }
}
