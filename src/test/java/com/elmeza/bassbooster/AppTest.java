/*
 * Base class for Robolectric tests of MainActivity. Each test builds a temporary music folder of
 * generated WAV files, hands it to Phone.load, starts the activity through Phone.start and keeps
 * the controller and activity for the helpers. view, tap and slide act on the running activity's
 * views, and tap and slide end by calling Phone.play(0).
 */
package com.elmeza.bassbooster;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.elmeza.bassbooster.activity.MainActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import phone.Phone;

/** Starts the app on the phone stand-in, with a music folder the tests make. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * TemporaryFolder gives each test a fresh folder and deletes it afterwards; newFolder fails if
     * the name already exists, so music() can run once per test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by open; later tests use it to answer the permission request.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** Zebra (3 s) by Alpha, Apple (2 s) and Mango (4 s) by Beta, whose folder has a cover. */
    protected File music() throws IOException {
        File dir = tmp.newFolder("music");
        // wav creates the artist folders, so the nested paths need no separate mkdirs.
        wav(new File(dir, "Alpha/Zebra.wav"), 3);
        wav(new File(dir, "Beta/Apple.wav"), 2);
        wav(new File(dir, "Beta/Mango.wav"), 4);
        // A one-byte file: only its presence in the Beta folder counts.
        Files.write(new File(dir, "Beta/cover.png").toPath(), new byte[]{1});
        return dir;
    }

    protected MainActivity open(File music, Intent intent, boolean granted) throws Exception {
        Phone.load(music);
        controller = Phone.start(intent, granted);
        // Stores the activity in the field that view and slide read before returning it.
        return activity = controller.get();
    }

    protected MainActivity open() throws Exception {
        // The usual start: a fresh music folder, a MAIN intent and every permission granted.
        return open(music(), new Intent(Intent.ACTION_MAIN), true);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        // The caller's target type picks T, so a wrong type fails with ClassCastException at the
        // assignment.
        return (T) activity.findViewById(id);
    }

    protected void tap(int id) {
        view(id).performClick();
        Phone.play(0);
    }

    /** A sideways drag on a slider's track between two fractions of it, sent through the window. */
    protected void slide(SeekBar bar, float from, float to) {
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        // Width minus padding, so fraction 0 is the start of the track and 1 its end.
        int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // DOWN at from, a MOVE halfway, a MOVE at to and UP at to; 0.2 to 0.8 gives 0.2, 0.5, 0.8,
        // 0.8.
        float[] fractions = {from, (from + to) / 2, to, to};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            float x = at[0] + bar.getPaddingLeft() + track * fractions[i];
            // Sent through the decor view so the pager and the slider's own touch listener take
            // part, as they do with a real finger.
            activity.getWindow().getDecorView().dispatchTouchEvent(
                    MotionEvent.obtain(down, down + 10 * i, actions[i], x, at[1] + bar.getHeight() / 2f, 0));
        }
        Phone.play(0);
    }

    /** 8 kHz mono 16-bit, a 440 Hz tone. */
    static void wav(File file, int seconds) throws IOException {
        file.getParentFile().mkdirs();
        // 8000 samples a second: 3 s is 24000 samples, or 48000 data bytes.
        int samples = 8000 * seconds;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // DataOutputStream writes big-endian while WAV is little-endian, hence reverseBytes;
            // 36 + data bytes is the 44-byte file minus the 8 bytes of this tag and size.
            out.writeInt(Integer.reverseBytes(36 + samples * 2));
            out.writeBytes("WAVEfmt ");
            // Format chunk: size 16, PCM (1), one channel, 8000 Hz, 16000 bytes a second (8000 ×
            // 2), 2 bytes per sample frame, 16 bits.
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeInt(Integer.reverseBytes(16000));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples * 2));
            for (int i = 0; i < samples; i++) {
                // An amplitude of 12000 keeps every sample inside the short range.
                out.writeShort(Short.reverseBytes((short) (12000 * Math.sin(2 * Math.PI * 440 * i / 8000))));
            }
        }
    }
}
