/*
 * Runs one launcher screen of the app under Robolectric and reports what it shows. start() puts
 * the server, mounted storage, media info and SystemHost in place before the activity is built,
 * because setup() runs the create, start and resume steps at once. It then alternates
 * SystemHost.settle() with real sleeps and main-looper idling, and afterwards reads the window's
 * decor view. printTexts walks that tree to print its texts, and the same tree is drawn into a
 * bitmap that is saved as a PNG.
 */
package com.galrivio.aldowaysri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.StubServer;

/**
 * The host's part in starting the app: serves the stub hosts of stubs/ on 127.0.0.1, plays the
 * device (mounted storage; every audio source plays for two minutes) and the system (SystemHost
 * runs the services the app starts and binds), launches the screen named by startapp.screen from
 * the manifest's launchers, lets it settle, then prints its visible texts and writes a PNG of it
 * to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("startapp.screen");
        Application app = RuntimeEnvironment.getApplication();
        try (StubServer server = new StubServer(new File("stubs/www"))) {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Every data source reports a duration of 120000 ms and a 100 ms preparation delay.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 100));
            SystemHost host = new SystemHost();

            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            String screen = null;
            for (ResolveInfo launcher : app.getPackageManager().queryIntentActivities(launch, 0)) {
                // Matching on "." plus the name means Audio152728 matches
                // com.galrivio.aldowaysri.Audio152728 but not a class named MyAudio152728; if
                // several launchers match, the last one wins.
                if (launcher.activityInfo.name.endsWith("." + name)) {
                    screen = launcher.activityInfo.name;
                }
            }
            if (screen == null) {
                throw new IllegalArgumentException(name + " is not a launcher screen of the app");
            }
            Activity activity = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class),
                    launch.setClassName(app, screen)).setup().get();
            // Thirty rounds of a 100 ms real sleep plus 100 ms of main-looper time give about
            // three seconds of both clocks. The sleep lets other threads run in real time, while
            // idleFor runs the main-thread messages they posted.
            for (int round = 0; round < 30; round++) {
                host.settle();
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }

            View root = activity.getWindow().getDecorView();
            System.out.println("Screen " + screen + " shows:");
            printTexts(root);
            // The target folder must already exist, since FileOutputStream does not create
            // folders.
            File png = new File("target", name + ".png");
            // The decor view must be laid out by now; a zero width or height makes createBitmap
            // throw. At xhdpi (density 2) the configured 360×640 dp screen is about 720×1280
            // pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the screen: " + png.getPath());
            host.close();
        }
    }

    /**
     * Prints in preorder, indented by two spaces. A view that is not VISIBLE is skipped together
     * with its whole subtree, and empty texts are skipped. Buttons and edit fields are TextViews,
     * so their texts print as well.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
