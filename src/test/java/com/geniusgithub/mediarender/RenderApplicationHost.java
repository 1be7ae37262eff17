/*
 * Keeps one test blocked so that the application Robolectric boots for it keeps serving. The test
 * never passes or fails on its own.
 */
package com.geniusgithub.mediarender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: Robolectric, the app's host here, creates RenderApplication from the manifest,
 * whose proxy then serves on port 8901 until this run is stopped.
 * Run by hand with: mvn -q test -Dtest=RenderApplicationHost (a plain test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class RenderApplicationHost {
    @Test
    public void serveUntilStopped() throws InterruptedException {
        System.out.println("RenderApplication is running: the proxy listens on http://localhost:8901 (Ctrl-C stops it)");
        // Long.MAX_VALUE milliseconds never elapse in practice, so only an interrupt, which ends
        // the test with an exception, or stopping the JVM ends the wait.
        Thread.sleep(Long.MAX_VALUE);
    }
}
