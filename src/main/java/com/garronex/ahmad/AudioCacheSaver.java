/*
 * Saves a registered cache map on a worker thread while running in the foreground. Each start
 * first posts a notification. Then the map that AudioCacheService holds for the FILENAME extra is
 * written to the app file of that name, and SAVED or ERROR is broadcast locally with the filename.
 * AudioCacheUpdater reuses the static write and startForeground helpers.
 */
package com.garronex.ahmad;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Foreground service that writes the map registered under FILENAME to the app file of that name
 * and reports SAVED or ERROR by local broadcast with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheSaver and AudioCacheUpdater both post under this ID, so they share one
     * notification.
     */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * Keeps a service started with startForegroundService() in the foreground, on the channel
     * that AudioCacheService makes.
     */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build();
        service.startForeground(NOTIFICATION_ID, notification);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any previous content, and the try closes the stream that map.write
        // leaves open.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Posted on every start, before the intent is queued for the worker, so a
        // startForegroundService() call is answered promptly.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.example.audio.extra.FILENAME");
        // With no registered map, the result is ERROR and the file is not touched.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.example.audio.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audio.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
