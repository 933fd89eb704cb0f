package com.pelratix.bride;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: starts MainActivity under Robolectric twice, as a relaunch, lets its updater run, and shows the page each start serves. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        for (int run = 1; run <= 2; run++) {
            MainActivity a = MainActivityTest.start().get();
            String page = MainActivityTest.body(MainActivityTest.get(a, "/"));
            System.out.println("start " + run + ": " + MainActivityTest.web(a).getLastLoadedUrl() + " serves: " + page.replaceAll("(?s).*<title>(.*?)</title>.*", "$1"));
        }
    }
}
