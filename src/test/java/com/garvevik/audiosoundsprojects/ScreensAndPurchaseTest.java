/*
 * Robolectric tests of the screens around the player and of buying ad removal. Favourites are
 * covered from the main screen, where the free limit is three and a purchase lifts it, and on the
 * favourites screen with its numeric sort, playback, wraparound, row removal and empty state. Also
 * covered are the pack list screen, each drawer and options entry, the start-time premium check,
 * the rating dialog and the delayed remove-ads suggestion. The fixture maps pack0s0 to Rain,
 * pack0s2 to Birds and pack1s0 to Traffic. BillingClient.setPaidForTest decides what the store
 * answers.
 */
package com.garvevik.audiosoundsprojects;

import static android.content.Intent.*;
import static com.garvevik.audiosoundsprojects.BaseSoundActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

public class ScreensAndPurchaseTest extends AppTestBase {
    /**
     * Used to build the default preferences file name and to check the store link intents.
     */
    private static final String PKG = "com.garvevik.audiosoundsprojects";

    /**
     * commit() makes the set visible before the activity under test starts and reads it.
     */
    private void favs(String... keys) {
        prefs().edit().putStringSet("favorites", new HashSet<>(Arrays.asList(keys))).commit();
    }

    private Set<String> favs() {
        return prefs().getStringSet("favorites", null);
    }

    /** The favourites as the preferences file holds them, once pending writes are done. */
    private Set<String> favsOnDisk() throws Exception {
        // Pending asynchronous preference writes finish first, so the file matches what the app
        // last saved.
        android.app.QueuedWork.waitToFinish();
        // The default preferences live in shared_prefs as the package name plus
        // "_preferences.xml".
        Matcher m = Pattern.compile("<string>(.*?)</string>").matcher(new String(java.nio.file.Files.readAllBytes(
                new java.io.File(app.getDataDir(), "shared_prefs/" + PKG + "_preferences.xml").toPath())));
        // Every string element in the file is collected, so this matches the favourites only while
        // no other string value is stored there.
        Set<String> keys = new HashSet<>();
        while (m.find()) keys.add(m.group(1));
        return keys;
    }

    private boolean premium() {
        // Reads the premium flag that the purchase flow stores and the start-time check can reset.
        return prefs().getBoolean("premiumForever", false);
    }

    /**
     * Reads the sound name view, which both MainActivity and FavoritesActivity inherit.
     */
    private static String name(BaseSoundActivity a) {
        return a.soundNameText.getText().toString();
    }

