package com.garronex.ahmad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Foreground service that records a finished download in a cache file other than the current
 * one: SET_DOWNLOADED marks KEY downloaded at PATH in AUDIO_CACHE_FILENAME, writes that file and
 * reports SAVED or ERROR by local broadcast with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Shares AudioCacheSaver's notification id and channel.
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and gets no broadcast.
        if (intent == null ||
                !"com.example.audio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.example.audio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.audio.extra.KEY");
        String result = "SAVED";
        try {
            // A registered map is changed in place. Otherwise the file is read into a map of its
            // own, and an absent file throws FileNotFoundException, which reports ERROR.
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                try (InputStream in = openFileInput(filename)) {
                    map.read(in);
                }
            }
            map.setPath(key, intent.getStringExtra("com.example.audio.extra.PATH"));
            map.setDownloaded(key, true);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.audio.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries every extra of the request, so KEY and PATH come back to the receiver.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
