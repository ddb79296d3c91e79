package com.galrivio.aldowaysri;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a screen when run, for what has to wait, such as an ad.
 */
public class ActivityLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
