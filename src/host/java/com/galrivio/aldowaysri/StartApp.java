package com.galrivio.aldowaysri;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts a launcher screen of the app, Audio152728 unless another is named, under Robolectric,
 * which is its host here (see AppHost). It is not a test.
 */
public final class StartApp {

    private StartApp() {
    }

    public static void main(String[] args) {
        System.setProperty("startapp.screen", args.length > 0 && args[0].length() > 0 ? args[0] : "Audio152728");
        Result result = new JUnitCore().run(Request.method(AppHost.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
