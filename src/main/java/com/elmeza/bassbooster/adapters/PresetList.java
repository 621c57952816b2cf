/*
 * Adapts a list of preset names for a spinner-style control. getView and getDropDownView both go
 * through getCustomView, so the closed view and the drop-down show identical rows. Each row is
 * inflated from the layout resource given to the constructor unless the framework passes in a
 * recycled view. Only the row's preset_name text and its colour are filled in.
 */
package com.elmeza.bassbooster.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.mp3.ringtone.maker.bassbooster.equalizer.R;

import java.util.ArrayList;

public class PresetList extends ArrayAdapter {

    private int layoutResourceId;
    private Context context;
    /**
     * This is the same list handed to the superclass, so its size sets the row count. Elements are
     * cast to CharSequence when shown, so each element must be one.
     */
    private ArrayList name_arrys = null;


    public PresetList(Context context, int layoutResourceId, ArrayList name_arry) {
        super(context, layoutResourceId, name_arry);
        this.context = context;
        this.name_arrys = name_arry;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    /**
     * Row 0 is coloured with Color.WHITE and every other row with the R.color.white resource. Text
     * comes from the element at the given position in both cases.
     */
    private View getCustomView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutResourceId, parent, false);
        }

        TextView presetName = convertView.findViewById(R.id.preset_name);
        if (position == 0) {
            presetName.setText((CharSequence) name_arrys.get(0));
            presetName.setTextColor(Color.WHITE);
        } else {
            presetName.setText((CharSequence) name_arrys.get(position));
            presetName.setTextColor(ContextCompat.getColor(context, R.color.white));
        }
        return convertView;
    }


    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }
}
