package com.mivorio.dev603083.app934728;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: does what the device does for the app under Robolectric. It runs the real
 * AudioService and AudioCacheService, hands their binders to bindService, runs every started
 * IntentService, and decodes any media source (ShadowMediaPlayer's media-info provider).
 */
final class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /** FileDownloader takes cancels in onStartCommand: one live instance, its worker on a real thread. */
    FileDownloader downloader;

    Phone() {
        // A new process: what the app keeps in statics starts empty.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // LocalBroadcastManager keeps its instance in a static; clearing it drops receivers a
        // previous test registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        audioService = Robolectric.setupService(AudioService.class);
        cacheService = Robolectric.setupService(AudioCacheService.class);
        // A default provider so any source can be prepared; tests may install their own
        // afterwards.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Intent cache = new Intent("com.mivorio.dev603083.app934728.AudioCache.action.START", null, app, AudioCacheService.class);
        // Binding with this intent hands out the binder of this very instance, so the app and the
        // test share one service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), cacheService.onBind(cache));
        Intent audio = new Intent(app, AudioService.class);
        // Matched by component only: any intent for AudioService binds to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(audio.getComponent(), audioService.onBind(audio));
    }

    /** Runs the main looper and every service started meanwhile, until nothing is left to do. */
    void settle() throws Exception {
        // 200 rounds bounds a chain of services that keep starting each other.
        for (int round = 0; round < 200; round++) {
            // Idle first: work posted to the main looper can start services before the queue is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            start(next);
        }
        throw new AssertionError("the app keeps starting services");
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component.getClassName().equals(AudioService.class.getName())) {
            audioService.onStartCommand(intent, 0, 1);
        } else if (component.getClassName().equals(AudioCacheService.class.getName())) {
            cacheService.onStartCommand(intent, 0, 1);
        } else if (component.getClassName().equals(FileDownloader.class.getName())) {
            // One instance is reused so a CANCEL reaches the downloader whose worker is running.
            if (downloader == null) {
                downloader = Robolectric.setupService(FileDownloader.class);
            }
            // The shadow keeps selfStopped once stopSelf was called; cleared so each command is
            // judged on its own.
            ReflectionHelpers.setField(shadowOf(downloader), "selfStopped", false);
            downloader.onStartCommand(intent, 0, 1);
            if (shadowOf(downloader).isStoppedBySelf()) { // stopSelf() in onStartCommand: the device destroys it
                downloader.onDestroy();
                downloader = null;
            }
        } else {
            Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(component.getClassName());
            // Other IntentServices handle the intent synchronously here and are then destroyed.
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
        }
    }
}
