package com.galrivio.aldowaysri;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: no ad is loaded or shown, and an
 * interstitial request goes straight on to what was to follow the ad.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Would load a banner into the layout; shows none. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would show a full-screen ad before the launcher; runs the launcher. */
    public static void showInterstitial(Activity activity, ActivityLauncher launcher) {
        launcher.run();
    }

    /** Would forget the ads shown so far. */
    public static void reset() {
    }

    /** Would pause the ads of a stopped screen. */
    public static void onActivityStop(Activity activity) {
    }
}
