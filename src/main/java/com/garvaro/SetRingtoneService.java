/*
 * Handles each ringtone request on the IntentService worker thread, one request at a time. It
 * reads the track, picks the public folder matching the sound type, and either copies a bundled
 * asset or downloads the URL into that folder. It then registers the file as the default sound of
 * that type. Success or any failure is reported as a single local broadcast.
 */
package com.garvaro;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder and makes it the
 * default sound of that type. Reports RINGTONE_SET or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.garvaro.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.garvaro.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.garvaro.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_RINGTONE_URI = "com.garvaro.SetRingtoneService.RINGTONE_URI";
    static final String EXTRA_ERROR_MESSAGE = "com.garvaro.SetRingtoneService.ERROR_MESSAGE";
    static final String ACTION_RINGTONE_SET = "com.garvaro.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.garvaro.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing type defaults to ringtone. Any value other than notification or alarm also
        // ends up in the Ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // Thrown rather than returned, so the catch below turns it into an ERROR broadcast.
            if (item == null || item.url.length() == 0) {
                throw new IllegalArgumentException("No audio item");
            }
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // For example, TYPE_ALARM selects DIRECTORY_ALARMS, and TYPE_NOTIFICATION selects
            // DIRECTORY_NOTIFICATIONS.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            File file;
            if (item.isAsset()) {
                // asset paths are relative to the playlist folder
                file = new File(dir, item.url.substring(item.url.lastIndexOf('/') + 1));
                // For example, folder "pod" and url "songs/a.mp3" open asset "pod/songs/a.mp3" and
                // save it as "a.mp3". With a null or empty folder, the url alone is opened.
                String path = folder != null && folder.length() > 0
                        ? folder + "/" + item.url : item.url;
                DownloadUtils.save(getAssets().open(path), file, null);
            } else {
                // The file name is derived from the URL, so different URLs that yield the same
                // name write to the same file.
                file = new File(dir, URLUtil.guessFileName(item.url, null, null));
                DownloadUtils.download(item.url, file, "audio/*", null, null);
            }
            Uri uri = Uri.fromFile(file);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(ACTION_RINGTONE_SET);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            result.putExtra(EXTRA_RINGTONE_URI, uri.toString());
        } catch (Exception e) {
            result.setAction(ACTION_ERROR);
            // Falls back to toString when there is no message, so the extra is never null.
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        // Runs on both the success and error paths, so each intent produces exactly one broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
