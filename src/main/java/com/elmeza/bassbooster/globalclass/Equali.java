package com.elmeza.bassbooster.globalclass;

import android.media.audiofx.Equalizer;

/** The equalizer shared by the bass boost and equalizer tabs. */
public class Equali {
    public static Equalizer equalizer;
}
