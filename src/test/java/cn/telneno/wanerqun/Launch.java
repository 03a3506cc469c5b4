package cn.telneno.wanerqun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: runs MainActivity under Robolectric and prints the page the web view opened. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() {
        AppStart.start();
        // Only prints the URL and asserts nothing, so it passes whatever page opened.
        System.out.println("web view loaded: " + AppStart.loadedUrl());
    }
}
