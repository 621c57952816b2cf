/*
 * Adapts three parallel arrays into list rows that show a number, a song name and an artist. The
 * superclass gets only the name array, so its length sets the row count. The count and artist
 * arrays are read at the same position, so each must be at least as long as the name array.
 */
package com.elmeza.bassbooster.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mp3.ringtone.maker.bassbooster.equalizer.R;

public class SongList extends ArrayAdapter {

    private int layoutResourceId;
    private Context context;
    private String[] name_arry = null;
    private String[] artist_arry = null;
    private Integer[] song_count = null;


    public SongList(Context context, int layoutResourceId, String[] name_arry, Integer[] count, String[] artist_arry) {
        super(context, layoutResourceId, name_arry);
        this.context = context;
        this.name_arry = name_arry;
        this.layoutResourceId = layoutResourceId;
        this.song_count = count;
        this.artist_arry = artist_arry;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutResourceId, parent, false);
        }

        TextView counter = convertView.findViewById(R.id.counter);
        // Shows the count followed by a period, e.g. a count of 3 shows "3.". A recycled row keeps
        // its old text, so every field is overwritten here.
        counter.setText(song_count[position] + ".");
        TextView name = convertView.findViewById(R.id.name);
        name.setText(name_arry[position]);
        TextView artist = convertView.findViewById(R.id.artist);
        artist.setText(artist_arry[position]);
        return convertView;
    }
}
