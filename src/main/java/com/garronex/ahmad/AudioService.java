package com.garronex.ahmad;

/**
 * The app's player, as far as the playlist manager reaches it: it keeps the playlist it is
 * handed as the one to play.
 */
public final class AudioService {
    /**
     * Volatile, so a playlist set on one thread is seen by readers on another.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
