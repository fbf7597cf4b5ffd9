/*
 * Runs on IntentService's worker thread. It reads the item, asset folder and ringtone type from
 * extras keyed under PREFIX, copies the sound file into external app storage and registers it with
 * RingtoneManager. Every intent is followed by exactly one local broadcast.
 */
package com.ixlerel.dev33120.app971323;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a playlist item the default ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type): copies its file (an asset under AUDIO_FOLDER, or a local file) into the
 * app's folder for that kind of sound and sets it. Broadcasts RINGTONE_SET, or ERROR on failure.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.ixlerel.dev33120.app971323.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and changes only after both the copy and the settings write succeed, so
        // a missing item or any exception sends ERROR.
        String action = PREFIX + "ERROR";
        if (item != null && item.uri != null) {
            try {
                // Alarm and notification types get their own folders; every other type, including
                // the default, goes to the ringtones folder.
                String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : Environment.DIRECTORY_RINGTONES;
                // The copy keeps the last path segment of item.uri, e.g. "sounds/bell.mp3" becomes
                // "bell.mp3" in the chosen folder, and FileOutputStream overwrites any file
                // already there.
                File target = new File(getExternalFilesDir(dirName), new File(item.uri).getName());
                // Folder "audio" and uri "sounds/bell.mp3" give "audio/sounds/bell.mp3"; this path
                // is opened only for asset items.
                String asset = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
                try (InputStream in = item.isAsset() ? getAssets().open(asset) : new FileInputStream(item.uri);
                     OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // Runs after try-with-resources has closed both streams, so the file is complete
                // when it is registered.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(target));
                action = PREFIX + "RINGTONE_SET";
            } catch (IOException | RuntimeException e) {
                // reported as ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
