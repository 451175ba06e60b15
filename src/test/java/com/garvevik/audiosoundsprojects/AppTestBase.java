/*
 * Every test class in the package that extends this one shares one host setup. Each test gets a
 * fresh service, and binding to it always hands out that same instance's binder, so the tests can
 * ask the service directly whether it is playing. Helpers seed the default preferences, start an
 * activity and settle its looper, push media buttons into the service's session, and read back
 * which drawable resource a view's background came from.
 */
package com.garvevik.audiosoundsprojects;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.session.MediaSession;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

/**
 * Does the host's part for the tests: every sound decodes as 5 s of media, the internet check
 * runs at once, and the activities bind to a created SoundPlayerService.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    /**
     * Created anew before each test; every bound activity talks to this same object.
     */
    protected SoundPlayerService service;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        // Any data source reports 5000 ms of duration and no preparation delay. Even an empty file
        // can therefore be played, and the duration reads 0:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // AsyncTask work runs on the calling thread at execute time, so results are ready without
        // idling a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.buildService(SoundPlayerService.class).create().get();
        // Any bindService call for SoundPlayerService receives this service's binder, in place of
        // Robolectric's default null binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundPlayerService.class), service.onBind(null));
    }

    @After
    public void resetBilling() {
        // The paid flag is static, so without this reset one test's purchase would carry into the
        // next.
        BillingClient.setPaidForTest(false);
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    protected <T extends android.app.Activity> T start(Class<T> activityClass) {
        // setup() takes the activity through create, start, postCreate, resume and visible. Idling
        // then runs what those steps posted to the main looper.
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    protected MainActivity startMain(int pack, int position) {
        // commit() writes synchronously, so the activity's onCreate already reads this pack and
        // position.
        prefs().edit().putInt(BaseSoundActivity.KEY_SOUND_PACK, pack).putInt(BaseSoundActivity.KEY_SOUND_POSITION, position).commit();
        return start(MainActivity.class);
    }

    /** Delivers a media button to the service's session the way the system does. */
    protected void pressMediaButton(int keyCode) throws Exception {
        // The service's private session field is reached by reflection. Renaming that field breaks
        // this helper at run time, not at compile time.
        Field sessionField = SoundPlayerService.class.getDeclaredField("mediaSession");
        sessionField.setAccessible(true);
        Object session = ((MediaSessionCompat) sessionField.get(service)).getMediaSession();
        // mCbStub is a framework-internal field of MediaSession that receives calls from the
        // system, so this goes through the same path a real button press takes.
        Field stubField = MediaSession.class.getDeclaredField("mCbStub");
        stubField.setAccessible(true);
        Object stub = stubField.get(session);
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // Only an ACTION_DOWN event is wrapped in the intent; the caller package and ids are fixed
        // values handed to the stub.
        stub.getClass().getMethod("onMediaButton", String.class, int.class, int.class, Intent.class, int.class, ResultReceiver.class)
                .invoke(stub, "com.android.systemui", 1, 1000, button, 0, null);
        // The session callback is posted to the main looper, so idling is needed before the
        // service state is checked.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Works only for backgrounds created from a resource id; a background set in code has no id to
     * report.
     */
    protected static int drawableOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }
}
