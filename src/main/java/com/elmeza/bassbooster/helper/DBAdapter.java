package com.elmeza.bassbooster.helper;

import android.content.Context;

/** The app's database access; the pages only create it. */
public class DBAdapter {
    private final Context context;

    public DBAdapter(Context context) {
        this.context = context;
    }
}
