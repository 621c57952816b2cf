/*
 * Builds the equalizer page and keeps a power toggle, one slider per band and a preset spinner in
 * step with the shared Equali.equalizer. If none exists yet, one is made on session 0 and enabled
 * when the stored power flag is 0. A slider's progress is its band level minus the lowest level,
 * and each drag writes minEQLevel + progress back to the band. Picking a preset applies it and
 * then re-reads every band into the sliders. Touching a slider asks the host activity, which must
 * implement PagerSwipeListener, to stop the pager swiping.
 */
package com.elmeza.bassbooster.fragments;

import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.elmeza.bassbooster.adapters.PresetList;
import com.elmeza.bassbooster.globalclass.ConstantValues;
import com.elmeza.bassbooster.globalclass.Equali;
import com.elmeza.bassbooster.listeners.PagerSwipeListener;
import com.mp3.ringtone.maker.bassbooster.equalizer.R;

import java.util.ArrayList;

/**
 * Equalizer page: a preset picker, one slider per band and a power switch. It works on
 * Equali.equalizer, made here on the global output mix (session 0) when nothing made it yet.
 */
public class EqualiserFragment extends Fragment {
    /**
     * The fields behind this instance are static, so power changes here are seen by every other
     * ConstantValues.
     */
    ConstantValues constantValues;
    /**
     * Indexed by band number and read by the preset listener, so it must be filled before a preset
     * can be picked.
     */
    SeekBar[] bandBars;
    /**
     * The bottom of the band level range, in millibels; it shifts levels to slider positions that
     * start at 0.
     */
    short minEQLevel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.equaliser_fragment, container, false);
        constantValues = new ConstantValues();
        // Creating only when absent keeps a single equalizer shared with the bass boost tab.
        if (Equali.equalizer == null) {
            Equali.equalizer = new Equalizer(0, 0);
            Equali.equalizer.setEnabled(constantValues.getPower() == 0);
        }
        final Equalizer equalizer = Equali.equalizer;

        ToggleButton power = view.findViewById(R.id.power);
        // Set before the listener is attached, so showing the stored state neither rewrites it nor
        // calls setEnabled.
        power.setChecked(constantValues.getPower() == 0);
        power.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Checked stores 0, matching the rule that 0 means the equalizer is on.
                constantValues.setPower(isChecked ? 0 : 1);
                Equali.equalizer.setEnabled(isChecked);
            }
        });

        short[] levelRange = equalizer.getBandLevelRange();
        minEQLevel = levelRange[0];
        // With a range of -1500 to 1500 this gives a slider maximum of 3000.
        int levels = levelRange[1] - minEQLevel;
        LinearLayout bands = view.findViewById(R.id.bands);
        bandBars = new SeekBar[equalizer.getNumberOfBands()];
        // As on the BassFragment arcs: the pager stops swiping while a band slider is touched.
        View.OnTouchListener swipeOff = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((PagerSwipeListener) getActivity()).swipe_off(v);
                // Returning false leaves the touch to the SeekBar, which still moves.
                return false;
            }
        };
        for (short band = 0; band < bandBars.length; band++) {
            TextView label = new TextView(getActivity());
            // getCenterFreq is in milliHertz, so integer division by 1000 gives whole hertz.
            label.setText(equalizer.getCenterFreq(band) / 1000 + " Hz");
            // Each label is added before its slider, so the children alternate and band n's slider
            // is child 2n+1.
            bands.addView(label);
            final short bandIndex = band;
            bandBars[band] = new SeekBar(getActivity());
            bandBars[band].setMax(levels);
            // With a minimum of -1500, a band at 600 starts at progress 2100.
            bandBars[band].setProgress(equalizer.getBandLevel(band) - minEQLevel);
            bandBars[band].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The preset listener moves sliders with setProgress, which arrives with
                    // fromUser false and so is not written back.
                    if (fromUser) {
                        // Progress stays within 0..levels, so the sum stays inside the band level
                        // range.
                        Equali.equalizer.setBandLevel(bandIndex, (short) (minEQLevel + progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            bandBars[band].setOnTouchListener(swipeOff);
            bands.addView(bandBars[band]);
        }

        ArrayList<String> presetNames = new ArrayList<>();
        // Names are added in preset order, so a spinner position is also the preset index used on
        // selection.
        for (short preset = 0; preset < equalizer.getNumberOfPresets(); preset++) {
            presetNames.add(equalizer.getPresetName(preset));
        }
        Spinner presets = view.findViewById(R.id.presets);
        presets.setAdapter(new PresetList(getActivity(), R.layout.preset_row, presetNames));
        presets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
                Equali.equalizer.usePreset((short) position);
                // Refreshes every slider from the levels the preset just set.
                for (short band = 0; band < bandBars.length; band++) {
                    bandBars[band].setProgress(Equali.equalizer.getBandLevel(band) - minEQLevel);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return view;
    }
}
