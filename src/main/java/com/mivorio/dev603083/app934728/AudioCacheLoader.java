/*
 * Loads a cache file into a new map and registers it with AudioCacheService under the same file
 * name, then reports the outcome by a local broadcast. An empty or missing name is an error
 * without touching storage. A file that does not exist gives FILE_NOT_FOUND. Unreadable or invalid
 * content gives ERROR, and nothing is registered.
 */
package com.mivorio.dev603083.app934728;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (extra FILENAME, in the app's files directory) into a new AudioCacheMap,
 * registers it with AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 * Every broadcast carries the extras of the request (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.FILENAME");
        String result;
        if (filename == null || filename.length() == 0) {
            result = "com.mivorio.dev603083.app934728.AudioCacheLoader.broadcast.ERROR";
        } else {
            try {
                // readFrom adds items only after the whole file parses, and putCacheMap runs only
                // after it returns, so a half-read map is never registered.
                AudioCacheMap map = new AudioCacheMap(null);
                map.readFrom(getFileStreamPath(filename));
                AudioCacheService.putCacheMap(filename, map);
                result = "com.mivorio.dev603083.app934728.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                result = "com.mivorio.dev603083.app934728.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "com.mivorio.dev603083.app934728.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
