/*
 * Stand-in for the phone that runs the app (Robolectric plays the rest): a music folder as its
 * media library and player data, the app started and its service bound the way Android does,
 * the user's answer to the permission prompt, and the clock running while music plays.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;

import com.elmeza.bassbooster.activity.MainActivity;
import com.elmeza.bassbooster.globalclass.ConstantValues;
import com.elmeza.bassbooster.globalclass.Equali;
import com.elmeza.bassbooster.globalclass.MusicFile;
import com.elmeza.bassbooster.receivers.ObservableObject;
import com.elmeza.bassbooster.service.MusicServices;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

public final class Phone {
    public static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};
    /** The service the app is bound to. */
    public static MusicServices service;
    /** What each player data source plays, for the visualizer. */
    static final Map<DataSource, File> files = new HashMap<>();

    private Phone() {
    }

    /** Puts the .wav files below the folder in the media library and makes them playable. */
    public static void load(File musicDir) throws IOException {
        MediaLibrary.songs.clear();
        files.clear();
        collect(musicDir, MediaLibrary.songs);
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaLibrary.class, "media");
        for (int id = 1; id <= MediaLibrary.songs.size(); id++) {
            File song = MediaLibrary.songs.get(id - 1);
            ShadowMediaPlayer.MediaInfo info = mediaInfo(song);
            register(DataSource.toDataSource(app,
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)), song, info);
            register(DataSource.toDataSource(song.getAbsolutePath()), song, info);
        }
    }

    /** A file with no WAV data in it fails as soon as it plays. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(File song) {
        try {
            return new ShadowMediaPlayer.MediaInfo((int) durationMs(song), 0);
        } catch (IOException e) {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(0, 0);
            info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
            return info;
        }
    }

    private static void register(DataSource source, File song, ShadowMediaPlayer.MediaInfo info) {
        ShadowMediaPlayer.addMediaInfo(source, info);
        files.put(source, song);
    }

    private static void collect(File dir, List<File> songs) {
        File[] entries = dir.listFiles();
        if (entries == null) {
            return;
        }
        Arrays.sort(entries);
        for (File f : entries) {
            if (f.isDirectory()) {
                collect(f, songs);
            } else if (f.getName().toLowerCase().endsWith(".wav")) {
                songs.add(f);
            }
        }
    }

    /**
     * Starts the app in a new process, as the launcher or another app's ACTION_VIEW does (the
     * player knows the file it hands over, wherever it lies). The service is created when bound,
     * and its binder handed to the app.
     */
    public static ActivityController<MainActivity> start(Intent intent, boolean permissionsGranted) throws Exception {
        freshProcess();
        File opened = Intent.ACTION_VIEW.equals(intent.getAction()) ? new File(intent.getData().getPath()) : null;
        if (opened != null && opened.isFile()) {
            register(DataSource.toDataSource(opened.getAbsolutePath()), opened, mediaInfo(opened));
        }
        Application app = RuntimeEnvironment.getApplication();
        if (permissionsGranted) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        service = Robolectric.buildService(MusicServices.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicServices.class), service.onBind(null));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        play(0);
        return controller;
    }

    /** The user answers the permission prompt: the activity pauses under it and resumes after. */
    public static void answerPermissions(ActivityController<MainActivity> controller, boolean grant) {
        MainActivity activity = controller.get();
        int[] results = new int[PERMISSIONS.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        controller.pause();
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions, results);
        controller.resume();
        play(0);
    }

    /** Lets the clock run, in steps of 100 ms, while the visualizers capture what plays. */
    public static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idle();
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - t)));
            for (PhoneVisualizer visualizer : new ArrayList<>(PhoneVisualizer.live)) {
                visualizer.capture();
            }
        }
    }

    /** A new process starts with the app's static state empty. */
    private static void freshProcess() throws IllegalAccessException {
        for (Class<?> c : new Class<?>[]{ConstantValues.class, MusicFile.class, Equali.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, f.getType().isPrimitive() ? Array.get(Array.newInstance(f.getType(), 1), 0) : null);
                }
            }
        }
        ObservableObject.getInstance().deleteObservers();
        PhoneVisualizer.live.clear();
    }

    /** The WAV header's format fields and where its samples start: {channels, rate, bits, offset, size}. */
    static long[] wavFormat(File wav) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            long[] format = new long[5];
            long pos = 12;
            while (pos + 8 <= in.length()) {
                in.seek(pos);
                String id = readId(in);
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                if (id.equals("fmt ")) {
                    in.seek(pos + 10);
                    format[0] = Short.reverseBytes(in.readShort());
                    format[1] = Integer.reverseBytes(in.readInt());
                    in.seek(pos + 22);
                    format[2] = Short.reverseBytes(in.readShort());
                } else if (id.equals("data")) {
                    format[3] = pos + 8;
                    format[4] = Math.min(size, in.length() - pos - 8);
                    return format;
                }
                pos += 8 + size + (size & 1);
            }
            throw new IOException("No WAV data in " + wav);
        }
    }

    private static String readId(RandomAccessFile in) throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        return new String(id, "US-ASCII");
    }

    static long durationMs(File wav) throws IOException {
        long[] f = wavFormat(wav);
        return f[4] * 1000 / (f[0] * f[1] * (f[2] / 8));
    }
}
