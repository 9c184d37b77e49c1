/*
 * Loads a saved cache file on a worker thread. The app file named by the FILENAME extra is parsed
 * into a fresh map sized by AudioCacheService's capacity and handed to
 * AudioCacheService.registerMap, and the outcome is broadcast locally. The broadcast action ends
 * in LOADED, FILE_NOT_FOUND or ERROR, and the request's FILENAME and MERGE_AND_DELETE flag travel
 * back with it.
 */
package com.garronex.ahmad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME into a new AudioCacheMap, registers it under that name, and
 * reports LOADED, FILE_NOT_FOUND or ERROR by local broadcast with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.example.audio.extra.FILENAME");
        String result = "LOADED";
        try (InputStream in = openFileInput(filename)) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
            map.read(in);
            // Reached only after every line has parsed, so a missing file or a malformed line
            // registers no map.
            AudioCacheService.registerMap(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.audio.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audio.extra.FILENAME", filename);
        // Echoed as received, or false when the request lacked it, so the receiver can decide what
        // to do with the loaded map.
        broadcast.putExtra("com.example.audio.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.audio.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
