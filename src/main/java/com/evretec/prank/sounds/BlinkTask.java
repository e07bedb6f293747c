package com.evretec.prank.sounds;

import android.os.Handler;

/**
 * Runs its toggle every half second once run, to blink a view.
 */
final class BlinkTask implements Runnable {

    private final Runnable toggle;
    private final Handler handler = new Handler();

    BlinkTask(Runnable toggle) {
        this.toggle = toggle;
    }

    @Override
    public void run() {
        toggle.run();
        handler.postDelayed(this, 500);
    }
}
