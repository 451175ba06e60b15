/*
 * Runs the main player screen, which shows the current sound of the current pack and lets the user
 * choose, repeat, favorite, download and remove sounds, with playback handled by a bound
 * SoundPlayerService. onCreate restores pack and position from preferences and wires the views and
 * gesture listeners. It also registers receivers for download completion, wallpaper updates and
 * noisy audio, requests audio focus and binds the service; onDestroy saves the position and undoes
 * these steps. soundPack and soundPosition are the shared state: local file names, raw and
 * drawable resource names and download URLs are all built from them, and refreshUi rebuilds the
 * cover, description, buttons and menu from them. Sound downloads go through DownloadManager, with
 * one background thread polling each download, while a JSON list of similar apps is fetched when
 * missing or older than seven days and fills the navigation drawer.
 */
package com.garvevik.audiosoundsprojects;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends BaseSoundActivity implements AudioManager.OnAudioFocusChangeListener {

    private static String LOG_TAG = "ZDNPLX_MAIN";
    private RelativeLayout touchLayout;
    private LinearLayout playLayout;
    private LinearLayout downloadLayout;
    private ProgressBar downloadProgress;
    private int defaultImageResId;
    private AudioManager audioManager;
    private BroadcastReceiver noisyReceiver;
    private boolean descriptionVisible = true;
    /**
     * Id of the pending similar-apps JSON download. It stays 0 until downloadJsonFile enqueues
     * one, and downloadReceiver compares against it to tell that download apart from sound
     * downloads.
     */
    private long downloadId = 0;
    /**
     * Maps each sound download id to the soundPosition it was started for, so a polling thread
     * moves the progress bar only while that same sound is shown. It is written on the UI thread
     * and read from polling threads, hence the concurrent map.
     */
    private Map<Long, Integer> downloadPositions = new ConcurrentHashMap<>();
    private DownloadManager downloadManager = null;
    /**
     * Set only when a focus loss paused playback, so a later focus gain resumes only what this
     * activity paused itself and not a track the user paused.
     */
    private boolean pausedByFocusLoss = false;

    /**
     * Any completion broadcast whose id is not the JSON download is handled as a finished sound
     * download, including downloads started for other positions.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (MainActivity.this.downloadId == downloadId) {
                Log.d(LOG_TAG, "Download Manager onCompleteJson, intent = " + intent.getAction());
                File jsonDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (jsonDir != null) {
                    // The completion time is stored before parsing because isJsonFileNew measures
                    // the file's age from this value.
                    preferences.edit().putLong(KEY_JSON_FILE_DOWNLOADED, Calendar.getInstance().getTimeInMillis()).apply();
                    File file = new File(jsonDir.getAbsolutePath(), "similarapps.json");
                    if (file.exists()) {
                        setupNavigationView(file);
                    }
                }
            } else {
                Log.d(LOG_TAG, "Download Manager onComplete, intent = " + intent.getAction());
                // refreshUi lets updatePlayButtons find the new file and swap the download layout
                // for the player layout.
                downloadProgress.setProgress(0);
                refreshUi();
                updateProgress();
                Toast.makeText(context, getString(StringIds.downloadCompleteMessage), Toast.LENGTH_SHORT).show();
            }
        }
    };

    BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "onNotificationClick");
        }
    };

    /**
     * Only acts when external storage is mounted and the app's download directory exists;
     * otherwise nothing is enqueued and downloadId keeps its old value.
     */
    private void downloadJsonFile(String url) {
        Log.d(LOG_TAG, "downloadJSONFile");
        Uri uri = Uri.parse(url);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Environment.getExternalStorageDirectory().mkdirs();
            File jsonDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (jsonDir != null) {
                File file = new File(jsonDir.getAbsolutePath(), "similarapps.json");
                // The old copy is removed so the new download can be saved under the fixed name
                // that checkSimilarApps and downloadReceiver read.
                if (file.exists()) {
                    file.delete();
                }
                downloadId = downloadManager.enqueue(new DownloadManager.Request(uri)
                        .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false)
                        .setDestinationInExternalFilesDir(getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, "similarapps.json")
                );
            }
        }
    }

    /**
     * Whole days since the stored download time come from integer division of the milliseconds, so
     * 8.5 days gives 8 and returns false, which triggers a new download. With no stored time the
     * default is now, giving 0 days and true.
     */
    private boolean isJsonFileNew() {
        long today = Calendar.getInstance().getTimeInMillis();
        Log.d(LOG_TAG, "jsonFileIsNew today= " + today);
        long days = ((today - preferences.getLong(KEY_JSON_FILE_DOWNLOADED, today)) / 1000/*seconds*/) / 60/*minutes*/ / 60/*hours*/ / 24/*days*/;
        Log.d(LOG_TAG, "jsonFileIsNew days= " + days);
        return days <= 7;
    }

    /**
     * Shows the names of the current pack as a single-choice list with the current sound checked;
     * a pick goes to onSoundSelected.
     */
    private void showSoundChooser(View view) {
        String[] soundList = getResources().getStringArray(soundArrayId);
        androidx.appcompat.app.AlertDialog.Builder chooserDialog = new androidx.appcompat.app.AlertDialog.Builder(this);
        chooserDialog.setSingleChoiceItems(soundList, soundPosition, (dialog, position) -> onSoundSelected(dialog, position));
        chooserDialog.create().show();
    }

    /**
     * Dismisses first, then stores the new position before playSound so playback uses the chosen
     * sound.
     */
    private void onSoundSelected(DialogInterface dialog, int position) {
        dialog.dismiss();
        soundPosition = position;
        playSound();
    }

    /**
     * Used as the positive button of showMessageDialog, so confirming any message shown there
     * opens the remove-ads purchase.
     */
    private void onConfirmDialog(DialogInterface dialog, int which) {
        showRemoveAdsPurchase();
    }

    // Polls the download manager until the download succeeds, fails or is removed, updating the
    // progress bar
    private void pollDownloadProgress(long downloadId) {
        boolean loop = true;
        while (loop) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            // Total starts at 1 so that, if the size column is missing, progress stays 0 instead
            // of dividing by zero.
            int bytesTotal = 1;
            int bytesDownloaded = 0;
            int progress = 0;
            if (downloadManager != null) {
                Cursor cursor = downloadManager.query(query);
                if (cursor != null && !cursor.moveToFirst()) {
                    // No row: the download was cancelled and removed, so there is nothing to poll.
                    loop = false;
                    cursor.close();
                } else if (cursor != null) {
                    int bytesDownloadedIndex = -1;
                    try {
                        bytesDownloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        Log.d("ZDNPLX", "ArrayIndexOutOfBoundsException cursor.getColumnIndex");
                    }
                    if (bytesDownloadedIndex != -1) {
                        bytesDownloaded = cursor.getInt(bytesDownloadedIndex);
                    }
                    int bytesTotalIndex = -1;
                    try {
                        bytesTotalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        Log.d("ZDNPLX", "ArrayIndexOutOfBoundsException cursor.getColumnIndex");
                    }
                    if (bytesTotalIndex != -1) {
                        bytesTotal = cursor.getInt(bytesTotalIndex);
                    }
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(columnIndex);
                    // Only success or failure ends the loop; pending, running and paused downloads
                    // keep being polled.
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        loop = false;
                    }
                    if (bytesTotal != 0) {
                        // Multiplying by 100L moves the arithmetic to long so large byte counts
                        // cannot overflow int; 1,500,000 of 3,000,000 bytes gives 50.
                        progress = (int) ((bytesDownloaded * 100L) / bytesTotal);
                    }
                    // The position recorded when the download started must equal the current
                    // position, so a download still running for another sound does not move the
                    // bar of the shown one.
                    if (downloadPositions.get(downloadId) == soundPosition) {
                        downloadProgress.setProgress(progress);
                    }
                    cursor.close();
                }
            }
        }
    }

    private void setupNavigationView(File file) {
        Log.d(LOG_TAG, "setupNavigationView");
        NavigationView navigationView = findViewById(MenuItemIds.navigationView);
        Menu menu = navigationView.getMenu();
        // After more than three launches the premium menu item gets a different title.
        if (launchNumber > 3) {
            MenuItem premiumUnlocked = menu.findItem(MenuItemIds.premiumItem);
            premiumUnlocked.setTitle(getString(StringIds.premiumMenuTitle));
        }
        Random random = new Random();
        // One of ic_similar1 to ic_similar4 is picked at random and used as the icon for all four
        // entries.
        int iconNumber = random.nextInt(4) + 1;
        String imageName = "ic_similar" + iconNumber;
        int id = getResources().getIdentifier(imageName, "drawable", getPackageName());
        SimilarAppsParser parser = new SimilarAppsParser();
        String jsonString = parser.readFileAsString(file);
        HashMap<String, HashMap<String, String>> appMap = parser.parseSimilarApps(jsonString);
        // pickRandomTitles is asked for four entries; their values become the menu titles below,
        // in the key set's iteration order.
        moreAppsLinks = parser.pickRandomTitles(appMap, 4);
        Set<String> set = moreAppsLinks.keySet();
        List<String> urlList = new ArrayList<>(set);
        // With fewer than four entries the four similar-app items keep their existing titles and
        // icons.
        if (moreAppsLinks.size() >= 4) {
            menu.findItem(MenuItemIds.similarApp1).setTitle(moreAppsLinks.get(urlList.get(0)));
            menu.findItem(MenuItemIds.similarApp1).setIcon(id);
            menu.findItem(MenuItemIds.similarApp2).setTitle(moreAppsLinks.get(urlList.get(1)));
            menu.findItem(MenuItemIds.similarApp2).setIcon(id);
            menu.findItem(MenuItemIds.similarApp3).setTitle(moreAppsLinks.get(urlList.get(2)));
            menu.findItem(MenuItemIds.similarApp3).setIcon(id);
            menu.findItem(MenuItemIds.similarApp4).setTitle(moreAppsLinks.get(urlList.get(3)));
            menu.findItem(MenuItemIds.similarApp4).setIcon(id);
        }

    }

    /**
     * A present file younger than seven days fills the drawer at once; otherwise a download starts
     * and downloadReceiver fills the drawer when it completes.
     */
    private void checkSimilarApps() {
        File jsonDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (jsonDir != null) {
            File file = new File(jsonDir.getAbsolutePath(), "similarapps.json");
            Log.d(LOG_TAG, "jsonFile = " + file.getAbsolutePath());
            if (!file.exists() || !isJsonFileNew()) {
                downloadJsonFile(getString(StringIds.similarAppsJsonUrl));
            } else {
                setupNavigationView(file);
            }
        }
    }

    /**
     * A sound is playable if it is bundled as a raw resource or has been downloaded to the music
     * directory. For pack 0, position 2 both names are "pack1s3", so getIdentifier returns 0 only
     * when nothing with that name is bundled.
     */
    private void updatePlayButtons() {
        repeatButton.setVisibility(View.VISIBLE);
        downloadProgress.setVisibility(View.INVISIBLE);
        File musicDir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (musicDir != null) {
            String destinationFileName = musicDir.toString();
            int inResId = getResources().getIdentifier("pack" + (soundPack + 1) + "s" + (soundPosition + 1), "raw", getPackageName());
            File destinationFile = new File(destinationFileName + "/" + "pack" + (soundPack + 1) + "s" + (soundPosition + 1) + getString(StringIds.soundFileExtension));
            if (inResId == 0) {
                if (destinationFile.exists()) {
                    //file exist set player ui
                    downloadLayout.setVisibility(View.GONE);
                    playLayout.setVisibility(View.VISIBLE);
                    favoriteButton.setVisibility(View.VISIBLE);
                } else {
                    //file not downloaded yet, show download ui
                    downloadLayout.setVisibility(View.VISIBLE);
                    playLayout.setVisibility(View.GONE);
                    favoriteButton.setVisibility(View.INVISIBLE);
                }
            } else {//file in res exist
                downloadLayout.setVisibility(View.GONE);
                playLayout.setVisibility(View.VISIBLE);
                favoriteButton.setVisibility(View.VISIBLE);
            }
            // The no-internet dialog appears only when the sound is neither bundled nor downloaded
            // and the device is offline, the one case where nothing can be played.
            if (inResId == 0 && !destinationFile.exists() && !isOnline) {
                showNoInternetDialog();
            }
        }
    }

    /**
     * Falls back from the per-sound image ("pack1d3" for pack 0, position 2) to the pack image
     * ("pack1d00") and then to the app default "d00" resolved in onCreate.
     */
    private void updateCoverImage() {
        int resId = getResources().getIdentifier("pack" + (soundPack + 1) + "d" + (soundPosition + 1), "drawable", getPackageName());
        if (resId == 0) {
            resId = getResources().getIdentifier("pack" + (soundPack + 1) + "d00", "drawable", getPackageName());
        }
        if (resId == 0) {
            resId = defaultImageResId;
        }
        logoImageView.setImageResource(resId);
    }

    private void updateDescription() {
        boolean showDescription = getResources().getBoolean(BoolIds.showDescription);
        // The bounds check skips the text when the description array has no entry for this
        // position, leaving the previous text in place.
        if (showDescription && soundPosition >= 0 && soundPosition < getResources().getStringArray(ArrayIds.soundDescriptions).length) {
            infoText.setText(getResources().getStringArray(ArrayIds.soundDescriptions)[soundPosition]);
            // Resets the scroll that ScrollingMovementMethod may have left from the previous
            // description.
            infoText.scrollTo(0, 0);
        }
    }

    private View.OnClickListener contextMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openContextMenu(v);
        }
    };

    /**
     * descriptionVisible starts true and means the next click reveals the text; each click swaps
     * the image and the text and flips the flag.
     */
    private View.OnClickListener toggleDescriptionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (descriptionVisible) {
                logoImageView.setVisibility(View.GONE);
                infoText.setVisibility(View.VISIBLE);
                descriptionVisible = false;
            } else {
                logoImageView.setVisibility(View.VISIBLE);
                infoText.setVisibility(View.GONE);
                descriptionVisible = true;
            }
        }
    };

    /**
     * The repeat state is shown on shareButton, which onCreate wires to this toggle.
     */
    private void toggleRepeat(View v) {
        if (repeatEnabled) {
            repeatEnabled = false;
            shareButton.setBackgroundResource(DrawableIds.repeatOff);
            Toast.makeText(getApplicationContext(), getResources().getString(StringIds.repeatOffMessage), Toast.LENGTH_LONG).show();
        } else {
            repeatEnabled = true;
            shareButton.setBackgroundResource(DrawableIds.repeatOn);
            Toast.makeText(getApplicationContext(), getResources().getString(StringIds.repeatOnMessage), Toast.LENGTH_LONG).show();
        }
        // While a track is playing it is started again through playTrack with the current
        // position, pack and online state.
        if (isBound && soundService.isPlaying()) {
            soundService.playTrack(soundPosition, soundPack, isOnline);
        }
    }

    private View.OnClickListener repeatListener = v -> {
        this.toggleRepeat(v);
    };

    private View.OnClickListener soundChooserListener = v -> {
        this.showSoundChooser(v);
    };

    /**
     * invalidateOptionsMenu makes onPrepareOptionsMenu run again so the remove-download item
     * follows the file's current existence.
     */
    @Override
    protected void refreshUi() {
        super.refreshUi();
        updateCoverImage();
        updateDescription();
        updatePlayButtons();
        invalidateOptionsMenu();
    }

    @Override
    public void createContentView() {
        layoutInitialized = true;
        setContentView(LayoutIds.activityMain);
    }

    /**
     * soundService and isBound are set only here, once the asynchronous binding started in
     * onCreate completes; the rest of the class checks isBound or soundService before calling the
     * service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder to get the bound service instance
            SoundPlayerService.LocalBinder binder = (SoundPlayerService.LocalBinder) service;
            soundService = binder.getService();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            isBound = false;
        }
    };

    /**
     * The file name uses one-based numbers ("pack1s3") while the favorite key uses zero-based ones
     * ("pack0s2"). Both are built here so the removed sound also leaves the saved favorites, after
     * which refreshUi shows the download layout again.
     */
    public void removeDownloadedSound() {
        File musicDir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (musicDir != null) {
            String destinationFileName = musicDir.toString();
            File destinationFile = new File(destinationFileName + "/" + "pack" + (soundPack + 1) + "s" + (soundPosition + 1) + getString(StringIds.soundFileExtension));
            if (destinationFile.exists()) {
                if (favorites.contains("pack" + soundPack + "s" + soundPosition)) {
                    favorites.remove("pack" + soundPack + "s" + soundPosition);
                    preferences.edit().putStringSet("favorites", favorites).apply();
                }
                destinationFile.delete();
                Toast.makeText(getApplicationContext(), getResources().getStringArray(soundArrayId)[soundPosition] + " removed from phone", Toast.LENGTH_LONG).show();
                refreshUi();
            }
        }
    }

    public void showMessageDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, StyleIds.dialogTheme);
        builder.setTitle(StringIds.messageDialogTitle)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> onConfirmDialog(dialog, which))
                .create().show();
    }

    /**
     * The ad check draws a number from 0 to 999; multiples of 6 give 167 of those 1000 values, so
     * roughly one visit in six shows an interstitial.
     */
    @Override
    public void showContent(View view) {
        Intent intent = new Intent(this, ContentActivity.class);
        intent.putExtra("packNumber", soundPack);
        startActivity(intent);

        Random rand = new Random();
        int random = rand.nextInt(1000);
        if (random % 6 == 0) {
            showInterstitialAd();
        }
    }

    public void showTimerDialog(View view) {
        showDialog(0);
    }

    /**
     * Favorite keys are zero-based, e.g. "pack0s2" for pack 0, position 2. Without premium at most
     * three favorites can be held, and a fourth add opens the limit dialog. The set is written
     * back in every branch, including that one.
     */
    public void addRemoveFavorites(View view) {
        if (favorites.contains("pack" + soundPack + "s" + soundPosition)) {
            favorites.remove("pack" + soundPack + "s" + soundPosition);
            view.setBackgroundResource(DrawableIds.favoriteOff);
            Toast.makeText(getApplicationContext(), getString(StringIds.favoriteRemovedMessage), Toast.LENGTH_SHORT).show();
        } else if (favorites.size() < 3 || isPremium()) {
            favorites.add("pack" + soundPack + "s" + soundPosition);
            view.setBackgroundResource(DrawableIds.favoriteOn);
            Toast.makeText(getApplicationContext(), getString(StringIds.favoriteAddedMessage), Toast.LENGTH_SHORT).show();
        } else {
            showMessageDialog(this, getString(StringIds.favoritesLimitMessage));
        }
        preferences.edit().putStringSet("favorites", favorites).apply();
    }

    /**
     * Stops the handler's progress updates before starting. Nothing is enqueued when the file
     * already exists.
     */
    public void startDownload(View view) {
        File musicDir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (musicDir != null) {
            String destinationFileName = musicDir.toString();
            progressHandler.removeCallbacks(progressUpdater);
            File destinationFile = new File(destinationFileName + "/" + "pack" + (soundPack + 1) + "s" + (soundPosition + 1) + getString(StringIds.soundFileExtension));
            String title = getString(StringIds.downloadDescription);
            // The generic description is the fallback title when the position has no name in the
            // current sound array.
            if (soundArrayId > 0 && soundPosition >= 0 && soundPosition < getResources().getStringArray(soundArrayId).length) {
                title = getResources().getStringArray(soundArrayId)[soundPosition];
            }
            if (!destinationFile.exists()) {
                // The URL ends in the same "packNsM" file name as the local destination, so
                // updatePlayButtons and onPrepareOptionsMenu find the file under the name they
                // build.
                Uri uri = Uri.parse(getString(StringIds.downloadBaseUrl) + getString(StringIds.downloadFolder) + "pack" + (soundPack + 1) + "s" + (soundPosition + 1) + getString(StringIds.soundFileExtension));
                Environment.getExternalStorageDirectory().mkdirs();
                Log.d("ZDNPLX", "uri = " + uri);
                long downloadId = downloadManager.enqueue(new DownloadManager.Request(uri)
                        .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false)
                        .setTitle(title)
                        .setDescription(getString(StringIds.downloadDescription))
                        .setDestinationInExternalFilesDir(getApplicationContext(), Environment.DIRECTORY_MUSIC, "pack" + (soundPack + 1) + "s" + (soundPosition + 1) + getString(StringIds.soundFileExtension))
                );
                // Recorded before polling starts so the polling thread's lookup in
                // downloadPositions finds this id.
                downloadPositions.put(downloadId, soundPosition);
                repeatButton.setVisibility(View.INVISIBLE);
                downloadProgress.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(), "Start download file " + title, Toast.LENGTH_SHORT).show();
                startDownloadPolling(downloadId);
            }
        }
    }

    /**
     * Each download gets its own thread, because pollDownloadProgress loops until the download
     * ends.
     */
    public void startDownloadPolling(final long downloadId) {
        // Each download has an ID that we poll on with a separate thread
        Thread thread = new Thread(() -> pollDownloadProgress(downloadId));
        thread.start();
    }

    /**
     * Applies the pack and position carried in the custom broadcast and redraws; a broadcast
     * without extras is ignored.
     */
    private BroadcastReceiver wallpaperReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.garvevik.audiosoundsprojects.WALLPAPER_UPDATE_EVENT")) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    soundPosition = extras.getInt(KEY_WALLPAPER_POSITION);
                    soundPack = extras.getInt(KEY_WALLPAPER_PACK);
                    refreshUi();
                }
            }
        }
    };

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Audio focus losses (permanent, transient and duck) have negative constants and gains
        // positive ones, so any value up to 0 counts as a loss.
        if (focusChange <= 0) {
            //LOST audio focus
            if (soundService != null && soundService.isPlaying() && !pausedByFocusLoss) {
                Log.d(LOG_TAG, "onAudioFocusChange LOSS -> PAUSE");
                pausedByFocusLoss = true;
                // Pausing and resuming go through the play button's click handler so the icon and
                // service state change together.
                playButton.performClick();
            }
        } else {
            //GAIN audio focus
            if (soundService != null && !soundService.isPlaying() && pausedByFocusLoss) {
                Log.d(LOG_TAG, "onAudioFocusChange GAIN -> PLAY");
                pausedByFocusLoss = false;
                playButton.performClick();
            }
        }
    }

    /**
     * Back closes an open drawer first and leaves the activity only when the drawer is closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(MenuItemIds.drawerLayout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only a downloaded file in the music directory shows the remove item; bundled raw sounds
     * never do. If that directory is unavailable, the item's visibility is left unchanged.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        File musicDir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (musicDir != null) {
            String destinationFileName = musicDir.toString();
            File destinationFile = new File(destinationFileName + "/" + "pack" + (soundPack + 1) + "s" + (soundPosition + 1) + getString(StringIds.soundFileExtension));
            Log.d("ZDNPLX", "File " + destinationFile.toString() + " exist: " + destinationFile.exists());
            if (destinationFile.exists()) {
                menu.findItem(MenuItemIds.actionRemoveDownload).setVisible(true);
            } else {
                menu.findItem(MenuItemIds.actionRemoveDownload).setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBase();
        soundPosition = preferences.getInt(KEY_SOUND_POSITION, 0);
        soundPack = preferences.getInt(KEY_SOUND_PACK, 0);
        defaultImageResId = getResources().getIdentifier("d00", "drawable", getPackageName());
        Log.d("ZDNPLX", "onCreate packNumber=" + soundPack + " positionInList=" + soundPosition);
        // The sound-name array is chosen by pack, e.g. pack 0 uses "sounds_array1".
        String soundArrayName = "sounds_array" + (soundPack + 1);
        soundArrayId = getResources().getIdentifier(soundArrayName, "array", getPackageName());
        InternetCheckTask internetCheckTask = new InternetCheckTask();
        internetCheckTask.execute();
        Set<String> defaultFavorites = new HashSet<>(100);
        // The stored set is copied because the set returned by getStringSet must not be modified,
        // and addRemoveFavorites changes favorites in place.
        favorites = new HashSet<>(preferences.getStringSet("favorites", defaultFavorites));

        repeatButton = findViewById(MenuItemIds.repeatButton);
        downloadProgress = findViewById(MenuItemIds.downloadProgress);
        shareButton = findViewById(MenuItemIds.shareButton);
        // The base class buttons take other roles here: shareButton toggles repeat, stopButton
        // opens the sound chooser and adButton switches between cover image and description.
        shareButton.setOnClickListener(repeatListener);
        if (repeatEnabled) {
            shareButton.setBackgroundResource(DrawableIds.repeatOn);
        } else {
            shareButton.setBackgroundResource(DrawableIds.repeatOff);
        }
        stopButton.setOnClickListener(soundChooserListener);
        adButton.setOnClickListener(toggleDescriptionListener);
        playLayout = findViewById(MenuItemIds.playLayout);
        downloadLayout = findViewById(MenuItemIds.downloadLayout);
        touchLayout = findViewById(MenuItemIds.touchLayout);
        // Swipes on the background change the sound, while the cover image also handles taps and
        // long presses.
        touchLayout.setOnTouchListener(new SwipeGestureListener(this));
        logoImageView = findViewById(MenuItemIds.wallpaperView);
        logoImageView.setOnTouchListener(new PlayerGestureListener(this));
        infoText = findViewById(MenuItemIds.titleView);
        infoText.setMovementMethod(new ScrollingMovementMethod());
        // Runs once the views above are found, because refreshUi writes to them.
        refreshUi();
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The download receivers are registered before checkSimilarApps so a JSON download started
        // there can be caught when it completes.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(notificationReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        checkSimilarApps();
        IntentFilter filter = new IntentFilter("com.garvevik.audiosoundsprojects.WALLPAPER_UPDATE_EVENT");
        filter.setPriority(5);
        registerReceiver(wallpaperReceiver, filter);
        IntentFilter noisyFilter = new IntentFilter();
        noisyFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Phone-state changes are delivered too, but NoisyReceiver only acts on the becoming-noisy
        // action.
        noisyFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        noisyReceiver = new NoisyReceiver();
        registerReceiver(noisyReceiver, noisyFilter);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        Intent playIntent = new Intent(this, SoundPlayerService.class);
        bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (isBound && soundService.isPlaying()) {
            playButton.setBackgroundResource(DrawableIds.pauseIcon);
        }
        updateProgress();
        showRemoveAdsDialog(4);
        showSuggestionToRemoveAdsDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saves pack and position so the next onCreate restores them.
        preferences.edit().putInt(KEY_SOUND_POSITION, soundPosition).putInt(KEY_SOUND_PACK, soundPack).apply();
        // Playback stops with the activity, and the four receivers registered in onCreate are all
        // unregistered here.
        if (isBound) {
            soundService.stopPlaybackAndForeground();
            unbindService(serviceConnection);
            isBound = false;
        }
        if (touchLayout.getBackground() != null) {
            touchLayout.getBackground().setCallback(null);
        }
        touchLayout.removeAllViews();
        audioManager.abandonAudioFocus(this);
        unregisterReceiver(wallpaperReceiver);
        unregisterReceiver(noisyReceiver);
        unregisterReceiver(downloadReceiver);
        unregisterReceiver(notificationReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == MenuItemIds.actionTimer) {
            showTimerDialog(null);
            return true;
        } else if (id == MenuItemIds.actionRemoveAds) {
            showRemoveAdsPurchase();
            return true;
        } else if (id == MenuItemIds.actionRemoveDownload) {
            removeDownloadedSound();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses playback and shows the play icon when audio becomes noisy, for example when
     * headphones are unplugged.
     */
    public class NoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Before the service connects nothing plays, so there is nothing to pause.
            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY) && soundService != null) {
                playButton.setBackgroundResource(DrawableIds.playIcon);
                soundService.pausePlayback();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("ZDNPLX", "onNewIntent intent = " + intent.getExtras());
        setIntent(intent);
        InternetCheckTask internetCheckTask = new InternetCheckTask();
        internetCheckTask.execute();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String value = extras.getString("activity");
            // Only intents marked as coming from ContentActivity switch packs; the new pack starts
            // at its first sound.
            if (value != null && value.equals("ContentActivity")) {
                soundPack = extras.getInt(ContentActivity.PACK_SOUND_NUMBER_KEY, 0);
                soundPosition = 0;
                // When bound, the current track is stopped and the new one starts at once, so the
                // button shows the pause icon.
                if (isBound) {
                    soundService.stopPlayer();
                    playButton.setBackgroundResource(DrawableIds.pauseIcon);
                    soundService.playTrack(soundPosition, soundPack, isOnline);
                }
            }
        }
    }
}
