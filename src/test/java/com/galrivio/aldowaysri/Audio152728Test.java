/*
 * Robolectric tests drive the Audio152728 screen together with its AudioService. They cover the
 * track list, the play controls, repeat and shuffle modes that outlast the screen, the track info
 * dialog with tags and with Shoutcast stats served by a LocalServer, the permission steps before a
 * track becomes a system sound, sharing, and recreation. setUp gives every media player a 60
 * second length and builds a resumed screen; each test then acts, calls host.settle and asserts.
 * reopen and recreate replace only the screen while the same host stays, which is how state kept
 * across screens is checked.
 */
package com.galrivio.aldowaysri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.os.Process;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.app.ProgressDialog;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Audio152728Test {

    private SystemHost host;
    private ActivityController<Audio152728> controller;
    private Audio152728 screen;

    @Before
    public void setUp() {
        // Every source reports 60000 ms, which formatTime turns into 60 s, that is 1 minute and 0
        // seconds, shown as "1:00".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new SystemHost();
        controller = Robolectric.buildActivity(Audio152728.class).setup();
        screen = controller.get();
        host.settle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.close();
    }

    /**
     * Measuring with 0 specs and laying out at 480 by 800 makes the RecyclerView create its rows,
     * so getChildAt can find them.
     */
    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void theScreenOpensWithItsTitleTracksAndControls() {
        assertEquals("Audio Player", screen.getTitle().toString());
        RecyclerView list = list();
        // The rows, in order, are the asset "Tone", the remote tone and the live stream, which is
        // how the other tests index them.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Tone", ((TextView) list.getChildAt(0).findViewById(R.id.title_text)).getText().toString());
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * settle follows every click so that the service and the views have updated before the asserts
     * run.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    @Test
    public void aTappedTrackPlaysAndTheButtonsActOnTheService() {
        AudioService service = host.service(AudioService.class);
        list().getChildAt(1).performClick();
        host.settle();
        assertEquals("Remote tone", text(R.id.track_title));
        assertTrue(service.isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Three seconds of main looper time let the position updates run: the seek bar, counted in
        // milliseconds, passes 2000 and the current time starts with 0:0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(text(R.id.time_current).startsWith("0:0"));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Next from the remote tone reaches the live stream, the third row, and prev goes back to
        // the remote tone.
        click(R.id.next);
        assertEquals("Live stream", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Remote tone", text(R.id.track_title));
        click(R.id.stop);
        assertTrue(service.isStopped());

        // With another list in the service, next moves this list's selection, which play then plays.
        service.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
        click(R.id.next);
        assertTrue(service.isStopped());
        click(R.id.play);
        assertEquals("Live stream", text(R.id.track_title));
    }

    private int drawableOf(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private ColorFilter tintOf(int id) {
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    @Test
    public void shuffleAndRepeatCycleTheirModesAndLastAcrossARestart() {
        // The tint before any click stands for the off state in all later comparisons.
        ColorFilter off = tintOf(R.id.indicator_repeat);
        // Repeat cycles from off to one track, to all tracks and back to off, each step with its
        // own toast and icon.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
        assertNotEquals(off, tintOf(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableOf(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, tintOf(R.id.indicator_repeat));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, tintOf(R.id.indicator_shuffle));

        // The menu sets a mode directly; reopen then builds a new screen, which must show the
        // stored repeat icon and shuffle tint.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
        reopen();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
        assertNotEquals(off, tintOf(R.id.indicator_shuffle));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(off, tintOf(R.id.indicator_shuffle));
        list().getChildAt(0).performClick();
        host.settle();
        // Playing a track passes the stored repeat mode on to the service.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
    }

    private void chooseFromContextMenu(int position, String title) {
        TestSupport.choose(screen, TestSupport.contextMenu(list().getChildAt(position)), title);
        host.settle();
    }

    /**
     * Polls up to 250 times, 20 ms apart, about 5 seconds in all, idling the main looper each
     * round so results posted by background tasks get delivered; the final assert fails the test
     * on a timeout.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Only the screen is replaced; the host and its service stay as they are.
     */
    private void reopen() {
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio152728.class).setup();
        screen = controller.get();
        host.settle();
    }

    private String dialogText(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view reads as "(hidden)", which tells it apart from a visible view with empty
        // text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    private boolean infoShown() {
        // The info dialog is a support AlertDialog, unlike the ProgressDialog shown while it
        // loads.
        return ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatsAndTellsOfAFailedFetch() throws Exception {
        // Every file descriptor source is keyed as "asset", so metadata added under that key
        // reaches the asset track; only an artist is given, so the album row stays hidden.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        chooseFromContextMenu(0, "Track info");
        await(this::infoShown);
        assertEquals("Tone", dialogText(R.id.title_text));
        assertEquals("Ann", dialogText(R.id.artist_text));
        assertEquals("(hidden)", dialogText(R.id.album_text));
        assertEquals("(hidden)", dialogText(R.id.shoutcast_text));
        // Robolectric prepares a managed dialog only when it creates it: each part has a new screen.
        reopen();
        // The remote track is read by its URL, so its metadata is keyed by that URL.
        ShadowMediaMetadataRetriever.addMetadata(LocalServer.BASE + "/audio/remote.wav",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hits");
        chooseFromContextMenu(1, "Track info");
        await(this::infoShown);
        assertEquals("Hits", dialogText(R.id.album_text));
        assertEquals("(hidden)", dialogText(R.id.artist_text));
        reopen();

        try (LocalServer server = new LocalServer()) {
            // This parses as 3 current listeners, status 1, peak 7, max 100, 2 unique, bitrate 128
            // and the title; status 1 shows as online, and the title is added under the track's
            // name.
            server.serve("/7.html", "text/html", "<html><body>3,1,7,100,2,128,Band - Song</body></html>");
            chooseFromContextMenu(2, "Track info");
            await(this::infoShown);
            assertEquals("Live stream\n\nBand - Song", dialogText(R.id.title_text));
            assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 3 (2 unique)"));
            reopen();

            // The page has no seven comma-separated fields, so it is not stats: a toast reports
            // the failure and the screen keeps the page it read.
            server.serve("/7.html", "text/html", "<html><body>not stats</body></html>");
            chooseFromContextMenu(2, "Track info");
            await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("<html><body>not stats</body></html>", screen.lastHtml);

            // Holding the answer keeps the fetch in flight, so the progress dialog is still up
            // when it is cancelled.
            CountDownLatch release = new CountDownLatch(1);
            server.hold("/7.html", release);
            chooseFromContextMenu(2, "Track info");
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            progress.cancel();
            release.countDown();
            // After the release the late answer has time to arrive; the same progress dialog still
            // being the latest shows that no info dialog followed, and the pending item must be
            // cleared.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowDialog.getLatestDialog() == progress && screen.pendingTrackInfoItem == null);
        }
    }

    private void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        host.settle();
    }

    /**
     * MODE_ERRORED stands for a refused write-settings permission and MODE_ALLOWED for a granted
     * one.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void aTrackIsSetAsASoundOnceThePermissionsAreGiven() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        chooseFromContextMenu(0, "Set as alarm sound");
        // Without the settings permission the screen explains first, and the positive button opens
        // the system settings for a result.
        assertEquals("Allow this app to change system settings to set the sound.", dialogText(android.R.id.message));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        allowWriteSettings(true);
        // Coming back with the permission granted moves on to the storage request.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        // A refused storage request leaves the alarm sound unset.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        host.settle();
        assertEquals(null, Settings.System.getString(screen.getContentResolver(), Settings.System.ALARM_ALERT));

        shadowOf(screen.getApplication()).grantPermissions(STORAGE);
        // With both permissions granted the copy runs, and the alarm setting then points at a
        // media store uri.
        chooseFromContextMenu(0, "Set as alarm sound");
        String alarm = Settings.System.getString(screen.getContentResolver(), Settings.System.ALARM_ALERT);
        assertTrue(alarm, alarm.startsWith("content://media/"));
        try (InputStream copy = screen.getContentResolver().openInputStream(Uri.parse(alarm))) {
            // The copy must hold all 8044 bytes of the source track.
            assertEquals(8044, copy.readAllBytes().length);
        }

        shadowOf(screen.getApplication()).denyPermissions(STORAGE);
        // With a rationale due, a dialog comes first, and its positive button asks again with
        // request code 2.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        chooseFromContextMenu(0, "Set as notification sound");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);

        shadowOf(screen.getApplication()).grantPermissions(STORAGE);
        // A live stream, unmounted storage and a device without a phone each stop the ringtone
        // path: the first two with a toast, the last by leaving the entry out of the menu.
        chooseFromContextMenu(2, "Set as ringtone");
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        chooseFromContextMenu(0, "Set as ringtone");
        assertEquals("No external storage to set the ringtone", ShadowToast.getTextOfLatestToast());
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(TestSupport.titles(TestSupport.contextMenu(list().getChildAt(0))).contains("Set as ringtone"));
    }

    private String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tracksAndWhatPlaysAreShared() {
        // A row's share text holds the track's title and its URL.
        chooseFromContextMenu(1, "Share");
        assertEquals("Listening to Remote tone http://127.0.0.1:18089/audio/remote.wav", sharedText());
        // The menu shares the app's name while nothing has played, and the track's title once one
        // has.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Aldowaysri", sharedText());
        list().getChildAt(0).performClick();
        host.settle();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone", sharedText());
    }

    @Test
    public void theOptionsMenuStopsAndTheTrackInfoOutlivesARecreation() throws Exception {
        list().getChildAt(0).performClick();
        host.settle();
        // Stopping from the menu clears the title, and the menu then offers no refresh item.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(host.service(AudioService.class).isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(null, shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));

        chooseFromContextMenu(1, "Track info");
        await(this::infoShown);
        // recreate rebuilds the screen from its saved state, and the open info dialog, its title
        // and the list all come back.
        controller.recreate();
        screen = controller.get();
        host.settle();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Remote tone", screen.trackInfoTitle);
        assertEquals(3, list().getAdapter().getItemCount());
    }
}
