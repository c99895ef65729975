/*
 * Copies an audio item into the shared sound directory for its type, registers the copy with the
 * media store and makes it the system default for that type. onHandleIntent reads the extras and
 * turns the outcome of setSound into one local broadcast. setSound works in a fixed order:
 * validate the item and type, derive the extension and MIME type, open the source, copy it,
 * replace the media store row, then set the default. Any exception stops the chain at that step
 * and reports ERROR.
 */
package com.mivorio.dev603083.app934728;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Sets an audio item as the default ringtone, notification sound or alarm sound.
 * Extras: AUDIO_ITEM (AudioItem), AUDIO_FOLDER (asset folder of the playlist), RINGTONE_TYPE
 * (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM). The sound is copied to the
 * public Ringtones/Notifications/Alarms directory, added to the MediaStore and made the default.
 * Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev603083.app934728.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev603083.app934728.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra means the phone ringtone.
        int type = intent.getIntExtra("com.mivorio.dev603083.app934728.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        Intent broadcast;
        try {
            setSound(item, folder, type);
            broadcast = new Intent("com.mivorio.dev603083.app934728.SetRingtoneService.RINGTONE_SET");
        } catch (Exception e) {
            e.printStackTrace();
            broadcast = new Intent("com.mivorio.dev603083.app934728.SetRingtoneService.ERROR");
            broadcast.putExtra("com.mivorio.dev603083.app934728.extra.ERROR_MESSAGE",
                    e.getMessage() != null ? e.getMessage() : e.toString());
        }
        // With this category added, a receiver's filter must list CATEGORY_DEFAULT to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        if (item == null || item.uri == null || item.uri.length() == 0) {
            throw new IOException("No audio item");
        }
        String directory;
        // An unknown type throws here, before anything is opened or written.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
        } else {
            throw new IOException("Unknown ringtone type " + type);
        }

        String extension = MimeTypeMap.getFileExtensionFromUrl(item.uri);
        if (extension == null) {
            extension = "";
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            mimeType = extension.length() > 0 ? "audio/" + extension : "audio/*";
        }

        // the source: the bundled asset, else the cached download, else a fresh download
        File download = null;
        InputStream in;
        // Asset items are looked up under the playlist folder when one is given. For example,
        // folder "sounds" and uri "bell.ogg" open "sounds/bell.ogg".
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
            // The cache copy is used only if the map lists it and the file is still on disk;
            // otherwise the item is downloaded again.
            File cached = cacheMap != null && cacheMap.isCached(item.uri) ? new File(cacheMap.getPath(item.uri)) : null;
            if (cached != null && cached.exists()) {
                in = new FileInputStream(cached);
            } else {
                // The temporary download always uses this one name in the cache directory and is
                // deleted in the finally below, including when the copy fails.
                download = new File(getCacheDir(), "ringtone_download");
                HttpDownloader.download(item.uri, download, "audio/*",
                        Collections.singletonList("text/html"), null);
                in = new FileInputStream(download);
            }
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is ignored; if the directory cannot be made, FileOutputStream
        // throws instead.
        dir.mkdirs();
        String title = item.title != null && item.title.length() > 0 ? item.title : "sound";
        // Characters not allowed in file names become underscores. For example, "AC/DC: Live" with
        // mp3 gives "AC_DC_ Live.mp3". An item with the same title overwrites the earlier file.
        String name = title.replaceAll("[\\\\/:*?\"<>|]", "_") + (extension.length() > 0 ? "." + extension : "");
        File target = new File(dir, name);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (download != null) {
                download.delete();
            }
        }

        // replace any earlier row for the same file, then add the new one
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String path = target.getAbsolutePath();
        // Removing any row with this path first keeps repeated calls from leaving duplicate media
        // store entries for the overwritten file.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Only the flag matching the requested type is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri soundUri = getContentResolver().insert(contentUri, values);
        if (soundUri == null) {
            throw new IOException("Unable to add " + path + " to the media store");
        }

        // This step is reached only after a successful insert, so the default always points at the
        // new row.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
    }
}