    /**
     * The navigation drawer's menu item with this id.
     */
    private static MenuItem navItem(BaseSoundActivity a, int id) {
        return ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    /**
     * Calls the drawer handler directly. The returned intent is null if the item started no
     * activity.
     */
    private Intent nav(BaseSoundActivity a, int id) {
        a.onNavigationItemSelected(navItem(a, id));
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Builds each row fresh from the adapter, with no recycled view, and reads its titleText,
     * giving the titles in list order.
     */
    private static List<String> rows(ListView list) {
        return IntStream.range(0, list.getAdapter().getCount()).mapToObj(i -> ((TextView) list.getAdapter()
                .getView(i, null, list).findViewById(R.id.titleText)).getText().toString()).collect(Collectors.toList());
    }

    /**
     * Presses the dialog's positive button, then idles so the work it posts runs.
     */
    private static void positive(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
    }

    /**
     * Depth-first search that returns the first view of the type whose text matches, or any view
     * of that type when text is null. A non-null text assumes the type is a TextView or a subclass
     * of it.
     */
    private static View find(View v, Class<?> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Sets the stars on the rating dialog's RatingBar and presses its Rate button; the dialog's
     * view tree is returned so later checks can search it.
     */
    private static View rateDialog(int stars) {
        View root = getLatestDialog().getWindow().getDecorView();
        ((RatingBar) find(root, RatingBar.class, null)).setRating(stars);
        find(root, Button.class, "Rate").performClick();
        return root;
    }

    private FavoritesActivity startFavourites() {
        // Stored in unsorted order; the screen is expected to show Rain, Birds, Traffic.
        favs("pack1s0", "pack0s2", "pack0s0");
        return start(FavoritesActivity.class);
    }

    @Test
    public void favouriteButtonAddsAndRemovesTheSound() throws Exception {
        favs("pack0s0");
        MainActivity a = startMain(0, 1);
        a.favoriteButton.performClick();
        // Checks the file on disk, not only the in-memory set, so the write must actually be
        // saved.
        assertEquals(Set.of("pack0s0", "pack0s1"), favsOnDisk());
        assertEquals(R.drawable.button_favorite_pressed, drawableOf(a.favoriteButton));
        a.favoriteButton.performClick();
        assertEquals(Set.of("pack0s0"), favsOnDisk());
        assertEquals(R.drawable.button_favorite, drawableOf(a.favoriteButton));
    }

    @Test
    public void fourthFavouriteShowsTheLimitDialogWhosePurchaseLiftsTheLimit() {
        favs("pack0s0", "pack0s2", "pack1s0");
        MainActivity a = startMain(0, 1);
        a.favoriteButton.performClick();
        AlertDialog d = getLatestAlertDialog();
        // A fourth favourite is refused while unpaid, and the dialog opens with the free-limit
        // message.
        assertTrue(shadowOf(d).getMessage().toString().startsWith("Free version keeps 3 favourites"));
        positive(d);
        // While the store answers unpaid, the positive button buys nothing and the set keeps its
        // three entries.
        assertEquals(3, favs().size());
        // With the store now answering paid, the next limit dialog's purchase succeeds and the
        // click after it adds the fourth favourite.
        BillingClient.setPaidForTest(true);
        a.favoriteButton.performClick();
        positive(getLatestAlertDialog());
        a.favoriteButton.performClick();
        assertTrue(favs().contains("pack0s1"));
    }

    @Test
    public void premiumAtStartAcceptsAFourthFavourite() {
        BillingClient.setPaidForTest(true);
        favs("pack0s0", "pack0s2", "pack1s0");
        startMain(0, 1).favoriteButton.performClick();
        assertEquals(4, favs().size());
    }

    @Test
    public void favouritesScreenListsSortedAndPlaysATappedRow() {
        FavoritesActivity a = startFavourites();
        ListView list = a.findViewById(R.id.listView);
        assertEquals(List.of("Rain", "Birds", "Traffic"), rows(list));
        shadowOf(list).performItemClick(1);
        assertTrue(service.isPlaying());
        assertEquals("Birds", name(a));
        // With external storage reported in an unknown state, tapping Rain must still play it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        shadowOf(list).performItemClick(0);
        assertTrue(service.isPlaying());
        assertEquals("Rain", name(a));
    }

    @Test
    public void favouritesNextAndPreviousWrapInTheList() {
        FavoritesActivity a = startFavourites();
        // Starting at the first row, Rain, previous wraps to the last row, Traffic, and next wraps
        // back.
        a.previousButton.performClick();
        assertEquals("Traffic", name(a));
        a.nextButton.performClick();
        assertEquals("Rain", name(a));
    }

    @Test
    public void favouriteRowIconRemovesIt() throws Exception {
        favs("pack1s0", "pack0s2", "pack0s0");
        var screen = Robolectric.buildActivity(FavoritesActivity.class).setup();
        ListView list = screen.get().findViewById(R.id.listView);
        // Selects Traffic, the third row, so the check below can see whether the selection
        // survives a removal above it.
        shadowOf(list).performItemClick(2);
        // Removes Birds through its row icon, which updates both the preferences and the file.
        list.getAdapter().getView(1, null, list).findViewById(R.id.iconImage).performClick();
        assertEquals(Set.of("pack1s0", "pack0s0"), favs());
        assertEquals(Set.of("pack1s0", "pack0s0"), favsOnDisk());
        assertEquals(List.of("Rain", "Traffic"), rows(list));
        // After Birds is gone, Traffic moves up to row 1 and must keep the selected colour.
        assertEquals(app.getColor(R.color.selectedColor), ((ColorDrawable) list.getAdapter().getView(1, null, list).getBackground()).getColor());
        list.getAdapter().getView(1, null, list).findViewById(R.id.iconImage).performClick();
        // Removing the selected Traffic and then pausing and resuming the screen leaves only Rain,
        // which becomes the current sound.
        screen.pause().resume();
        assertEquals(List.of("Rain"), rows(list));
        assertEquals("Rain", name(screen.get()));
    }

    @Test
    public void noFavouritesShowsTheEmptyView() {
        FavoritesActivity a = start(FavoritesActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyLayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.playerLayout).getVisibility());
    }

    @Test
    public void favouritesSortByPackThenPositionNumerically() {
        favs("pack10s0", "pack1s10", "pack0s4", "pack1s2");
        FavoritesActivity a = Robolectric.buildActivity(FavoritesActivity.class).create().get();
        // Numeric order by pack, then position. Plain string order would put pack10s0 before
        // pack1s10, and pack1s10 before pack1s2. The list is built in onCreate, so create() alone
        // is enough.
        assertArrayEquals(new String[]{"pack0s4", "pack1s2", "pack1s10", "pack10s0"}, a.favoriteEntries);
    }

    @Test
    public void favouritesBackClosesTheDrawerThenStopsPlaybackAndLeaves() {
        favs("pack0s0");
        FavoritesActivity a = start(FavoritesActivity.class);
        ((ListView) a.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, back only closes it; playback goes on and the screen stays.
        a.onBackPressed();
        assertTrue(service.isPlaying());
        assertFalse(a.isFinishing());
        // Closed without animation, so the next back goes straight to stopping playback and
        // leaving.
        drawer.closeDrawer(GravityCompat.START, false);
        a.onBackPressed();
        assertFalse(service.isPlaying());
        assertTrue(a.isFinishing());
    }

    @Test
    public void drawerFavouritesStopsPlaybackAndOpensTheScreen() {
        MainActivity a = startMain(0, 0);
        a.playButton.performClick();
        assertEquals(FavoritesActivity.class.getName(), nav(a, R.id.nav_favorites).getComponent().getClassName());
        assertFalse(service.isPlaying());
    }

    @Test
    public void packsScreenTapOpensThatPackInMain() {
        ContentActivity c = start(ContentActivity.class);
        ListView list = c.findViewById(R.id.listView);
        assertEquals(List.of("Nature", "City"), rows(list));
        shadowOf(list).performItemClick(1);
        Intent i = shadowOf(c).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("ContentActivity", i.getStringExtra("activity"));
        assertEquals(1, i.getIntExtra(ContentActivity.PACK_SOUND_NUMBER_KEY, -1));
        // Saved position 2 would be Birds; the pack chosen on the packs screen must win over it.
        prefs().edit().putInt(KEY_SOUND_POSITION, 2).commit();
        var main = Robolectric.buildActivity(MainActivity.class).setup();
        idleMainLooper();
        // Delivers the intent to an existing MainActivity through the pause, stop, new intent,
        // restart and resume steps. Pack 1 then starts at Traffic, its first sound, and plays.
        MainActivity a = main.pause().stop().newIntent(i).restart().resume().get();
        assertEquals("Traffic", name(a));
        assertTrue(service.isPlaying());
    }

    @Test
    public void drawerPacksItemOpensThePacksScreen() {
        // The packs screen is opened with the current pack, 1, as packNumber.
        Intent i = nav(startMain(1, 0), R.id.nav_content);
        assertEquals(ContentActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(1, i.getIntExtra("packNumber", -1));
    }

    @Test
    public void drawerStoreItemsStartTheirIntentsAndCloseTheDrawer() {
        MainActivity a = startMain(0, 0);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        List<Intent> started = new ArrayList<>();
        for (int id : new int[]{R.id.nav_rateUs, R.id.nav_share, R.id.nav_aoa}) {
            // Each item starts with the drawer open without animation.
            drawer.openDrawer(Gravity.START, false);
            started.add(nav(a, id));
            // Four 300 ms frames, each followed by computeScroll, let the closing slide finish,
            // because Robolectric draws no frames.
            for (int frame = 0; frame < 4; frame++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                drawer.computeScroll();
            }
            assertFalse(drawer.isDrawerOpen(Gravity.START));
        }
        assertEquals(ACTION_VIEW, started.get(0).getAction());
        assertEquals("market://details?id=" + PKG, started.get(0).getDataString());
        // The share item starts a chooser wrapping the ACTION_SEND intent, so the text is read
        // from the inner intent.
        Intent send = started.get(1).getParcelableExtra(EXTRA_INTENT);
        assertEquals(ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + PKG, send.getStringExtra(EXTRA_TEXT));
        assertEquals(ACTION_VIEW, started.get(2).getAction());
        assertEquals("market://search?q=pub:Garvevik", started.get(2).getDataString());
    }

    @Test
    public void drawerRemoveAdsSavesTheBillingAnswer() {
        MainActivity a = startMain(0, 0);
        var startDialog = getLatestDialog();
        // While unpaid, the purchase saves nothing and the remove-ads item stays visible.
        nav(a, R.id.nav_removeAds);
        assertFalse(premium());
        assertTrue(navItem(a, R.id.nav_removeAds).isVisible());
        assertFalse(a.isRemoveAds());
        // A paid answer is saved as premium, hides the drawer item and turns ads off.
        BillingClient.setPaidForTest(true);
        nav(a, R.id.nav_removeAds);
        assertTrue(premium());
        assertFalse(navItem(a, R.id.nav_removeAds).isVisible());
        assertTrue(a.isRemoveAds());
        assertTrue(getLatestDialog() instanceof d.c.a.g && getLatestDialog() != startDialog);
    }

    @Test
    public void optionsMenuRemoveAdsLaunchesThePurchase() {
        MainActivity a = startMain(0, 0);
        BillingClient.setPaidForTest(true);
        ((Toolbar) a.findViewById(R.id.menu_toolbar)).getMenu().performIdentifierAction(R.id.menuItemTwo, 0);
        assertTrue(premium());
        assertTrue(a.isRemoveAds());
    }

    @Test
    public void startCheckResetsAStoredPremiumTheStoreDenies() {
        // A stored premium that the store does not confirm at start is set back to false, and the
        // remove-ads item shows again.
        prefs().edit().putBoolean("premiumForever", true).commit();
        MainActivity a = startMain(0, 0);
        assertFalse(premium());
        assertFalse(a.isRemoveAds());
        assertTrue(navItem(a, R.id.nav_removeAds).isVisible());
    }

    @Test
    public void lowRatingSendsTheFeedbackByEmail() {
        MainActivity a = startMain(0, 0);
        View root = rateDialog(2);
        assertNotNull(find(root, TextView.class, "Do you like the app?"));
        // A low rating shows the feedback text box along with the dialog's question and day count.
        assertNotNull(find(root, TextView.class, "Days left: 4"));
        EditText text = (EditText) find(root, EditText.class, null);
        assertTrue(text.isShown());
        // The typed text must reach the mail intent inside the started chooser as EXTRA_TEXT.
        text.setText("More rain please");
        find(root, Button.class, "OK").performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(EXTRA_INTENT);
        assertEquals(ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@garvevik.com", mail.getDataString());
        assertEquals("More rain please", mail.getStringExtra(EXTRA_TEXT));
    }

    @Test
    public void highRatingOpensTheStorePage() {
        MainActivity a = startMain(0, 0);
        // A high rating goes straight to the store page, with no feedback box.
        rateDialog(5);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ACTION_VIEW, i.getAction());
        assertEquals("market://details?id=" + PKG, i.getDataString());
    }

    @Test
    public void removeAdsSuggestionAfterThirtyDaysLaunchesThePurchase() {
        // First launch 31 days ago, counted in 86 400 000 ms days, is past the 30-day threshold,
        // so the start shows the remove-ads dialog.
        prefs().edit().putLong(KEY_FIRST_LAUNCH_DATE, System.currentTimeMillis() - 31 * 86_400_000L).commit();
        startMain(0, 0);
        AlertDialog d = getLatestAlertDialog();
        assertEquals("Remove ads", shadowOf(d).getTitle().toString());
        BillingClient.setPaidForTest(true);
        positive(d);
        assertTrue(premium());
    }

    @Test
    public void noRemoveAdsSuggestionAtThirtyDays() {
        // Exactly 30 days is not enough; the threshold must be strictly exceeded.
        prefs().edit().putLong(KEY_FIRST_LAUNCH_DATE, System.currentTimeMillis() - 30 * 86_400_000L).commit();
        startMain(0, 0);
        // No framework alert dialog of any kind may appear at this start.
        assertNull(getLatestAlertDialog());
    }
}
