/*
 * Robolectric tests drive MainActivity, FavoritesActivity and the playback service through the
 * sleep timer, sound and list downloads, the drawer's similar-apps links, media buttons and track
 * wrapping. Time moves only when a test idles the paused main looper, so countdowns, dialogs and
 * download broadcasts run on demand with no real waiting. The download-progress polling is the
 * exception: it runs on a real thread, which the tests find by its stack and then join. Downloads
 * never really happen; a test sets a request's status on the shadow DownloadManager, creates the
 * expected file itself and then broadcasts completion by ID.
 */
package com.garvevik.audiosoundsprojects;

import static android.app.DownloadManager.*;
import static android.content.Context.DOWNLOAD_SERVICE;
import static android.content.DialogInterface.*;
import static android.os.Environment.*;
import static android.view.KeyEvent.*;
import static android.view.View.*;
import static java.time.Duration.ofSeconds;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.*;

public class TimerDownloadServiceTest extends AppTestBase {
    @Before
    public void mountStorage() {
        // Runs before every test so code that checks the storage state finds it mounted; the sound
        // files and the list file live under external storage.
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
    }

    /**
     * Advances the main looper's clock by s seconds and runs every task due by then; idle(0) runs
     * only the tasks already due.
     */
    private void idle(int s) {
        shadowOf(Looper.getMainLooper()).idleFor(ofSeconds(s));
    }

    /**
     * The open action must show a TimePickerDialog, as the latest dialog is cast to one.
     */
    private TimePickerDialog setTimer(Runnable open, int minute, int button) {
        open.run();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour 0 means the timer lasts just the given minutes; 1 gives a 60-second countdown, so
        // one second later the title shows 59 seconds left.
        d.updateTime(0, minute);
        d.getButton(button).performClick();
        idle(0);
        return d;
    }

    private File file(String dir, String name) {
        return new File(app.getExternalFilesDir(dir), name);
    }

    private ShadowDownloadManager dm() {
        return shadowOf((DownloadManager) app.getSystemService(DOWNLOAD_SERVICE));
    }

    /**
     * Only IDs 0 to 8 are scanned, and unused IDs give null; -1 means no request with that URI was
     * queued, which tests assert on directly.
     */
    private long requestId(String uri) {
        for (long i = 0; i < 9; i++) {
            Request r = dm().getRequest(i);
            if (r != null && shadowOf(r).getUri().toString().equals(uri)) return i;
        }
        return -1;
    }

