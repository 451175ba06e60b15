/*
 * Lists the user's favorite sounds, which are stored in a preference string set as strings such as
 * "pack1s0", and plays them through a bound SoundPlayerService. onCreate loads the set and sorts
 * it into favoriteEntries, then wires up the list, registers a broadcast receiver, binds the
 * service and draws the screen. selectedIndex is the shared cursor into favoriteEntries, used by
 * the row highlight, refreshUi, next, previous and playback. refreshUi parses the selected entry
 * into soundPack and soundPosition before the base class redraws. onDestroy stops playback and
 * unbinds if the service is bound, then unregisters the receiver.
 */
package com.garvevik.audiosoundsprojects;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class FavoritesActivity extends BaseSoundActivity {

    /**
     * Extra key from which the receiver reads the new selected index.
     */
    public static String FAVORITE_POSITION_KEY = "FAVORITE_POSITION";
    /**
     * Index into favoriteEntries of the highlighted entry; refreshUi reads
     * favoriteEntries[selectedIndex], so the value must stay between 0 and length-1 whenever the
     * list is not empty.
     */
    private int selectedIndex = 0;
    private ListView listView;
    /**
     * Written only in onDestroy, where it records whether the service was playing before it was
     * stopped.
     */
    private boolean wasPlaying = false;
    /**
     * Sorted array built from the favorites set by updateFavoriteList after loading and after each
     * removal; list positions are indexes into this array.
     */
    String[] favoriteEntries;

    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts are only handled while
     * the activity exists.
     */
    private BroadcastReceiver favoriteUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast from elsewhere moves the highlight to the position it carries, and the
            // list and the sound fields are redrawn to show it.
            if (action.equals("com.garvevik.audiosoundsprojects.FAVORITE_UPDATE_EVENT")) {
                Bundle extras = intent.getExtras();
                if (null != extras) {
                    // If the extra is missing, getInt returns 0 and the first entry is selected.
                    selectedIndex = extras.getInt(FAVORITE_POSITION_KEY);
                    listView.invalidateViews();
                    refreshUi();
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // The binding connects asynchronously, so soundService can still be null here.
            if (null != soundService) {
                soundService.stopPlayer();
            }
            Random random = new Random();
            // Checking nextInt(1000) for an even value shows the interstitial on roughly half of
            // back presses.
            if (random.nextInt(1000) % 2 == 0) {
                showInterstitialAd();
            }
            super.onBackPressed();
        }
    }

    // Connect to and disconnect from Sound Player Service
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            SoundPlayerService.LocalBinder b = (SoundPlayerService.LocalBinder) binder;
            soundService = b.getService();
            // isBound gates the service calls in playSound, togglePlayback and onDestroy; the
            // click listener and the back handler test soundService for null instead.
            isBound = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; soundService keeps its last reference.
            isBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This empty set (initial capacity 100) is what getStringSet returns when no "favorites"
        // key is stored.
        Set<String> defaultValue = new HashSet<>(100);
        // Wrapping the result in a new HashSet gives a set this activity can change;
        // removeFavorite writes it back with putStringSet.
        favorites = new HashSet<>(preferences.getStringSet("favorites", defaultValue));
        // Must run before the adapter is attached and before refreshUi, because both read
        // favoriteEntries.
        updateFavoriteList(favorites);
        // Get access to the list view
        listView = findViewById(R.id.listView);
        listView.setAdapter(new FavoritesAdapter(this));
        listView.setOnItemClickListener(itemClickListener);
        favoriteButton.setVisibility(View.GONE);
        adButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        IntentFilter intentFilter = new IntentFilter("com.garvevik.audiosoundsprojects.FAVORITE_UPDATE_EVENT");
        intentFilter.setPriority(5);
        registerReceiver(favoriteUpdateReceiver, intentFilter);
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected fires later, so
        // refreshUi below can run while soundService is still null.
        bindService(new Intent(this, SoundPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        refreshUi();
        updateProgress();
    }

    private void updateFavoriteList(Set<String> favorites) {
        // Sort strings such as these: pack0s4, pack10s0, pack1s0, pack1s1, pack1s10, pack1s2, pack1s3, pack2s0, pack2s1, pack3s0, pack3s1
        favoriteEntries = favorites.toArray(new String[0]);
        // Each run of non-digits becomes a space, so "pack10s0" turns into "10 0" and then
        // ["10","0"]. For pack1s2 against pack1s10 the pack numbers are both 1, so the positions 2
        // and 10 are compared and pack1s2 comes first, unlike plain string order.
        Arrays.sort(favoriteEntries, (o1, o2) -> {
            int v1, v2;
            String[] parts1 = o1.replaceAll("\\D+", " ").trim().split(" ");
            String[] parts2 = o2.replaceAll("\\D+", " ").trim().split(" ");
            // First sort by pack number
            if (Integer.valueOf(parts1[0]) != Integer.valueOf(parts2[0])) {
                v1 = Integer.valueOf(parts1[0]);
                v2 = Integer.valueOf(parts2[0]);
            } else {
                // Then sort by position in pack
                v1 = Integer.valueOf(parts1[1]);
                v2 = Integer.valueOf(parts2[1]);
            }
            // The sign of the difference gives the order: negative means o1 sorts first.
            return v1 - v2;
        });
        // With no favorites, the player panel is swapped for the empty-state layout; nothing in
        // this method shows them again.
        if (favoriteEntries.length < 1) {
            findViewById(R.id.playerLayout).setVisibility(View.GONE);
            findViewById(R.id.emptyLayout).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void refreshUi() {
        if (favoriteEntries.length > 0) {
            // For "pack2s1" this sets soundPack to 2 and soundPosition to 1; the length check
            // keeps an empty list from being indexed.
            String[] parts = favoriteEntries[selectedIndex].replaceAll("\\D+", " ").trim().split(" ");
            soundPack = Integer.valueOf(parts[0]);
            soundPosition = Integer.valueOf(parts[1]);
        }
        super.refreshUi();
    }

    @Override
    public void createContentView() {
        setContentView(R.layout.content_layout);
    }

    @Override
    protected void updateSoundTitle() {
        // Pack numbers start at 0 but the array names start at sounds_array1, so pack 0 reads
        // sounds_array1.
        soundArrayId = getResources().getIdentifier("sounds_array" + (soundPack + 1), "array", getPackageName());
        // A position outside the array shows unknownSoundName instead of throwing.
        if (0 <= soundPosition && soundPosition < getResources().getStringArray(soundArrayId).length) {
            soundNameText.setText(getResources().getStringArray(soundArrayId)[soundPosition]);
        } else {
            soundNameText.setText(getString(R.string.unknownSoundName));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Playback is stopped before unbinding so that no sound is left playing once the activity
        // is gone.
        if (isBound) {
            // Do not leave playing
            wasPlaying = soundService.isPlaying();
            if (wasPlaying) {
                soundService.stopPlayer();
            }
            // Unbind when activity is destroyed
            unbindService(serviceConnection);
            isBound = false;
        }
        unregisterReceiver(favoriteUpdateReceiver);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // These three menu items are hidden on this screen only; the base class prepares the rest.
        menu.findItem(R.id.menuItemOne).setVisible(false);
        menu.findItem(R.id.menuItemTwo).setVisible(false);
        menu.findItem(R.id.menuItemThree).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void nextSound() {
        selectedIndex++;
        // Wraps from the last entry to the first; with 3 entries, index 2 becomes 0.
        if (selectedIndex >= favoriteEntries.length) {
            selectedIndex = 0;
        }
        playSound();
    }

    @Override
    protected void playSound() {
        new InternetCheckTask().execute();
        listView.invalidateViews();
        refreshUi();
        // If the service is playing, the new selection starts playing at once; if it is paused, it
        // stays stopped, so next and previous only move the highlight.
        if (isBound) {
            if (soundService.isPlaying()) {
                soundService.stopPlayer();
                playButton.setBackgroundResource(R.drawable.play_button_playing_background);
                soundService.playFavorite(selectedIndex, favoriteEntries);
            } else {
                soundService.stopPlayer();
                playButton.setBackgroundResource(R.drawable.play_button_paused_background);
            }
        }
    }

    @Override
    protected void togglePlayback() {
        // Pauses if playing; otherwise passes the whole array and the selected index to
        // playFavorite.
        if (isBound) {
            if (soundService.isPlaying()) {
                playButton.setBackgroundResource(R.drawable.play_button_paused_background);
                soundService.pausePlayback();
            } else {
                playButton.setBackgroundResource(R.drawable.play_button_playing_background);
                soundService.playFavorite(selectedIndex, favoriteEntries);
            }
        }
    }

    @Override
    protected void previousSound() {
        selectedIndex--;
        // Wraps from the first entry to the last; with 3 entries, -1 becomes 2.
        if (selectedIndex < 0) {
            selectedIndex = favoriteEntries.length - 1;
        }
        playSound();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Tapping a different row switches to it and plays it; tapping the current row only
            // starts it if nothing is playing, so a second tap never pauses.
            if (selectedIndex != position) {

                if (null != soundService) {
                    // The selection only changes once the service is connected; before that, a tap
                    // on another row just redraws.
                    selectedIndex = position;
                    soundService.stopPlayer();
                    soundService.playFavorite(selectedIndex, favoriteEntries);
                    playButton.setBackgroundResource(R.drawable
                            .play_button_playing_background);
                }
            } else {
                if (null != soundService) {
                    if (!soundService.isPlaying()) {
                        soundService.playFavorite(selectedIndex, favoriteEntries);
                        playButton.setBackgroundResource(R.drawable
                                .play_button_playing_background);
                    }
                }
            }
            // Redraws after either branch so the highlight and the sound fields match
            // selectedIndex.
            refreshUi();
            listView.invalidateViews();
        }
    };

    public class FavoritesAdapter extends BaseAdapter {

        Context context;

        public FavoritesAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Reads the current array, which removeFavorite replaces, so invalidateViews picks up
            // the new length.
            return favoriteEntries.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = getLayoutInflater();
                v = inflater.inflate(R.layout.item_layout, null);
            }
            TextView textView = v.findViewById(R.id.titleText);
            // Split string like this: pack1s0 into pack number and position number
            String item = favoriteEntries[position];
            // Extract numbers from the string
            String[] parts = item.replaceAll("\\D+", " ").trim().split(" ");
            // Get correct sounds array from pack number
            int soundResourceID = getResources().getIdentifier("sounds_array" +
                    (Integer.valueOf(parts[0]) + 1), "array", getPackageName());
            // Fill text view with sound name
            textView.setText(getResources().getStringArray(soundResourceID)[Integer.valueOf(parts[1])]);
            ImageView icon = v.findViewById(R.id.iconImage);
            // Each row's listener captures that row's parsed parts, so tapping the icon removes
            // that row's entry, not the selected one.
            icon.setOnClickListener(v1 -> removeFavorite(parts, v1));
            if (selectedIndex == position) {
                v.setBackgroundResource(R.color.selectedColor);
            } else {
                v.setBackgroundResource(R.color.normalColor);
            }
            return v;
        }


        private void removeFavorite(String[] parts, View v) {
            // The selected entry's string is saved before the array is rebuilt, so the highlight
            // can follow it to its new index.
            String selected = favoriteEntries[selectedIndex];
            // The key is rebuilt from the parsed numbers and removed from the set, and the changed
            // set is saved with apply.
            favorites.remove("pack" + Integer.valueOf(parts[0]) + "s" + Integer.valueOf(parts[1]));
            preferences.edit().putStringSet("favorites", favorites).apply();
            updateFavoriteList(favorites);
            // If the selected entry was the one removed, indexOf returns -1 and Math.max moves the
            // selection to the first row.
            selectedIndex = Math.max(0, Arrays.asList(favoriteEntries).indexOf(selected));
            listView.invalidateViews();
        }
    }
}
