/*
 * Robolectric tests of MainActivity's player, run against the fixture packs. Pack 0 holds Rain,
 * Wind and Birds, and pack 1 holds Traffic and Cafe. They cover restoring the saved sound, cover
 * image fallback, play, seek and pause through the shared service, and next and previous wrapping
 * across packs. They also cover flings and long press on the cover, the repeat and description
 * toggles, audio focus and headphone unplugging, the offline warning, and back with the drawer
 * open. Small helpers build touch events by hand and read the latest dialog.
 */
package com.garvevik.audiosoundsprojects;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

public class PlayerJobsTest extends AppTestBase {
    /**
     * missingSoundWarnsOnlyWhenOffline points the check port at a test server; this sets the
     * property back to the value the other tests run with.
     */
    @After
    public void restoreCheckPort() {
        System.setProperty("internetCheckPort", "9");
    }

    private static String name(MainActivity a) {
        return a.soundNameText.getText().toString();
    }

    private static int cover(MainActivity a) {
        return shadowOf(a.logoImageView.getDrawable()).getCreatedFromResId();
    }

    /**
     * Each call stamps a new down time and puts the event `after` ms later, at x with y fixed at
     * 100, without recycling the MotionEvent.
     */
    private static void touch(View v, int action, long after, float x) {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + after, action, x, 100, 0));
    }

    /**
     * Down, move and up 10 ms apart. A 250 px move in 20 ms gives the gesture detector a fast
     * fling, and the direction of x decides previous or next.
     */
    private static void fling(View v, float fromX, float toX) {
        touch(v, MotionEvent.ACTION_DOWN, 0, fromX);
        touch(v, MotionEvent.ACTION_MOVE, 10, (fromX + toX) / 2);
        touch(v, MotionEvent.ACTION_UP, 20, toX);
    }

    /**
     * The chooser is an androidx AlertDialog, so the cast fails if the latest dialog is of another
     * kind.
     */
    private static ListView chooser() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return ((androidx.appcompat.app.AlertDialog) d).getListView();
    }

    /**
     * Matches only a framework AlertDialog that is showing and titled exactly "No Internet".
     */
    private boolean noInternetShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() && "No Internet".equals(shadowOf((AlertDialog) d).getTitle().toString());
    }

    @Test
    public void startRestoresTheLastSoundWithTitleDescriptionToolbarAndAdsItem() {
        // Position 2 of pack 0 is Birds, so the title, the toolbar title and the description must
        // all follow it.
        MainActivity a = startMain(0, 2);
        assertEquals("Birds", name(a));
        assertEquals("Birds", a.getTitle().toString());
        assertEquals("Birds", ((Toolbar) a.findViewById(R.id.menu_toolbar)).getTitle().toString());
        assertEquals("Birds at dawn.", a.infoText.getText().toString());
        assertTrue(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_removeAds).isVisible());
    }

    /** Cover: the sound's own image, else the pack's d00, else the app's d00. */
    @Test
    public void coverFallsBackFromSoundToPackToAppImage() {
        MainActivity a = startMain(0, 0);
        assertEquals(R.drawable.pack1d1, cover(a));
        // Wind has no image of its own, so the pack-level image is expected.
        a.nextButton.performClick();
        assertEquals(R.drawable.pack1d00, cover(a));
        // The second previous wraps from Rain to Cafe, the last sound of pack 1, where neither the
        // sound nor its pack has an image; this leaves the app-wide one.
        a.previousButton.performClick();
        a.previousButton.performClick();
        assertEquals(R.drawable.d00, cover(a));
    }

    @Test
    public void playShowsProgressSeeksAndPauses() {
        MainActivity a = startMain(0, 0);
        a.playButton.performClick();
        assertTrue(service.isPlaying());
        assertEquals(R.drawable.pause, drawableOf(a.playButton));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second the position text may still show 0:00 or already 0:01, depending on
        // when the update ran, so both are accepted.
        assertTrue(a.positionText.getText().toString().matches("0:0[01]"));
        assertEquals("0:05", a.durationText.getText().toString());
        SeekBar bar = a.findViewById(R.id.playerSeekBar);
        // Progress 50 of the 5 s media. The whole-second rule gives 5 × 50 / 100 = 2 s, so the
        // service must report 2000, not 2500.
        bar.setProgress(50);
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        ShadowLooper.idleMainLooper();
        assertEquals(2000, service.getCurrentPosition());
        a.playButton.performClick();
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.play, drawableOf(a.playButton));
    }

    @Test
    public void playPlaysTheDownloadedFile() throws Exception {
        // The file name for pack 1, position 1 is pack2s2, with one-based numbers. An empty file
        // is enough because the media shadow reports 5 s for any source.
        assertTrue(new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "pack2s2.mp3").createNewFile());
        MainActivity a = startMain(1, 1);
        a.playButton.performClick();
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextAndPreviousWrapAcrossPacks() {
        // Birds is the last sound of pack 0, so next moves into pack 1 at Traffic.
        MainActivity a = startMain(0, 2);
        a.nextButton.performClick();
        assertEquals("Traffic", name(a));
        // Traffic, then Cafe, then wrap from the last sound of pack 1 back to pack 0 position 0,
        // Rain.
        a.nextButton.performClick();
        a.nextButton.performClick();
        assertEquals("Rain", name(a));
        // Previous from the first sound wraps backwards to the last sound of the last pack, and
        // soundPack must follow the move.
        a.previousButton.performClick();
        assertEquals("Cafe", name(a));
        assertEquals(1, a.soundPack);
    }

    /** Flings on the cover move the sound; playback goes on only if it was playing. */
    @Test
    public void flingsMoveTheSoundAndKeepPlaybackStateOnly() {
        MainActivity a = startMain(0, 1);
        // Wind is playing before the fling, so the move to the new sound must keep it playing.
        a.playButton.performClick();
        // A finger moving right steps to the previous sound: Wind to Rain.
        fling(a.logoImageView, 50, 300);
        assertEquals("Rain", name(a));
        assertTrue(service.isPlaying());
        a.playButton.performClick();
        // A finger moving left steps to the next sound. Playback was paused just before, so it
        // must stay stopped.
        fling(a.logoImageView, 300, 50);
        assertEquals("Wind", name(a));
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.play, drawableOf(a.playButton));
        // With the description shown in place of the cover, flings on touchLayout still move the
        // sound.
        a.adButton.performClick();
        fling(a.findViewById(R.id.touchLayout), 300, 50);
        assertEquals("Birds", name(a));
    }

    @Test
    public void stopButtonAndLongPressOpenTheSoundChooser() {
        MainActivity a = startMain(0, 0);
        a.stopButton.performClick();
        ListView list = chooser();
        // The chooser lists the current pack's three sounds.
        assertEquals(3, list.getCount());
        list.performItemClick(null, 2, 2);
        assertEquals(2, a.soundPosition);
        assertEquals("Birds", name(a));
        // A down event with no up, followed by a second of looper time, passes the long-press
        // timeout. The reopened chooser marks the current sound as checked.
        touch(a.logoImageView, MotionEvent.ACTION_DOWN, 0, 100);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, chooser().getCheckedItemPosition());
    }

    @Test
    public void repeatButtonTogglesIconAndToast() {
        MainActivity a = startMain(0, 0);
        // shareButton is the view that toggles repeat, as the icon and toast checks show.
        a.shareButton.performClick();
        assertEquals(R.drawable.repeat_on, drawableOf(a.shareButton));
        assertEquals("Repeat on", ShadowToast.getTextOfLatestToast());
        a.shareButton.performClick();
        assertEquals(R.drawable.repeat_off, drawableOf(a.shareButton));
        assertEquals("Repeat off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void descriptionButtonSwapsCoverAndText() {
        MainActivity a = startMain(0, 0);
        a.adButton.performClick();
        assertEquals(View.GONE, a.logoImageView.getVisibility());
        assertEquals(View.VISIBLE, a.infoText.getVisibility());
        a.adButton.performClick();
        assertEquals(View.VISIBLE, a.logoImageView.getVisibility());
        assertEquals(View.GONE, a.infoText.getVisibility());
    }

    /** Focus gain resumes only what focus loss paused. */
    @Test
    public void focusLossPausesAndGainResumesOnlyWhatItPaused() {
        MainActivity a = startMain(0, 0);
        // Uses the listener from the audio focus request made at startup.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        a.playButton.performClick();
        // Focus loss pauses, and the later gain resumes because the loss caused that pause.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        // After the user pauses, a focus gain must not restart playback.
        a.playButton.performClick();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPlaying());
    }

    @Test
    public void headphonesUnpluggedPausePlayback() {
        MainActivity a = startMain(0, 0);
        a.playButton.performClick();
        // The noisy broadcast is delivered on the main looper, so idling is needed before the
        // pause and the play icon are checked.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.play, drawableOf(a.playButton));
    }

    /** A sound neither bundled nor downloaded warns only when the check finds no connection. */
    @Test
    public void missingSoundWarnsOnlyWhenOffline() throws Exception {
        // Port 0 lets the system pick a free port, and the backlog is 1. While the socket is open,
        // the internet check's connection succeeds.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        System.setProperty("internetCheckPort", String.valueOf(server.getLocalPort()));
        MainActivity a = startMain(1, 0);
        // Traffic to Cafe. Cafe is neither bundled nor downloaded, but the check still connects,
        // so no warning appears.
        a.nextButton.performClick();
        assertFalse(noInternetShown());
        // Closing the server makes the next check fail to connect. Stepping away and back repeats
        // the check for Cafe, and this time the warning must show.
        server.close();
        a.previousButton.performClick();
        a.nextButton.performClick();
        assertTrue(noInternetShown());
    }

    /** Robolectric draws no frames, so the test gives the drawer's closing slide its frame (computeScroll). */
    @Test
    public void backClosesTheDrawerFirstThenLeaves() {
        MainActivity a = startMain(0, 0);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        a.onBackPressed();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first back only starts the closing slide. The activity must still be alive, and only
        // the second back finishes it.
        drawer.computeScroll();
        ShadowLooper.idleMainLooper();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
