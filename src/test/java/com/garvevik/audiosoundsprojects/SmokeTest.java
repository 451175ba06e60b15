package com.garvevik.audiosoundsprojects;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    static void press(SoundPlayerService service, int keyCode) throws Exception {
        java.lang.reflect.Field f = SoundPlayerService.class.getDeclaredField("mediaSession");
        f.setAccessible(true);
        Object session = ((android.support.v4.media.session.MediaSessionCompat) f.get(service)).getMediaSession();
        java.lang.reflect.Field stub = android.media.session.MediaSession.class.getDeclaredField("mCbStub");
        stub.setAccessible(true);
        Object cb = stub.get(session);
        android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_MEDIA_BUTTON).putExtra(android.content.Intent.EXTRA_KEY_EVENT, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode));
        cb.getClass().getMethod("onMediaButton", String.class, int.class, int.class, android.content.Intent.class, int.class, android.os.ResultReceiver.class).invoke(cb, "com.android.systemui", 1, 1000, i, 0, null);
    }

    @Test
    public void starts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        SoundPlayerService service = Robolectric.buildService(SoundPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundPlayerService.class), service.onBind(null));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        ShadowLooper.idleMainLooper();
        System.out.println("TITLE " + a.getTitle() + " name " + a.soundNameText.getText() + " bound " + a.isBound + " dialog " + ShadowDialog.getLatestDialog());
        a.playButton.performClick();
        System.out.println("playing " + service.isPlaying());
        press(service, android.view.KeyEvent.KEYCODE_MEDIA_PAUSE);
        ShadowLooper.idleMainLooper();
        System.out.println("after pause playing " + service.isPlaying());
        press(service, android.view.KeyEvent.KEYCODE_MEDIA_PLAY);
        ShadowLooper.idleMainLooper();
        System.out.println("after play playing " + service.isPlaying());
        press(service, android.view.KeyEvent.KEYCODE_MEDIA_NEXT);
        ShadowLooper.idleMainLooper();
        System.out.println("after next playing " + service.isPlaying() + " pos " + a.soundPosition);
        System.out.println("fg notif " + shadowOf(service).getLastForegroundNotification());
    }
}
