/*
 * Persists one registered cache map. The file name in the request picks the map from
 * AudioCacheService, and writeTo serialises it into the same-named file in the app's files
 * directory. A local broadcast then reports the outcome. The service enters the foreground when
 * created and leaves it when destroyed. The updater service reuses enterForeground.
 */
package com.mivorio.dev603083.app934728;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered for a cache file (extra FILENAME) to that file in the app's files
 * directory and broadcasts SAVED or ERROR with the FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(this);
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification posted by enterForeground in onCreate.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.FILENAME");
        // ERROR is the default and is replaced only after writeTo returns, so both an unregistered
        // map and a failed write report ERROR.
        String result = "com.mivorio.dev603083.app934728.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                result = "com.mivorio.dev603083.app934728.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader, only FILENAME is copied into the broadcast, not every request extra.
        broadcast.putExtra("com.mivorio.dev603083.app934728.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Puts a cache-writing service in the foreground on the "audio_cache" channel, as services
     * started with startForegroundService must.
     */
    static void enterForeground(Service service) {
        // Notification channels exist only from API 26; on older versions the builder's channel id
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not add a second one, so this can
            // run each time a service is created.
            manager.createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        // The saver and the updater both pass this id, so they post under the same notification
        // id.
        service.startForeground(R.id.audio_cache_save_notification, notification);
    }
}
