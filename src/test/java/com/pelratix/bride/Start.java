package com.pelratix.bride;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: starts MainActivity under Robolectric, lets its updater run, and shows the page it serves. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        MainActivity a = MainActivityTest.start().get();
        String page = MainActivityTest.body(MainActivityTest.get(a, "/"));
        System.out.println(MainActivityTest.web(a).getLastLoadedUrl() + " serves: " + page.replaceAll("(?s).*<title>(.*?)</title>.*", "$1"));
    }
}
