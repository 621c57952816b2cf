/*
 * Checks, requests and explains the three runtime permissions the main screen needs.
 * hasPermissions is a plain check and asks for nothing. checkAndRequestPermissions always asks for
 * all three under request code 1, whatever is already granted, and the answer arrives at the
 * activity's permission callback. initiatePopupWindow shows the explanation over the activity's
 * window.
 */
package com.elmeza.bassbooster.presenter;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mp3.ringtone.maker.bassbooster.equalizer.R;

/** The main screen's permission handling. */
public class MainPresenter {
    /** Request code 1, in the order that MainActivity.onRequestPermissionsResult reads. */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE};
    /**
     * Used as the context for permission checks and requests and as the host of the popup.
     */
    private final Activity activity;

    public MainPresenter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Stops at the first permission not granted; an empty array gives true.
     */
    public boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void checkAndRequestPermissions() {
        // Request code 1 is what the activity's result handler has to match.
        ActivityCompat.requestPermissions(activity, PERMISSIONS, 1);
    }

    /** Tells the user why the app needs the permissions; a touch outside closes it. */
    public void initiatePopupWindow() {
        TextView message = new TextView(activity);
        message.setText(R.string.permission_needed);
        message.setPadding(32, 32, 32, 32);
        message.setBackgroundColor(ContextCompat.getColor(activity, R.color.accent));
        // Focusable, together with outside touches enabled, lets a tap beside the popup close it.
        PopupWindow popup = new PopupWindow(message, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        // Centred over the decor view, so it covers the middle of the whole screen.
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