    /**
     * Receivers react only once the main looper runs the broadcast, hence the idle.
     */
    private void completed(long id) {
        app.sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, id));
        idle(0);
    }

    private String title() {
        // Throws if the service has shown no foreground notification yet.
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void sleepTimerCountsDownThenStopsAndClosesTheApp() {
        MainActivity activity = startMain(0, 0);
        // Playback is started first so the timer's end can be seen to stop it.
        activity.playButton.performClick();
        TimePickerDialog d = setTimer(() -> activity.findViewById(R.id.timerButton).performClick(), 1, BUTTON_POSITIVE);
        assertTrue(d instanceof SpinnerTimePickerDialog);
        idle(1);
        assertEquals("Sleep in  00:00:59", activity.getTitle().toString());
        // Turns System.exit into a SecurityException so the test JVM survives the app closing
        // itself; checkPermission is empty so every other check passes, including removing the
        // manager in finally.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The remaining 59 seconds run out inside idle(60); the message carries the exit
            // status, here 0.
            assertEquals("exit 0", assertThrows(SecurityException.class, () -> idle(60)).getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertFalse(service.isPlaying());
        assertTrue(activity.isFinishing());
    }

    /** The options menu's timer item opens the picker; cancel and 00:00 both end a running countdown. */
    @Test
    public void timerCancelAndZeroStopTheCountdown() {
        MainActivity activity = startMain(0, 0);
        Menu menu = ((Toolbar) activity.findViewById(R.id.menu_toolbar)).getMenu();
        Runnable open = () -> activity.onOptionsItemSelected(menu.findItem(R.id.menuItemOne));
        setTimer(open, 1, BUTTON_POSITIVE);
        // A second picker closed with the negative button cancels the countdown the first one
        // started, so after two seconds the title is the app name again.
        setTimer(open, 1, BUTTON_NEGATIVE);
        idle(2);
        assertEquals("Audio Sounds", activity.getTitle().toString());
        setTimer(open, 1, BUTTON_POSITIVE);
        // Confirming 00:00 ends the countdown as well, but the title then shows the zero time
        // instead of the app name.
        setTimer(open, 0, BUTTON_POSITIVE);
        idle(2);
        assertEquals("00:00:00", activity.getTitle().toString());
    }

    @Test
    public void downloadShowsThePlayerAndRemovalDeletesFileAndFavourite() throws Exception {
        MainActivity activity = startMain(1, 1);
        Menu menu = ((Toolbar) activity.findViewById(R.id.menu_toolbar)).getMenu();
        // With this sound not yet on disk, the remove item is hidden and the download controls
        // replace the player.
        assertFalse(menu.findItem(R.id.menuItemThree).isVisible());
        assertEquals(VISIBLE, activity.findViewById(R.id.downloadLayout).getVisibility());
        assertEquals(GONE, activity.findViewById(R.id.playLayout).getVisibility());
        activity.findViewById(R.id.repeatButton).performClick();
        long id = requestId("http://127.0.0.1:8080/sounds/pack2s2.mp3");
        // The status must be set before the completion broadcast, because the app reads it from
        // the download manager when the broadcast arrives.
        shadowOf(dm().getRequest(id)).setStatus(STATUS_SUCCESSFUL);
        assertEquals(VISIBLE, activity.findViewById(R.id.downloadProgress).getVisibility());
        File sound = file(DIRECTORY_MUSIC, "pack2s2.mp3");
        // The shadow manager writes no file, so the test creates the one the download would have
        // left.
        sound.createNewFile();
        completed(id);
        assertEquals(VISIBLE, activity.findViewById(R.id.playLayout).getVisibility());
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
        activity.favoriteButton.performClick();
        assertTrue(menu.findItem(R.id.menuItemThree).isVisible());
        // Removing the sound hides the item again, deletes the file, drops the favourite entry and
        // brings back the download controls.
        activity.onOptionsItemSelected(menu.findItem(R.id.menuItemThree));
        idle(0);
        assertFalse(menu.findItem(R.id.menuItemThree).isVisible());
        assertFalse(sound.exists());
        assertFalse(prefs().getStringSet("favorites", null).contains("pack1s1"));
        assertEquals(VISIBLE, activity.findViewById(R.id.downloadLayout).getVisibility());
    }

    /** The download's polling thread, handed the list that collects what it throws. */
    private Thread pollThread(List<Throwable> thrown) throws InterruptedException {
        // Tries 500 times at 10 ms intervals, about five seconds, because the thread may not be
        // running yet when the click returns.
        for (int tries = 0; tries < 500; tries++, Thread.sleep(10)) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement frame : t.getStackTrace()) {
                    if (frame.getMethodName().equals("pollDownloadProgress")) {
                        // Collects anything the thread throws from then on, so a crash shows up as
                        // a failed assertion rather than passing unseen.
                        t.setUncaughtExceptionHandler((thread, e) -> thrown.add(e));
                        return t;
                    }
                }
            }
        }
        throw new AssertionError("no polling thread");
    }

    /** Polling ends when the download fails or is cancelled (its row removed), without a crash. */
    @Test
    public void downloadPollingEndsWhenTheDownloadFailsOrIsCancelled() throws Exception {
        MainActivity activity = startMain(1, 1);
        List<Throwable> thrown = new ArrayList<>();
        activity.findViewById(R.id.repeatButton).performClick();
        Thread poll = pollThread(thrown);
        long id = requestId("http://127.0.0.1:8080/sounds/pack2s2.mp3");
        // A failed status must make the polling loop stop by itself; the five-second join then
        // checks it ended.
        shadowOf(dm().getRequest(id)).setStatus(STATUS_FAILED);
        poll.join(5000);
        assertFalse(poll.isAlive());
        activity.findViewById(R.id.repeatButton).performClick();
        poll = pollThread(thrown);
        ((DownloadManager) app.getSystemService(DOWNLOAD_SERVICE)).remove(id + 1);
        poll.join(5000);
        assertFalse(poll.isAlive());
        // An empty list shows that neither polling thread threw.
        assertEquals(List.of(), thrown);
    }

    /**
     * Entry n gets package pn with English title Tn, and entry 1 also gets German title D1;
     * writeJson(1) writes
     * {"similarapps":[{"package":"p1","namesArray":[[{"lang":"en"},{"title":"T1"}],[{"lang":"de"},{"title":"D1"}]]}]}.
     */
    private void writeJson(int apps) throws Exception {
        StringBuilder s = new StringBuilder("{\"similarapps\":[");
        for (int n = 1; n <= apps; n++) {
            s.append(n > 1 ? "," : "").append("{\"package\":\"p" + n + "\",\"namesArray\":[[{\"lang\":\"en\"},{\"title\":\"T" + n + "\"}]")
                    .append(n == 1 ? ",[{\"lang\":\"de\"},{\"title\":\"D1\"}]]}" : "]}");
        }
        Files.writeString(file(DIRECTORY_DOWNLOADS, "similarapps.json").toPath(), s + "]}");
    }

    private List<String> linkTitles(MainActivity activity) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        List<String> titles = new ArrayList<>();
        // The four drawer links in menu order.
        for (int id : new int[] {R.id.nav_link1, R.id.nav_link2, R.id.nav_link3, R.id.nav_link4}) {
            titles.add(menu.findItem(id).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void similarAppsAreFetchedIntoTheDrawerAndALinkOpensTheStore() throws Exception {
        MainActivity activity = startMain(0, 0);
        long id = requestId("http://127.0.0.1:8080/similarapps.json");
        writeJson(5);
        // Five apps feed four links, so the assertions check only that the titles are distinct and
        // all from T1 to T5, not which four appear or in what order.
        completed(id);
        List<String> titles = linkTitles(activity);
        assertEquals(4, new HashSet<>(titles).size());
        assertTrue(titles.stream().allMatch(t -> t.matches("T[1-5]")));
        // The stored download time is what later starts decide freshness from.
        assertTrue(prefs().contains(BaseSoundActivity.KEY_JSON_FILE_DOWNLOADED));
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_link1));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The link's package matches its title's number: title T3 gives "3" and so id=p3.
        assertEquals("https://play.google.com/store/apps/details?id=p" + titles.get(0).substring(1) + "&referrer=drawer", store.getDataString());
    }

    /** A week-old file is reused (titles in the locale's language, else English); an 8-day-old one is fetched again. */
    @Test
    public void similarAppsFileIsReusedForAWeekThenFetchedAgain() throws Exception {
        // Written before any activity starts so the app finds the list already on disk.
        writeJson(4);
        Locale locale = Locale.getDefault();
        // Under German, entry 1 shows its German title D1 while the entries without one fall back
        // to English.
        Locale.setDefault(Locale.GERMAN);
        try {
            // One day is 86,400,000 ms; timestamps are set relative to now.
            long day = 24 * 3600 * 1000L, now = Calendar.getInstance().getTimeInMillis();
            prefs().edit().putLong(BaseSoundActivity.KEY_JSON_FILE_DOWNLOADED, now - 7 * day).commit();
            List<String> titles = linkTitles(startMain(0, 0));
            // Sorted because the link order is not fixed.
            Collections.sort(titles);
            assertEquals(Arrays.asList("D1", "T2", "T3", "T4"), titles);
            assertEquals(-1, requestId("http://127.0.0.1:8080/similarapps.json"));
            prefs().edit().putLong(BaseSoundActivity.KEY_JSON_FILE_DOWNLOADED, now - 8 * day).commit();
            startMain(0, 0);
            assertNotEquals(-1, requestId("http://127.0.0.1:8080/similarapps.json"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void mediaButtonsControlPlaybackAndMoveTheSelection() throws Exception {
        MainActivity activity = startMain(0, 2);
        idle(1);
        pressMediaButton(KEYCODE_MEDIA_PLAY);
        assertEquals("Birds", title());
        assertEquals("Birds", activity.soundNameText.getText().toString());
        StringBuilder actions = new StringBuilder();
        for (Notification.Action a : shadowOf(service).getLastForegroundNotification().actions) actions.append(a.title).append(' ');
        // The notification's action buttons, in the order the service adds them while playing.
        assertEquals("Previous Stop Pause Next ", actions.toString());
        pressMediaButton(KEYCODE_MEDIA_PAUSE);
        assertFalse(service.isPlaying());
        // Pausing from a media button also updates the activity's play button.
        assertEquals(R.drawable.play, drawableOf(activity.playButton));
        pressMediaButton(KEYCODE_MEDIA_PLAY);
        assertTrue(service.isPlaying());
        pressMediaButton(KEYCODE_MEDIA_NEXT);
        // Next moves the activity's selection too, here to pack 1, position 0, "Traffic".
        assertEquals(1, activity.soundPack);
        assertEquals(0, activity.soundPosition);
        assertEquals("Traffic", activity.soundNameText.getText().toString());
        pressMediaButton(KEYCODE_MEDIA_PREVIOUS);
        assertEquals("Birds", activity.soundNameText.getText().toString());
        pressMediaButton(KEYCODE_MEDIA_STOP);
        assertFalse(service.isPlaying());
        // Stop ends foreground mode and asks for the notification to be removed, not just paused.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void nextInFavouritesModeMovesTheFavouritesScreen() throws Exception {
        prefs().edit().putStringSet("favorites", new HashSet<>(Arrays.asList("pack0s0", "pack1s0"))).commit();
        FavoritesActivity activity = start(FavoritesActivity.class);
        // Plays index 0 of the given list, "pack0s0", in favourites mode.
        service.playFavorite(0, new String[] {"pack0s0", "pack1s0"});
        pressMediaButton(KEYCODE_MEDIA_NEXT);
        assertEquals("Traffic", title());
        assertEquals("Traffic", activity.soundNameText.getText().toString());
        // The notification's text marks favourites mode.
        assertEquals("Favourites", shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ListView list = activity.findViewById(R.id.listView);
        ColorDrawable row = (ColorDrawable) list.getAdapter().getView(1, null, list).getBackground();
        // The selected color on row 1 shows that the favourites list selection followed the track.
        assertEquals(app.getColor(R.color.selectedColor), row.getColor());
    }

    /** playTrack wraps past either end of a pack and of the pack list; a finished track plays the next. */
    @Test
    public void playTrackWrapsAndCompletionPlaysTheNextTrack() throws Exception {
        // Created first so the sound at pack 2, position 2 exists on disk when playback moves past
        // "Rain".
        file(DIRECTORY_MUSIC, "pack2s2.mp3").createNewFile();
        // Indexes past either end, 3 and -1, are played rather than rejected; the titles show
        // where each one wraps to.
        service.playTrack(3, 0, true);
        assertEquals("Traffic", title());
        // Stopped between calls so each title comes from a fresh start.
        service.stopPlayer();
        service.playTrack(-1, 0, true);
        assertEquals("Cafe", title());
        service.stopPlayer();
        service.playTrack(2, 1, true);
        assertEquals("Rain", title());
        // Six seconds of looper time let the current track complete, and the service starts the
        // next one and keeps playing.
        idle(6);
        assertEquals("Wind", title());
        assertTrue(service.isPlaying());
    }
}
