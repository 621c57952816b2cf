/*
 * Stand-in for the phone's MediaStore provider ("media"): the songs Phone.load found, one album
 * per folder. Titles come from the file names, artists from the folder names, durations from the
 * WAV headers (0 for a file without WAV data), and an album's art is its folder's cover.png when
 * there is one.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaLibrary extends ContentProvider {
    static final List<File> songs = new ArrayList<>();
    /** One library at a time: the previous one is closed when the next is made. */
    private static SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        if (db != null) {
            db.close();
        }
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, duration INTEGER,"
                + " album_id INTEGER, _data TEXT)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, album_art TEXT)");
        Map<File, Long> albums = new HashMap<>();
        for (int i = 0; i < songs.size(); i++) {
            File song = songs.get(i);
            File folder = song.getParentFile();
            if (!albums.containsKey(folder)) {
                File cover = new File(folder, "cover.png");
                ContentValues album = new ContentValues();
                album.put("album", folder.getName());
                album.put("album_art", cover.exists() ? cover.getAbsolutePath() : null);
                albums.put(folder, db.insert("albums", null, album));
            }
            ContentValues audio = new ContentValues();
            audio.put("_id", i + 1);
            audio.put("title", song.getName().replaceFirst("\\.[^.]*$", ""));
            audio.put("artist", folder.getName());
            try {
                audio.put("duration", Phone.durationMs(song));
            } catch (IOException e) {
                audio.put("duration", 0);
            }
            audio.put("album_id", albums.get(folder));
            audio.put("_data", song.getAbsolutePath());
            db.insert("audio", null, audio);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = "albums".equals(uri.getLastPathSegment()) ? "albums" : "audio";
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
