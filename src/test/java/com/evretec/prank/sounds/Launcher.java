package com.evretec.prank.sounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here, and prints what the screen shows. Kept out of
 * the default test run: `mvn -B test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * Prints only and asserts nothing, so it passes whenever the screen starts.
     */
    @Test
    public void start() throws Exception {
        ScreenHost host = new ScreenHost();
        Audio364136 screen = host.start();
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        for (String row : host.rows()) {
            System.out.println("  " + row);
        }
    }
}
