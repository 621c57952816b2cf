package com.elmeza.bassbooster.globalclass;

import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.elmeza.bassbooster.service.MusicServices;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * State shared by the activity, the fragments and the service. The classes that read it through
 * their own instance still share one state, so every field is static.
 */
public class ConstantValues {
    public static MusicServices mService;
    public static ServiceConnection mConnection;
    public static boolean CHECK_PERMISSION;
    public static List<Map<String, String>> listApps;
    public static Bitmap imgAlbumArt;
    public static String privacyLinkURL;

    /** A file opened from another app, played instead of the library while check_status is set. */
    public static File cached_song;
    public static boolean check_status;
    public static boolean isShuffle, isRepeat;
    private static int power;

    public static String versionNumber(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The same state as isShuffle, as 1 or 0, so that the toggles and auto-advance agree. */
    public void setShuffle(int shuffle) {
        isShuffle = shuffle == 1;
    }

    public int getShuffle() {
        return isShuffle ? 1 : 0;
    }

    /** The same state as isRepeat, as 1 or 0. */
    public void setRepeat(int repeat) {
        isRepeat = repeat == 1;
    }

    public int getRepeat() {
        return isRepeat ? 1 : 0;
    }

    /** 0 while the equalizer is on. */
    public void setPower(int power) {
        ConstantValues.power = power;
    }

    public int getPower() {
        return power;
    }
}
