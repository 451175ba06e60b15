/*
 * Runs sound playback as a bound media service in which one MediaPlayer plays either the tracks of
 * numbered packs or a list of favorite entries. Bound clients and media-session button callbacks
 * drive it. Each play path finds a bundled raw resource, or else a downloaded file in the app's
 * music directory, by building names from 1-based pack and track numbers. Completion listeners
 * release the player and start the next item, wrapping across packs or around the favorites list,
 * and ordered broadcasts announce the current item. The foreground notification is rebuilt from
 * the shared index and mode fields.
 */
package com.garvevik.audiosoundsprojects;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SoundPlayerService extends MediaBrowserServiceCompat {

    private final IBinder binder = new LocalBinder();

    /**
     * Zero-based pack and track of the current pack-mode item; every resource name adds 1 to each.
     */
    private int packIndex = 0;
    private int trackIndex = 0;
    /**
     * Position within favoriteUris, set by playFavorite along with the array itself.
     */
    private int favoriteIndex;
    /**
     * Favorite entries whose first two digit runs are read as a zero-based pack number and a
     * zero-based position in that pack.
     */
    private String[] favoriteUris;

    /**
     * Chooses which set of indices the session callbacks, the notification and the completion
     * chain use.
     */
    private boolean favoritesMode = false;

    private MediaSessionCompat mediaSession;

    private NotificationCompat.Action playAction, pauseAction, stopAction, nextAction, previousAction;

    /**
     * At most one player exists at a time; null means nothing is prepared, and each prepare path
     * creates a player only when this is null.
     */
    private MediaPlayer mediaPlayer;

    private static String logTag = "ZDNPLX_MEDIA";

    /**
     * Lets a client in the same process call this instance directly after binding.
     */
    public class LocalBinder extends Binder {
        public SoundPlayerService getService() {
            // Return this instance of SoundPlayerService so clients can call public methods
            return SoundPlayerService.this;
        }
    }

    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Any client gets the root, and onLoadChildren answers with an empty list, so there is
        // nothing to browse.
        return new MediaBrowserServiceCompat.BrowserRoot("root", null); //can use null as second argument
    }

    @Override
    public void onLoadChildren(@NonNull final String parentId, @NonNull final MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind, whatever its intent, receives the local binder.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before onStartCommand or playback posts a notification on it.
        createNotificationChannel();
        mediaSession = new MediaSessionCompat(this, "MusicService");
        mediaSession.setCallback(new MediaSessionCallback());
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        // Publishing the token lets the notification's MediaStyle and the media-button intents
        // reach this session.
        setSessionToken(mediaSession.getSessionToken());

        // The actions are built once and reused by each notification. Their pending intents
        // deliver media-button events, which onStartCommand passes to this session's callback.
        playAction = new NotificationCompat.Action(DrawableIds.playIcon, "Play", MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                PlaybackStateCompat.ACTION_PLAY));
        pauseAction = new NotificationCompat.Action(DrawableIds.pauseIcon, "Pause", MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                PlaybackStateCompat.ACTION_PAUSE));
        stopAction = new NotificationCompat.Action(DrawableIds.stopIcon, "Stop", MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                PlaybackStateCompat.ACTION_STOP));
        nextAction = new NotificationCompat.Action(DrawableIds.nextIcon, "Next", MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
        previousAction = new NotificationCompat.Action(DrawableIds.previousIcon, "Previous", MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));

        // Declares which transport controls the session accepts; no playing or paused state is set
        // here.
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT);

        mediaSession.setPlaybackState(stateBuilder.build());

        Log.d(logTag, "onCreate: MusicService creating MediaSession, and MediaNotificationManager");
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The session is created in onCreate, so this relies on onCreate having run.
        mediaSession.release();
    }

    private Notification buildNotification() {

        // Tapping the notification opens the favorites screen or the main screen, depending on the
        // current mode.
        Intent intent = new Intent(getApplicationContext(), favoritesMode ? FavoritesActivity.class : MainActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Compact view shows actions 1 to 3 in the addAction order below: stop, play or pause, and
        // next.
        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(getSessionToken())
                .setShowActionsInCompactView(1, 2, 3)
                .setShowCancelButton(true)
                .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP));

        // Pack title arrays are named by 1-based pack number, so packIndex 0 looks up
        // sounds_array1. A missing array gives 0, and the default title is kept.
        int packArrayId = getResources().getIdentifier("sounds_array" + (packIndex+1), "array", getPackageName());

        String trackTitle = getString(StringIds.defaultTitle);

        if (packArrayId != 0) {
            if (trackIndex >= 0 && trackIndex < getResources().getStringArray(packArrayId).length) {
                trackTitle = getResources().getStringArray(packArrayId)[trackIndex];
            }
        }

        // Outside favorites mode the favorite lookups below parse to pack 0, position 0, and their
        // results are not displayed.
        String tags = "0 0";

        if (favoritesMode) {
            // Each run of non-digits becomes a space and the ends are trimmed, so an entry whose
            // digit runs are 2 and 5 yields "2 5", meaning pack 2, position 5. Each entry
            // therefore needs at least two digit runs.
            tags = favoriteUris[favoriteIndex].replaceAll("\\D+"," ").trim();
        }

        String[] result = tags.split(" ");

        int packNumber = Integer.valueOf(result[0]);
        int positionGlobal = Integer.valueOf(result[1]);

        int packArrayIdFavorite = getResources().getIdentifier("sounds_array" + (packNumber+1), "array", getPackageName());
        // Art drawables follow pack<N>d<M> with 1-based numbers; when one is absent, d00 is used
        // instead.
        int packArtIdFavorite = getResources().getIdentifier("pack" + (packNumber+1) + "d" + (positionGlobal+1), "drawable", getPackageName());

        if (packArtIdFavorite == 0) {
            packArtIdFavorite = getResources().getIdentifier("d00", "drawable", getPackageName());
        }

        int packArtId = getResources().getIdentifier("pack" + (packIndex+1) + "d" + (trackIndex+1), "drawable", getPackageName());

        if (packArtId == 0) {
            packArtId = getResources().getIdentifier("d00", "drawable", getPackageName());
        }

        return new NotificationCompat.Builder(getApplicationContext(), "CHANNEL_1")
                .setStyle(mediaStyle)
                .setContentTitle(favoritesMode ? getResources().getStringArray(packArrayIdFavorite)[positionGlobal] : trackTitle)
                .setContentText(favoritesMode ? getString(StringIds.favoriteSubtitle) : "")
                .setSmallIcon(DrawableIds.notificationIcon)
                .setLargeIcon(favoritesMode ? BitmapFactory.decodeResource(getResources(), packArtIdFavorite)
                : BitmapFactory.decodeResource(getResources(), packArtId))
                .setContentIntent(pendingIntent)
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(previousAction)
                .addAction(stopAction)
                .addAction(isPlaying() ? pauseAction : playAction)
                .addAction(nextAction)
                .build();
    }

    public void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            // IMPORTANCE_LOW keeps the media notification silent. The id must match the
            // "CHANNEL_1" used by the builder.
            NotificationChannel channel = new NotificationChannel("CHANNEL_1", "Chanel_Name_1", importance);
            channel.setDescription("Chanel_Description_1");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        Log.d(logTag, "onStartCommand");
        // The service goes foreground before the media-button intent in startIntent is dispatched
        // to the session callbacks.
        startForeground(1, buildNotification());
        MediaButtonReceiver.handleIntent(mediaSession, startIntent);
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    public boolean isPlaying() {
        if (mediaPlayer == null) {
            return false;
        } else {
            return mediaPlayer.isPlaying();
        }
    }

    public void pausePlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, buildNotification());
        stopForeground(false);
    }

    //used to stop the player and clean up resources
    public void stopPlayer() {
        if (mediaPlayer != null) {
            // Nulling the field after release lets the next prepare path create a fresh player.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void stopPlaybackAndForeground() {
        stopPlayer();
        // Passing true also removes the notification.
        stopForeground(true);
    }

    //get track duration in milliseconds, preparing the player first if it doesn't exist yet
    public int getTrackDuration(int trackIndexCurrent, int packIndexCurrent, boolean firstPlay, boolean startPlay) {
        // An existing player's duration is returned without checking the indices, so the arguments
        // matter only when no player exists.
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        } else {
            trackIndex = trackIndexCurrent;
            packIndex = packIndexCurrent;
            // Preparing does not start the player. If neither a resource nor a file exists, the
            // player stays null and 0 is returned.
            preparePlayer(trackIndexCurrent, packIndexCurrent, startPlay);
        }
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    //get current position in milliseconds if mediaPlayer exists
    public int getCurrentPosition() {
        // -1 means no player exists.
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : -1;
    }

    public class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            Log.d(logTag, "MediaSessionCallback onPlay");
            if (favoritesMode) {
                // Play resumes the stored item: both playFavorite and playTrack reuse a paused
                // player that is still in place and start it again.
                playFavorite(favoriteIndex, favoriteUris);
                sendFavoriteUpdate(favoriteIndex, favoriteUris);
            } else {
                playTrack(trackIndex, packIndex, true);
                sendWallpaperUpdate(trackIndex, packIndex);
            }
        }

        @Override
        public void onStop() {
            Log.d(logTag, "MediaSessionCallback onStop");
            stopPlaybackAndForeground();
            // The pack-mode indices are broadcast even in favorites mode.
            sendWallpaperUpdate(trackIndex, packIndex);
        }

        @Override
        public void onSkipToNext() {
            Log.d(logTag, "MediaSessionCallback onSkipToNext");
            // The current player must be released first, because the play paths reuse any existing
            // player instead of loading the new item.
            stopPlayer();
            if (favoritesMode) {
                playFavorite(favoriteIndex + 1, favoriteUris);
                // This runs after playFavorite has updated favoriteIndex, so it reports the new
                // position; e.g. with 5 entries, next from index 4 wraps and reports 0.
                sendFavoriteUpdate(favoriteIndex, favoriteUris);
            } else {
                playTrack(trackIndex + 1, packIndex, true);
                sendWallpaperUpdate(trackIndex, packIndex);
            }
        }

        @Override
        public void onSkipToPrevious() {
            Log.d(logTag, "MediaSessionCallback onSkipToPrevious");
            stopPlayer();
            if (favoritesMode) {
                playFavorite(favoriteIndex - 1, favoriteUris);
                sendFavoriteUpdate(favoriteIndex, favoriteUris);
            } else {
                // A track index of -1 moves to the last track of the previous pack through
                // setupLastTrack.
                playTrack(trackIndex - 1, packIndex, true);
                sendWallpaperUpdate(trackIndex, packIndex);
            }
        }

        @Override
        public void onPause() {
            Log.d(logTag, "MediaSessionCallback onPause");
            pausePlayback();
            sendWallpaperUpdate(trackIndex, packIndex);
        }
    }

    public void seekTo(int newPositionMsec) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(newPositionMsec);
        }
    }

    /**
     * Normalizes the requested indices into the fields before playing. Past the end of a pack it
     * moves to track 0 of the next pack, wrapping to pack 0 after the last; below 0 it moves to
     * the last track of the previous pack. E.g. with 3 packs, track 10 of a 10-track pack 2
     * becomes pack 0, track 0.
     */
    public void playTrack(int trackIndex, final int packIndex, final boolean startPlay) {
        favoritesMode = false;
        int packArrayId = getResources().getIdentifier("sounds_array" + (packIndex+1), "array", getPackageName());
        if (trackIndex >= getResources().getStringArray(packArrayId).length) {
            trackIndex = 0;
            // The length of the soundPacks array is taken as the number of packs.
            if (packIndex+1 >= getResources().getStringArray(ArrayIds.soundPacks).length) {
                this.packIndex = 0;
            } else {
                this.packIndex = packIndex+1;
            }
            this.trackIndex = trackIndex;
        } else if (trackIndex < 0) {
            setupLastTrack(packIndex);
        } else {
            this.trackIndex = trackIndex;
            this.packIndex = packIndex;
        }
        preparePlayer(this.trackIndex, this.packIndex, startPlay);
        // With no resource and no file the player stays null, so nothing starts and no
        // notification is posted.
        if (mediaPlayer != null) {
            mediaPlayer.start();
            startForeground(1, buildNotification());
        }
    }

    public void playFavorite(int positionCurrent, final String[] favoriteCurrent) {
        favoritesMode = true;

        // Positions wrap both ways: past the end goes to 0, and below 0 goes to the last entry. An
        // empty array leaves no valid position.
        if (positionCurrent >= favoriteCurrent.length) {
            positionCurrent = 0;
        } else if (positionCurrent < 0) {
            positionCurrent = favoriteCurrent.length-1;
        }

        favoriteIndex = positionCurrent;
        favoriteUris = favoriteCurrent;

        String fileUri = favoriteCurrent[favoriteIndex];
        String tags = fileUri.replaceAll("\\D+"," ").trim();

        String[] result = tags.split(" ");

        int packNumber = Integer.valueOf(result[0]);
        int positionGlobal = Integer.valueOf(result[1]);

        Log.d(logTag, "playFavoriteCommand packNumber = " + packNumber + " positionGlobal = " + positionGlobal);

        // Sound resources follow pack<N>s<M> with 1-based numbers, so pack 2, position 5 looks up
        // pack3s6. When no raw resource exists, the same name plus the configured extension is
        // tried in the music directory.
        int rawResId = getResources().getIdentifier("pack" + (packNumber+1) + "s" + (positionGlobal+1), "raw", getPackageName());

        // As in preparePlayer, a null music directory leaves only the bundled resource.
        final File musicDir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        File downloadFile = musicDir == null ? null : new File(musicDir.toString()+"/pack" + (packNumber+1) + "s" + (positionGlobal+1) +
                getString(StringIds.soundFileExtension));

        // An existing player is reused instead of loading this entry, so any caller switching
        // items must release it first, as the skip callbacks and the completion listener do.
        if (mediaPlayer == null) {
            if (rawResId != 0) {
                mediaPlayer = MediaPlayer.create(getApplicationContext(), rawResId);
            } else {
                if (downloadFile != null && downloadFile.exists()) {
                    Uri downloadLink = Uri.parse(downloadFile.toString());
                    Log.d("ZDNPLX", "downloadLink = " + downloadLink);
                    mediaPlayer = MediaPlayer.create(getApplicationContext(), downloadLink);
                }
            }
        }

        if (mediaPlayer != null) {
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            // Each completion reports and plays the next entry, wrapping at the end so the list
            // loops. The listener uses the captured favoriteCurrent array, not the field.
            mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    sendFavoriteUpdate(favoriteIndex+1, favoriteCurrent);
                    // Release and null come before playFavorite, which creates a new player only
                    // when the field is null.
                    mediaPlayer.release();
                    mediaPlayer = null;
                    playFavorite(favoriteIndex+1, favoriteCurrent);
                }
            });
        }

        if (mediaPlayer != null) {
            mediaPlayer.start();
            startForeground(1, buildNotification());
        }

    }

    private void sendFavoriteUpdate(int positionCurrent, String[] favoriteCurrent) {
        // Only overflow is wrapped here; a negative position is sent unchanged.
        if (positionCurrent >= favoriteCurrent.length) {
            positionCurrent = 0;
        }
        Intent intent = new Intent("com.garvevik.audiosoundsprojects.FAVORITE_UPDATE_EVENT");
        intent.putExtra(FavoritesActivity.FAVORITE_POSITION_KEY, positionCurrent);
        sendOrderedBroadcast(intent, null);
    }

    private void sendWallpaperUpdate(int positionCurrent, int packIndexCurrent) {
        int packArrayId = getResources().getIdentifier("sounds_array" + (packIndexCurrent+1), "array", getPackageName());
        // Applies the same forward wrap as playTrack, so listeners receive the indices that will
        // actually play; e.g. after the last track of the last pack they get pack 0, position 0.
        if (positionCurrent >= getResources().getStringArray(packArrayId).length) {
            positionCurrent = 0;
            if (packIndexCurrent+1 >= getResources().getStringArray(ArrayIds.soundPacks).length) {
                packIndexCurrent = 0;
            } else {
                packIndexCurrent = packIndexCurrent+1;
            }
        }
        Intent intent = new Intent("com.garvevik.audiosoundsprojects.WALLPAPER_UPDATE_EVENT");
        intent.putExtra(BaseSoundActivity.KEY_WALLPAPER_POSITION, positionCurrent);
        intent.putExtra(BaseSoundActivity.KEY_WALLPAPER_PACK, packIndexCurrent);
        sendOrderedBroadcast(intent, null);
    }

    private void preparePlayer(int trackIndex, final int packIndex, boolean startPlay) {

        // Names are 1-based, so trackIndex 0 of packIndex 1 resolves to pack2s1.
        int rawResId = getResources().getIdentifier("pack" + (packIndex+1) + "s" + (trackIndex+1), "raw", getPackageName());

        final File musicDir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);

        // The session is activated whenever a track is prepared, so it can receive media buttons
        // and transport controls from then on.
        mediaSession.setActive(true);

        if (mediaPlayer == null) {
            if (rawResId != 0) {
                mediaPlayer = MediaPlayer.create(getApplicationContext(), rawResId);
            } else {
                // Without external storage the music directory is null, and only bundled resources
                // can play.
                if (musicDir != null) {
                    File downloadFile =  new File(musicDir.toString()+"/pack" + (packIndex+1) + "s" + (trackIndex+1) +
                            getString(StringIds.soundFileExtension));

                    if (downloadFile.exists()) {
                        Uri downloadLink = Uri.parse(downloadFile.toString());
                        Log.d("ZDNPLX", "downloadLink = " + downloadLink);
                        mediaPlayer = MediaPlayer.create(getApplicationContext(), downloadLink);
                    }
                }
            }
        }

        if (mediaPlayer != null) {

            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            // Returning false leaves the error unhandled, so MediaPlayer then calls the completion
            // listener and the chain moves to the next track.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mPlayer, int what, int extra) {

                    Log.d("ZDNPLX", "MEDIAPLAYER what = " + what + ", extra = " + extra);
                    return false;
                }
            });

            // The listener captures this call's indices and startPlay, so it advances from the
            // track that was prepared even if the fields change later.
            mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Sent before playTrack so listeners learn the upcoming track, with the same
                    // pack wrap that playTrack will apply.
                    sendWallpaperUpdate(trackIndex+1, packIndex);

                    mediaPlayer.release();
                    mediaPlayer = null;
                    // playTrack prepares the next player with a new listener, so the chain
                    // continues until a track has neither a resource nor a file.
                    playTrack(trackIndex+1, packIndex, startPlay);
                }
            });
        }
    }

    /**
     * Steps back one pack, wrapping from pack 0 to the last pack, and selects that pack's last
     * track; e.g. with 3 packs, pack 0 goes to pack 2 at its final index.
     */
    private void setupLastTrack(int packIndex) {
        this.packIndex = packIndex-1;

        if (this.packIndex < 0) {
            this.packIndex = this.getResources().getStringArray(ArrayIds.soundPacks).length-1;
        }

        int packArrayId = getResources().getIdentifier("sounds_array" + (this.packIndex+1), "array", getPackageName());
        trackIndex = getResources().getStringArray(packArrayId).length - 1;
    }

}
