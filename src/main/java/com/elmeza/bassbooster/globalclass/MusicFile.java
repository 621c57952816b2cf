package com.elmeza.bassbooster.globalclass;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Locale;

/** The song that is playing, and the MediaStore address of a song by its id. */
public class MusicFile {
    public static Long id;
    public static String song_name, artist_name;
    public static Bitmap bmp;

    private final long songId;

    public MusicFile(Long songId) {
        this.songId = songId;
    }

    public Uri getUri() {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
    }

    /** Minutes and seconds, e.g. 83000 gives "1:23". */
    public static String formatDuration(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
