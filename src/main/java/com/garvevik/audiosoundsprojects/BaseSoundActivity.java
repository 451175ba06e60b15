/*
 * Drives the main sound player screen by wiring the toolbar, navigation drawer and player buttons
 * to a bound SoundPlayerService. The current sound is a pack index plus a position within the
 * pack, and a one-second Handler loop that reposts itself keeps the seek bar and time labels
 * current. A sleep timer set from a time picker counts down in the title, then stops playback and
 * ends the app. Preferences hold launch counts, the first-launch date, timer settings, favorites
 * and purchase flags; billing answers update those flags and the drawer menu, and interstitials
 * follow sound changes at a set frequency.
 */
package com.garvevik.audiosoundsprojects;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.navigation.NavigationView;

import d.c.a.g;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shared player activity; being abstract, only a concrete subclass of it is launched, and it is
 * its own listener for navigation drawer items.
 */
public abstract class BaseSoundActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Preference keys; the timer hour and minute are read in onCreate and written back in
	 * onDestroy.
	 */
	public static String KEY_TIMER_MINUTE = "TIMER_MINUTE";
	public static String KEY_TIMER_HOUR = "TIMER_HOUR";
	public static String KEY_WALLPAPER_POSITION = "WALLPAPER_POSITION";
	public static String KEY_WALLPAPER_PACK = "WALLPAPER_PACK";
	public static String KEY_SOUND_POSITION = "SOUND_POSITION";
	public static String KEY_SOUND_PACK = "SOUND_PACK";
	public static String KEY_JSON_FILE_DOWNLOADED = "JSON_FILE_DOWNLOADED";
	public static String KEY_FIRST_LAUNCH_DATE = "FIRST_LAUNCH_DATE";
	public static String KEY_LAST_SUGGESTION_REMOVE_ADS_DATE = "LAST_SUGGESTION_REMOVE_ADS_DATE";
	/**
	 * Launch counters: onCreate reads them (defaults 1 and 3), onDestroy adds one to the launch
	 * count and saves both, and the remove-ads suggestion is skipped while the two are equal.
	 */
	protected static String KEY_LAUNCH_NUMBER = "LAUNCH_NUMBER";
	protected static String KEY_CONTROL_LAUNCH_NUMBER = "CONTROL_LAUNCH_NUMBER";
	/** Purchase product ids; their status is saved under the same keys, which MyApplication reads. */
	protected static final String PREMIUM_FOREVER = "premiumForever";
	protected static final String PREMIUM_SUBSCRIPTION = "premiumSubscription";

	protected ImageButton playButton;

	protected ImageButton sleepTimerButton;

	protected ImageButton stopButton;

	protected ImageButton favoriteButton;

	protected ImageButton secondaryButton;

	protected ImageButton nextButton;

	protected ImageButton previousButton;

	protected ImageButton ambientButton;

	protected ImageButton repeatButton;

	protected ImageButton shareButton;

	protected ImageButton adButton;

	protected boolean repeatEnabled = false;

	protected TextView soundNameText;
	protected TextView infoText;
	protected TextView positionText;
	protected TextView durationText;

	protected ImageView logoImageView;
	private SeekBar seekBar;

	/**
	 * Created without a Looper argument, so it posts to the thread that builds the activity, the
	 * UI thread; onPause, onDestroy and seek-bar drags remove its pending runs.
	 */
	protected Handler progressHandler = new Handler();

	protected TimePickerDialog timePickerDialog;

	protected SleepTimer sleepTimer;

	/**
	 * Sleep timer hour and minute, seeded from preferences (0 and 15 by default) and replaced each
	 * time the picker is confirmed.
	 */
	protected int timerHour;

	protected int timerMinute;

	protected int timerSecond;

	protected SoundPlayerService soundService;

	protected SharedPreferences preferences;

	/**
	 * Favorite sound keys of the form pack<pack>s<position>, for example pack2s7 for the eighth
	 * sound of the third pack; reloaded as a fresh copy in every onResume.
	 */
	protected Set<String> favorites;

	protected int launchNumber = 1;

	protected int controlLaunchNumber = 3;

	/**
	 * Only its keys are read, as package names for the four drawer links, and only when it holds
	 * at least four of them.
	 */
	protected HashMap<String, String> moreAppsLinks = new HashMap<String, String>();

	/**
	 * Current sound as a zero-based position within a zero-based pack; pack p takes its names from
	 * the array resource named sounds_array followed by p + 1.
	 */
	protected int soundPosition = 0;

	protected int soundPack = 0;

	/**
	 * Passed to the service's duration lookup together with isOnline.
	 */
	protected boolean isDownloaded = true;

	/**
	 * Whether the sound player service is bound
	 */
	protected boolean isBound = false;

	/**
	 * Whether the last internet connection check succeeded.
	 */
	protected boolean isOnline = true;

	/**
	 * Counts sound changes made through playSound since this activity was created; it sets how
	 * often interstitials appear.
	 */
	private int soundChangeCount = 0;

	/**
	 * Array resource id of the current pack's sound names, set by updateSoundTitle and
	 * previousSound; nextSound reads it before it is refreshed, so it has to match the current
	 * pack at that point.
	 */
	protected int soundArrayId = 0;
	
	/**
	 * Purchase flags loaded from preferences in onCreate and updated by onPurchaseResult; either
	 * one turns ads off.
	 */
	protected boolean premiumPurchased = false;
	
	protected boolean adsRemoved = false;

	protected String logTag = "SOUNDAPP_MAIN";

	/**
	 * Negative button of the timer picker: stops a running sleep timer and puts the app name back
	 * in place of the countdown title; before any timer has been created it does nothing.
	 */
	private DialogInterface.OnClickListener cancelTimerListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            // User cancelled the dialog
            if (sleepTimer != null) {
	    		sleepTimer.cancel();
	    		setTitle(getString(R.string.app_name));
            }
        }
    };
	
	/**
	 * Picker confirm handler: replaces any running sleep timer with one for the chosen duration
	 * that ticks each second. Choosing 00:00 gives 0 ms, so the old timer is cancelled and none is
	 * started. The values stay in the fields and are saved only when onDestroy writes them.
	 */
	protected TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet (TimePicker view, int hour, int minute) {
			timerHour = hour;

			timerMinute = minute;

			timePickerDialog.setTitle(R.string.Set_timer_Text);

			final long timerValue = toMillis(timerHour, timerMinute);

			// Cancelling first keeps two countdowns from running at once, where the earlier one
			// could still end the app.
			if (sleepTimer != null) {
				sleepTimer.cancel();
			}

			if (timerValue != 0) {
				sleepTimer = new SleepTimer(timerValue, 1000);

				sleepTimer.start();
			}

			// Shows the chosen time as hh:mm:ss at once; if a timer was started, its first tick,
			// delivered after this handler returns, replaces it with the countdown.
			updateTitle();
		}
	};

	/**
	 * Play-Pause button click event listener.
	 */
	private View.OnClickListener playClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			togglePlayback();
		}
	};

	/**
	 * Next button click event listener.
	 */
	protected View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			nextSound();
		}
	};

	/**
	 * Previous button click event listener.
	 */
	protected View.OnClickListener previousClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			previousSound();
		}
	};

	/**
	 * Posted by updateProgress one second ahead, which forms the refresh loop.
	 */
	Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			updateProgress();
		}
	};

	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBarChangeListener();

	/**
	 * Writes the timer setting into the title as hh:mm:ss, each part zero-padded; 1 h 5 min with
	 * timerSecond 0 shows 01:05:00.
	 */
	private void updateTitle() {
		final StringBuilder builder = new StringBuilder();
		
		builder.append(twoDigits(timerHour)).append(":").append(twoDigits(timerMinute)).append(":").append(twoDigits(timerSecond));

		this.setTitle(builder);
	}

	/**
	 * Splits milliseconds into hh:mm:ss by whole-unit division, dropping leftover milliseconds;
	 * 3,725,400 ms gives 3725 s, 62 min and 1 h, so 01:02:05. Hours are not capped at 24.
	 */
	private String formatDuration(long durationMillis) {
		int seconds = (int) (durationMillis / 1000);
		int minutes = seconds / 60;
		int hours = minutes / 60;
		minutes = minutes % 60;
		seconds = seconds % 60;

		return twoDigits(hours) + ":" + twoDigits(minutes) + ":" + twoDigits(seconds);
	}


	/**
	 * Hides the remove-ads item once isRemoveAds is true and hides the publisher-page item unless
	 * the PAID string equals the default store; called from onCreate and after every purchase
	 * answer, so visibility follows the latest flags.
	 */
	private void setupNavigationMenu() {
		// Инициализация меню
		NavigationView navigationView = findViewById(R.id.nav_view);
		Menu menu = navigationView.getMenu();

		MenuItem removeAdsMenuItem = menu.findItem(R.id.nav_removeAds);
		removeAdsMenuItem.setVisible(!isRemoveAds());

		if (!getString(R.string.PAID).equals(com.helper.admob.aoa.StoreActions.DEFAULT_STORE)) {
			MenuItem aoaMenuItem = menu.findItem(R.id.nav_aoa);
			aoaMenuItem.setVisible(false);
		}
	}
	
	
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Toolbar toolbar = findViewById(R.id.menu_toolbar);
		setSupportActionBar(toolbar);


		// Purchase flags are read under the product ids, the same keys savePremiumStatus writes.
		preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
		premiumPurchased = preferences.getBoolean(PREMIUM_FOREVER, false);
		adsRemoved = preferences.getBoolean(PREMIUM_SUBSCRIPTION, false);


		launchNumber = preferences.getInt(KEY_LAUNCH_NUMBER, 1);
		controlLaunchNumber = preferences.getInt(KEY_CONTROL_LAUNCH_NUMBER, 3);

		timerMinute = preferences.getInt(KEY_TIMER_MINUTE, 15);

		timerHour = preferences.getInt(KEY_TIMER_HOUR, 0);

		// Records the first launch time only once, with -1 meaning it was never stored; it is the
		// starting point for the 30-day remove-ads suggestion.
		if (preferences.getLong(KEY_FIRST_LAUNCH_DATE, -1) == -1) {
			Calendar currentDate = Calendar.getInstance();
			preferences.edit().putLong(KEY_FIRST_LAUNCH_DATE, currentDate.getTimeInMillis()).apply();
		}

		// Инициализация меню
		DrawerLayout drawer = findViewById(R.id.drawer_layout);

		androidx.appcompat.app.ActionBarDrawerToggle toggle = new androidx.appcompat.app.ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		toggle.syncState();
		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		MenuItem contentMenuItem = navigationView.getMenu().findItem(R.id.nav_content);
		// With a single entry in selector_array there is only one pack to choose, so the content
		// item and the background and timer buttons are hidden.
		contentMenuItem.setVisible(getResources().getStringArray(R.array.selector_array).length != 1);
		ImageButton backgroundButton = findViewById(R.id.backgroundButton);
		backgroundButton.setVisibility(getResources().getStringArray(R.array.selector_array).length != 1 ? View.VISIBLE : View.GONE);
		ImageButton timerButton = findViewById(R.id.timerButton);
		timerButton.setVisibility(getResources().getStringArray(R.array.selector_array).length != 1 ? View.VISIBLE : View.GONE);

		// Find the views in the layout
		soundNameText = findViewById(R.id.matchName);
		positionText = findViewById(R.id.playerPosition);
		durationText = findViewById(R.id.playerTrackLength);
		favoriteButton = findViewById(R.id.favoriteButton);
		// INVISIBLE keeps the favorite button's space in the layout, whereas the ambient button
		// below uses GONE and gives it up.
		favoriteButton.setVisibility(getResources().getBoolean(R.bool.is_pack_toggle_visible) ? View.VISIBLE : View.INVISIBLE);
		playButton = findViewById(R.id.playButton);
		playButton.setOnClickListener(playClickListener);
		nextButton = findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextClickListener);
		previousButton = findViewById(R.id.previousButton);
		previousButton.setOnClickListener(previousClickListener);
		stopButton = findViewById(R.id.stopButton);
		ambientButton = findViewById(R.id.ambientButton);
		ambientButton.setVisibility(getResources().getBoolean(R.bool.is_ambient_button_visible) ? View.VISIBLE : View.GONE);
		adButton = findViewById(R.id.adButton);
		shareButton = findViewById(R.id.shareButton);


		seekBar = findViewById(R.id.playerSeekBar);
		seekBar.setProgress(0);
		// The bar runs from 0 to 100, so its progress is a percentage of the track.
		seekBar.setMax(100);
		seekBar.setOnSeekBarChangeListener(seekBarChangeListener);


		setupNavigationMenu();
	}


	@Override
	protected Dialog onCreateDialog (int id) {
		// Only id 0 builds a dialog, a 24-hour spinner time picker for the sleep timer; any other
		// id returns null.
		Dialog dialog = null;

		if (id == 0) {

			timePickerDialog = new SpinnerTimePickerDialog(this, timeSetListener, timerHour, timerMinute, true);
			timePickerDialog.setTitle(R.string.Set_timer_Text);
			// Passing the dialog as its own listener hands the positive click to its onClick,
			// which in TimePickerDialog reports the picked time to timeSetListener.
			timePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), timePickerDialog);
            timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                    cancelTimerListener);
            timePickerDialog.setCanceledOnTouchOutside(true);

			dialog = timePickerDialog;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
    }

	
	@Override
	public void onDestroy () {
		super.onDestroy();

		// Stops the progress loop so no runs stay queued after the activity is gone.
		progressHandler.removeCallbacks(progressUpdater);


		// Counts this run before saving; the saved value is what the next onCreate reads.
		launchNumber++;

		preferences.edit().putInt(KEY_LAUNCH_NUMBER, launchNumber).putInt(KEY_CONTROL_LAUNCH_NUMBER, controlLaunchNumber).putInt(KEY_TIMER_MINUTE, timerMinute).putInt(KEY_TIMER_HOUR, timerHour).apply();
	}
	
	@Override
	public void onPause () {
		super.onPause();
		
		Log.d("SOUNDAPP", "onPause");
		
		// Stops the loop from touching the views while the screen is hidden; onResume starts it
		// again.
		progressHandler.removeCallbacks(progressUpdater);
	}

	@Override
	public void onResume () {
		super.onResume();
		
		final int initialCapacity = 100;

		Set<String> defaultFavorites = new HashSet<String>(initialCapacity);

		// Copied into a new set because the set returned by getStringSet must not be modified in
		// place.
		favorites = new HashSet<>(preferences.getStringSet("favorites", defaultFavorites));

		// Checks the play icon again a second later, so it also reflects a binding or player state
		// that changes just after resume.
		new Handler().postDelayed(this::delayedRefreshPlayButton, 1000);

		refreshUi();

		// Restarts the one-second progress loop that onPause removed.
		updateProgress();
	}


	/**
	 * Moves to the next sound, wrapping to the first sound of the next pack and from the last pack
	 * back to pack 0; with 10 sounds in the pack, position 9 becomes position 0 of the next pack.
	 * soundArrayId still names the current pack here; playSound refreshes it for the new one.
	 */
	protected void nextSound () {
		soundPosition++;

		if (soundPosition >= getResources().getStringArray(soundArrayId).length) {
			// end of pack reached; move to the first sound of the next pack
			soundPosition = 0;

			soundPack++;
			if (soundPack >= getResources().getStringArray(R.array.selector_array).length) {
			    // last pack reached; wrap to the first pack
			    soundPack = 0;
			}
		}

		playSound();
	}

	/**
	 * Applies a changed position: refreshes the title, favorite and play icons, starts the new
	 * track only if something was playing, and otherwise leaves the player stopped with the play
	 * icon shown.
	 */
	protected void playSound () {
		// check if online audio is possible
		new InternetCheckTask().execute();

		// refreshUi recomputes soundArrayId, which the next nextSound relies on.
		refreshUi();

		if (isBound) {
			if (soundService.isPlaying()) {
				soundService.stopPlayer();
				playButton.setBackgroundResource(R.drawable.pause);
				soundService.playTrack(soundPosition, soundPack, isOnline);
			} else {
				soundService.stopPlayer();
				playButton.setBackgroundResource(R.drawable.play);
			}
		}

		soundChangeCount++;

		// An interstitial follows the first change and every change whose count is a multiple of
		// show_interstitial_frequency; with 5 that is changes 1, 5, 10, 15.
		if (soundChangeCount == 1 || soundChangeCount % getResources().getInteger(R.integer.show_interstitial_frequency) == 0) {
			showInterstitialAd();
		}
	}
	
	/**
	 * The icon shows the action the next tap takes, so pause while playing and play while paused;
	 * nothing happens until the service is bound.
	 */
	protected void togglePlayback () {
		if (isBound) {
			if (soundService.isPlaying()) {
				playButton.setBackgroundResource(R.drawable.play);
				soundService.pausePlayback();
			} else {
				playButton.setBackgroundResource(R.drawable.pause);
				soundService.playTrack(soundPosition, soundPack, isOnline);
			}
		}
	}
	
	protected void updateFavoriteButton () {
		// Same key format as the favorites set, for example pack0s3 for the fourth sound of the
		// first pack.
		if (favorites.contains("pack" + soundPack + "s" + soundPosition)) {
			favoriteButton.setBackgroundResource(R.drawable.button_favorite_pressed);
		} else {
			favoriteButton.setBackgroundResource(R.drawable.button_favorite);
		}
	}

	/**
	 * Same icon rule as togglePlayback, read from the service without changing playback.
	 */
	protected void updatePlayButton () {
		Log.d("SOUNDAPP_MEDIA", "Abstract updatePlayButton isBound=" + isBound);
		if (isBound) {
			if (soundService.isPlaying()) {
				Log.d("SOUNDAPP_MEDIA", "Abstract updatePlayButton isMediaPlayerPlaying=true");
				playButton.setBackgroundResource(R.drawable.pause);
			} else {
				Log.d("SOUNDAPP_MEDIA", "Abstract updatePlayButton isMediaPlayerPlaying=false");
				playButton.setBackgroundResource(R.drawable.play);
			}
		}
	}

	// update the title and the shown name of the current sound
    protected void updateSoundTitle() {
		// resolve the sound name array of the current pack
		soundArrayId = getResources().getIdentifier("sounds_array" + (soundPack + 1), "array", getPackageName());

		// An out-of-range position falls back to the app name instead of indexing past the array.
		if (soundPosition >= 0 && soundPosition < getResources().getStringArray(soundArrayId).length) {
			// Set the sound name in title
			setTitle(getResources().getStringArray(soundArrayId)[soundPosition]);
			soundNameText.setText(getResources().getStringArray(soundArrayId)[soundPosition]);
		} else {
			setTitle(getString(R.string.app_name));
			soundNameText.setText(getString(R.string.app_name));
		}
	}

	/**
	 * Redraws everything that depends on soundPack and soundPosition; updateSoundTitle also
	 * refreshes soundArrayId.
	 */
	protected void refreshUi() {
		updateSoundTitle();
		updateFavoriteButton();
		updatePlayButton();
    }
	
	public void showContent(View v) {
		Intent contentIntent = new Intent(this, ContentActivity.class);
    	
    	startActivity(contentIntent);
	}
	
	@Override
	public boolean isRemoveAds() {
		// Ads are off when either purchase flag is set or the platform check reports them disabled
		// for the configured platform string.
		return premiumPurchased || adsRemoved || com.helper.admob.aoa.AdsPlatformCheck.isAdsDisabled(getString(R.string.disable_ads_for_this_platform));
	}
	
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();

		// Keys come in HashMap iteration order, not insertion order, so which package each link
		// gets follows the map's hashing.
		List<String> moreAppsPackages = new ArrayList<>(moreAppsLinks.keySet());

		Log.d(logTag, "onNavigationItemSelected = " + moreAppsLinks.keySet());

		// Each link item uses the map's package when it holds at least four, otherwise a fixed
		// package from resources, and opens the store URL built from a prefix, the package and a
		// suffix.
		if (id == R.id.nav_link1) {
			String str = moreAppsPackages.size() >= 4 ? moreAppsPackages.get(0) : getString(R.string.more_apps_link1);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.googlepayapps) + str + getString(R.string.play_store_url_suffix)));
			startActivity(intent);
		} else if (id == R.id.nav_link2) {
			String str = moreAppsPackages.size() >= 4 ? moreAppsPackages.get(1) : getString(R.string.more_apps_link2);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.googlepayapps) + str + getString(R.string.play_store_url_suffix)));
			startActivity(intent);
		} else if (id == R.id.nav_link3) {
			String str = moreAppsPackages.size() >= 4 ? moreAppsPackages.get(2) : getString(R.string.more_apps_link3);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.googlepayapps) + str + getString(R.string.play_store_url_suffix)));
			startActivity(intent);
		} else if (id == R.id.nav_link4) {
			String str = moreAppsPackages.size() >= 4 ? moreAppsPackages.get(3) : getString(R.string.more_apps_link4);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.googlepayapps) + str + getString(R.string.play_store_url_suffix)));
			startActivity(intent);
		} else if (id == R.id.nav_removeAds) {
			showRemoveAdsPurchase();
		} else if (id == R.id.nav_favorites) {
			// Playback is stopped before leaving for the favorites screen; the null check covers a
			// service not yet set.
			if (soundService != null) {
				soundService.stopPlayer();
			}

			Intent favoritesIntent = new Intent(this, FavoritesActivity.class);

			startActivity(favoritesIntent);
		} else if (id == R.id.nav_content) {
			showContent(null);
		} else if (id == R.id.nav_rateUs) {
			com.helper.admob.aoa.StoreActions.rateApp(this, getPackageName());
		} else if (id == R.id.nav_share) {
			com.helper.admob.aoa.StoreActions.shareApp(this, getString(R.string.PAID), getPackageName());
		} else if (id == R.id.nav_aoa) {
			com.helper.admob.aoa.StoreActions.openPublisherPage(this, getString(R.string.publisher_name));
		}

		// Every item, handled or not, closes the drawer and is reported as handled.
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawer(Gravity.START);

		return true;
	}

	/**
	 * Steps back one sound; from the first sound of a pack it goes to the last sound of the
	 * previous pack, and from pack 0 to the last pack. With 3 packs, pack 0 position 0 becomes
	 * pack 2 at the last index of sounds_array3.
	 */
	protected void previousSound() {
		soundPosition--;

		if (soundPosition < 0) {
			// start of pack reached; move to the last sound of the previous pack
			soundPack--;
			if (soundPack < 0) {
				soundPack = getResources().getStringArray(R.array.selector_array).length - 1;
			}

			// Looked up for the new pack here because its length is needed before updateSoundTitle
			// runs.
			soundArrayId = getResources().getIdentifier("sounds_array" + (soundPack + 1), "array", getPackageName());
			soundPosition = getResources().getStringArray(soundArrayId).length - 1;
		}

		Log.d("SOUNDAPP", "previousSound = " + soundPosition);

		playSound();
	}

	/**
	 * Compares the new status with the stored one before writing it, so the dialog appears only
	 * when a product's status changes; a stored false followed by a true answer shows it, and a
	 * second true answer does not.
	 */
	protected void savePremiumStatus(String FREE, Boolean isFree){
		Log.d(logTag, "savePremiumStatus");
		if (!(isFree == preferences.getBoolean(FREE, false))) {
			showRemoveAdsDialog(0);
		}

		preferences.edit().putBoolean(FREE, isFree).apply();
	}

	private void delayedRefreshPlayButton() {
		updatePlayButton();
	}

	/**
	 * Reads the track length and current position from the service, shows both as text and moves
	 * the bar, then posts itself again one second later. The repost happens even while unbound, so
	 * the loop keeps polling until its callbacks are removed; each extra call adds another chain,
	 * which is why callers remove pending runs first.
	 */
	public void updateProgress () {
		if (isBound) {
			long totalDuration = soundService.getTrackDuration(soundPosition, soundPack, isDownloaded, isOnline);
			long currentDuration = soundService.getCurrentPosition();

			// Displaying the current position
			positionText.setText(PlaybackUtils.formatDuration(currentDuration));
			// Displaying the total duration
			durationText.setText(PlaybackUtils.formatDuration(totalDuration));

			// Updating progress bar
			int progress = PlaybackUtils.percentOf(currentDuration, totalDuration);
			seekBar.setProgress(progress);
		}
		// Run this update again after one second
		progressHandler.postDelayed(progressUpdater, 1000);
	}

	/**
	 * Connectivity probe run off the UI thread; the caller sees its result only through isOnline,
	 * since no onPostExecute is defined.
	 */
	class InternetCheckTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Override this method to perform a computation on a background thread. The
		 * specified parameters are the parameters passed to {@link #execute}
		 * by the caller of this task.
		 * <p>
		 * This method can call {@link #publishProgress} to publish updates
		 * on the UI thread.
		 *
		 * @param voids The parameters of the task.
		 * @return A result, defined by the subclass of this task.
		 * @see #onPreExecute()
		 * @see #onPostExecute
		 * @see #publishProgress
		 */
		@Override
		protected Boolean doInBackground(Void... voids) {
			// A TCP connection to the checked address (8.8.8.8:53 unless the system properties
			// internetCheckHost and internetCheckPort say otherwise), with a 1500 ms timeout, counts
			// as being online. Any IOException, including the timeout, sets isOnline to false.
			try {
				Socket sock = new Socket();
				SocketAddress sockaddr = new InetSocketAddress(System.getProperty("internetCheckHost", "8.8.8.8"), Integer.getInteger("internetCheckPort", 53));

				sock.connect(sockaddr, 1500);
				sock.close();

				// internet состояние true
				// вы подключены к интернету.
				isOnline = true;
				return true;
			} catch (IOException e) {
				isOnline = false;
				return false;
			}
		}
	}

	/**
	 * Alert whose single button only closes it; back also dismisses it.
	 */
	public void showNoInternetDialog() {
		new AlertDialog.Builder(this)
				.setTitle("No Internet")
				.setMessage("There is no downloaded audio file on your device and no internet connection to listen audio online.")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing. This dialog appears only until the user acknowledges it.
					}
				})
				.setCancelable(true)
				.create().show();
	}

	/**
	 * Builds and shows a dialog with the g.c_2 builder using the shown strings and colors. A
	 * positive daysLeft passes the count along with the remind label; zero or less passes only the
	 * cancel label. Any feedback text handed to the lambda is sent by email.
	 */
	protected void showRemoveAdsDialog (int daysLeft) {
		g.c_2 builder = new g.c_2(this)
				.L(4.0F)
				.M(getString(R.string.dialog_Title))
				.D(getString(R.string.dialog_Description))
				.B(getString(R.string.dialog_OK))
				.A(getResources().getString(android.R.string.cancel))
				.C(getResources().getString(android.R.string.ok))
				.F(getString(R.string.dialog_Feedback))
				.J(R.color.colorStarLight)
				.I(R.color.colorAccent)
				.G(feedbackText -> sendFeedbackEmail(feedbackText));

		if (daysLeft > 0) {
			builder.K(daysLeft);
			builder.H(getString(R.string.dialog_Remind));
		} else {
			builder.H(getString(android.R.string.cancel));
		}

		builder.z().show();
	}

	/**
	 * Offered only while ads are on. Age counts whole days from the last suggestion, or from the
	 * first launch if none was made, so 30 days and 23 hours counts as 30 and does not qualify. It
	 * needs more than 30 days and a launch count unequal to the control count; showing it stores
	 * the current time, which restarts the wait.
	 */
	public void showSuggestionToRemoveAdsDialog() {
		if (!isRemoveAds()) {
			Log.d(logTag, "showSuggestionToRemoveAdsDialog isRemoveAds = false");

			Calendar currentDate = Calendar.getInstance();

			long currentTime = currentDate.getTimeInMillis();

			// Falling back to the current time makes a missing first-launch date count as zero
			// days.
			long firstLaunchDate = preferences.getLong(KEY_FIRST_LAUNCH_DATE, currentTime);

			long lastSuggestionDate = preferences.getLong(KEY_LAST_SUGGESTION_REMOVE_ADS_DATE, -1);

			long days;

			if (lastSuggestionDate != -1) {
				Log.d(logTag, "showSuggestionToRemoveAdsDialog lastSuggestionDate" + lastSuggestionDate);
				days = (currentTime - lastSuggestionDate) / 1000 / 60 / 60 / 24;
			} else {
				Log.d(logTag, "showSuggestionToRemoveAdsDialog firstLaunchDate" + firstLaunchDate);
				days = (currentTime - firstLaunchDate) / 1000 / 60 / 60 / 24;
			}

			// show after 30 days of launch and every 30 days after
			if (days > 30 && launchNumber != controlLaunchNumber) {
				Log.d("SOUNDAPP", "showSuggestionToRemoveAdsDialog days = " + days);

				Toast.makeText(this, "Would you like to remove ads for additional money?", Toast.LENGTH_SHORT).show();

				preferences.edit().putLong(KEY_LAST_SUGGESTION_REMOVE_ADS_DATE, currentTime).apply();

				AlertDialog removeAdsDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
						.setTitle(R.string.Remove_ads)
						.setMessage(R.string.Suggestion_remove_ads)
						.setNegativeButton(android.R.string.no, null)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showRemoveAdsPurchase();
							}
						}).create();

				removeAdsDialog.show();
			}
		}
	}

	// Метод для отправки отзыва по электронной почте
	private void sendFeedbackEmail(String feedbackText) {
		// Создаем Intent для отправки электронного письма
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		// ACTION_SENDTO with a mailto URI limits the choices to apps that handle email.
		emailIntent.setData(Uri.parse("mailto:" + getString(R.string.supportMail))); // Установите email получателя

		// Тема письма
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_app_name) + " - " + getString(R.string.app_name));

		// Содержимое письма
		emailIntent.putExtra(Intent.EXTRA_TEXT, feedbackText);

		// Запускаем Intent
		startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_for_feedback)));
	}

    /**
     * Sleep countdown: each one-second tick writes the remaining time into the title, and at the
     * end playback stops, the task's activities finish and the process exits.
     */
    public class SleepTimer extends CountDownTimer {
		/**
		 * @param millisInFuture    The number of millis in the future from the call
		 *                          to {start} until the countdown is done and {onFinish}
		 *                          is called.
		 * @param countDownInterval The interval along the way to receive
		 *                          {onTick} callbacks.
		 */
		public SleepTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			soundService.stopPlayer();

			// close application
			finishAffinity();

			System.exit(0);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			setTitle(getString(R.string.loading_Text) + "  " + formatDuration(millisUntilFinished));
		}

	}

	/**
	 * Pads values below 10 with one zero: 7 becomes 07, 42 stays 42.
	 */
	private static String twoDigits(int n) {
		return (n>=10)?String.valueOf(n):"0"+String.valueOf(n);
	}

	/**
	 * Converts hours and minutes to milliseconds: 1 h 30 min is 90 min, 5400 s, 5,400,000 ms.
	 * Picker values up to 23:59 give 86,340,000, within int range before widening to long.
	 */
	private long toMillis(int hour, int minute) {
		return ((hour * 60) + minute) * 60 * 1000;
	}
	
	private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {



		/**
		 * Progress is not acted on during a drag; the seek happens once, on release.
		 */
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// remove message Handler from updating progress bar
			progressHandler.removeCallbacks(progressUpdater);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Removed again so the updateProgress call below starts exactly one new loop.
			progressHandler.removeCallbacks(progressUpdater);
			if (isBound) {
				int totalDuration = (int) soundService.getTrackDuration(soundPosition, soundPack, isDownloaded, isOnline);
				int currentPosition = PlaybackUtils.scaleByPercent(seekBar.getProgress(), totalDuration);

				// forward or backward to certain seconds
				soundService.seekTo(currentPosition);
			}

			// update timer progress again
			updateProgress();
		}

	}

	/**
	 * Turns touches into swipe, tap and long-press callbacks; subclasses must supply the left and
	 * right swipe actions, while the others do nothing unless overridden.
	 */
	public abstract class SwipeTouchListener implements View.OnTouchListener {
		private final GestureDetector gestureDetector = new GestureDetector(getApplicationContext(), new FlingListener());

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every touch goes to the detector, which reports true for the down event because
			// onDown returns true, letting the later events of the gesture reach it.
			return this.gestureDetector.onTouchEvent(event);
		}

		public abstract void onSwipeLeftAction();

		public abstract void onSwipeRightAction();

		public void onSwipeUpAction() {
		}

		public void onSwipeDownAction() {
		}

		public void onSingleTapAction() {
		}

		public void onLongPressAction() {
		}

		private final class FlingListener extends GestureDetector.SimpleOnGestureListener {
			private static final int SWIPE_THRESHOLD = 100;
			private static final int SWIPE_VELOCITY_THRESHOLD = 100;

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				try {
					float diffY = e2.getY() - e1.getY();
					float diffX = e2.getX() - e1.getX();
					// The larger axis decides the direction, and the move must exceed 100 px at
					// over 100 px per second; dx = -150, dy = 40 at velocityX = -800 is a left
					// swipe, while dx = 80 triggers nothing.
					if (Math.abs(diffX) > Math.abs(diffY)) {
						if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
							if (diffX > 0) {
								onSwipeRightAction();
							} else {
								onSwipeLeftAction();
							}
						}
					} else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
						if (diffY > 0) {
							onSwipeDownAction();
						} else {
							onSwipeUpAction();
						}
					}

				} catch (Exception exception) {
					exception.printStackTrace();
				}
				// The fling is reported as unconsumed in every case.
				return false;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true claims the gesture; with false the detector would not go on to
				// report flings.
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				onLongPressAction();
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onSingleTapAction();
				return false;
			}

		}

	}

	/**
	 * The purchase check at start: asks the billing service for both products and keeps what it
	 * answers.
	 */
	protected void initBase() {
		// Both answers go through onPurchaseResult, each updating its own flag and saved status.
		BillingClient billingClient = new BillingClient(this);
		billingClient.queryPurchase(PREMIUM_FOREVER, this::onPurchaseResult);
		billingClient.queryPurchase(PREMIUM_SUBSCRIPTION, this::onPurchaseResult);
	}

	/**
	 * Unlike isRemoveAds, ignores the platform check, so it reflects purchases only.
	 */
	protected boolean isPremium() {
		return premiumPurchased || adsRemoved;
	}

	public void showRemoveAdsPurchase() {
		// Only the one-time product is offered; its result takes the same path as the startup
		// queries.
		new BillingClient(this).launchBillingFlow(this, PREMIUM_FOREVER, this::onPurchaseResult);
	}

	/**
	 * Saves first, so savePremiumStatus compares the answer with the previously stored value, then
	 * sets the matching flag; any product other than premiumForever sets adsRemoved. The menu is
	 * rebuilt so the remove-ads item hides once isRemoveAds turns true.
	 */
	private void onPurchaseResult(String productId, boolean paid) {
		savePremiumStatus(productId, paid);
		if (PREMIUM_FOREVER.equals(productId)) {
			premiumPurchased = paid;
		} else {
			adsRemoved = paid;
		}
		setupNavigationMenu();
	}
}
