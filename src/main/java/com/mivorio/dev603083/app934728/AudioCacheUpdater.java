package com.mivorio.dev603083.app934728;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks an item as downloaded in a cache file other than the service's current one.
 * Action SET_DOWNLOADED with extras AUDIO_CACHE_FILENAME, KEY (source URI) and PATH (local file):
 * the file's map (the registered one, else read from the file) gets the item marked DOWNLOADED and
 * is written back. Broadcasts SAVED with all request extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are dropped without any broadcast.
        if (intent == null
                || !"com.mivorio.dev603083.app934728.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.PATH");
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        // A missing name or key skips the update and falls through to ERROR.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                File file = getFileStreamPath(filename);
                // The registered map is changed in place, so its holders see the update; otherwise
                // the file is read into a map used only for this request.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = new AudioCacheMap(null);
                    try {
                        map.readFrom(file);
                    } catch (FileNotFoundException e) {
                        // a missing file is an empty map
                    }
                }
                // Downloaded and path are set before the state, so a status callback fired by
                // setState finds the complete item. A null PATH is stored as "".
                map.setDownloaded(key, true);
                map.setPath(key, path);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                map.writeTo(file);

                Intent saved = new Intent("com.mivorio.dev603083.app934728.AudioCacheUpdater.broadcast.SAVED");
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                // The extras are not null here, because FILENAME and KEY were read from them.
                saved.putExtras(intent.getExtras());
                broadcastManager.sendBroadcast(saved);
                // Returning here means only SAVED is sent.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent error = new Intent("com.mivorio.dev603083.app934728.AudioCacheUpdater.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // ERROR carries only KEY, which is null when the key extra was missing.
        error.putExtra("com.mivorio.dev603083.app934728.extra.KEY", key);
        broadcastManager.sendBroadcast(error);
    }
}
