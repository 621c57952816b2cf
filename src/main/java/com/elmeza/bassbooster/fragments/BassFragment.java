/*
 * Drives four arc controls: the music stream volume, a treble boost on the upper equalizer bands,
 * a left/right balance on the shared media player, and a boost on the band holding 8 kHz.
 * onCreateView binds the views and registers this fragment as listener on every knob and bar. It
 * also seeds the volume bar from the system and sets the balance at its centre of 150. Each bar
 * change lands in onProgressChanged, which applies the value, turns the matching knob and
 * highlights plus or minus by comparing with the last stored progress. Touching a bar calls
 * swipe_off on the hosting activity and vibrates briefly.
 */
package com.elmeza.bassbooster.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elmeza.bassbooster.globalclass.ConstantValues;
import com.elmeza.bassbooster.globalclass.Equali;
import com.elmeza.bassbooster.helper.DBAdapter;
import com.elmeza.bassbooster.listeners.PagerSwipeListener;
import com.elmeza.bassbooster.service.MusicServices;
import com.elmeza.bassbooster.widget.SeekArc;
import com.mp3.ringtone.maker.bassbooster.equalizer.R;

public class BassFragment extends Fragment implements SeekArc.OnSeekArcChangeListener {
    /**
     * Set from the host activity in onAttach and used by the touch listeners. It is cleared in
     * onDetach so the fragment no longer refers to a detached activity.
     */
    public PagerSwipeListener mCallback;
    ImageView volimg;
    ImageView trebleimg;
    SeekArc vol_knob;
    SeekArc vol_bar;
    SeekArc treble_knob;
    SeekArc treble;
    ImageView volcntrlimg;
    ImageView virtuimg;
    SeekArc volcntrl_knob, volcntrl_bar, virtu_bar, virtu_knob;
    TextView vol, tre, volume, LR, head;
    private TextView bass;
    AudioManager audioManager;
    /**
     * Last progress seen for each bar, starting at 0. The new progress is compared with it to
     * decide whether the plus or the minus button is highlighted.
     */
    private int prevProgress_vol;
    private int prevProg_treble, prevProg_bass, prevProg_lr;
    DBAdapter db;
    ImageView btnVolMinus, btnVolPlus, btnTrebMinus, btnTrebPlus, btnBassMinus, btnBassPlus, btnLRMinus, btnLRPlus;
    MusicServices mService;
    private RelativeLayout serverLayout;
    /**
     * Offset added to progress for the treble and 8 kHz band levels; as a field it starts at 0.
     */
    short minEQLevel;
    int[] bandValue;
    /**
     * Frequencies in milliHertz, the unit Equalizer.getBand takes, so 8000000 is 8 kHz. Index 8 is
     * the only entry read here.
     */
    int[] Frequency = {125000, 125000, 125000, 250000, 500000, 1000000, 2000000, 4000000, 8000000, 16000000};

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails at attach time, with a message naming the context, if the host cannot take
            // swipe callbacks, rather than later inside a touch handler.
            mCallback = (PagerSwipeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PagerSwipeListener");
        }
    }

    @Override
    public void onDetach() {
        mCallback = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bass_fragment, container, false);
        volimg = rootView.findViewById(R.id.volimg);
        trebleimg = rootView.findViewById(R.id.trebleimg);

        vol_knob = rootView.findViewById(R.id.volknob);
        vol_bar = rootView.findViewById(R.id.volume_bar);
        treble_knob = rootView.findViewById(R.id.trebleknob);
        treble = rootView.findViewById(R.id.treble);
        virtuimg = rootView.findViewById(R.id.virtualimg);
        volcntrlimg = rootView.findViewById(R.id.volcntrl_img);

        virtu_knob = rootView.findViewById(R.id.virtuknob);
        volcntrl_knob = rootView.findViewById(R.id.vcntrl_knob);
        volcntrl_bar = rootView.findViewById(R.id.volcntrl);
        vol = rootView.findViewById(R.id.vol);
        tre = rootView.findViewById(R.id.tre);
        virtu_bar = rootView.findViewById(R.id.virtu_bar);
        bass = rootView.findViewById(R.id.bass);
        LR = rootView.findViewById(R.id.LR);
        volume = rootView.findViewById(R.id.volumetext);
        head = rootView.findViewById(R.id.headtext);
        btnVolMinus = rootView.findViewById(R.id.btn_minus);
        btnVolPlus = rootView.findViewById(R.id.btn_plus);
        btnTrebMinus = rootView.findViewById(R.id.btn_trebleminus);
        btnTrebPlus = rootView.findViewById(R.id.btn_trebleplus);
        btnBassMinus = rootView.findViewById(R.id.btn_virtueminus);
        btnBassPlus = rootView.findViewById(R.id.btn_virtueplus);
        btnLRMinus = rootView.findViewById(R.id.btn_lrminus);
        btnLRPlus = rootView.findViewById(R.id.btn_lrplus);

        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(),"Roboto-Regular.ttf");
        vol.setTypeface(typeFace);
        tre.setTypeface(typeFace);
        bass.setTypeface(typeFace);
        LR.setTypeface(typeFace);
        volume.setTypeface(typeFace);
        head.setTypeface(typeFace);
        bandValue = new int[5];
        // The balance branch replaces this with ConstantValues.mService on every change, so this
        // instance is not the one the balance acts on.
        mService = new MusicServices();
        db = new DBAdapter(getActivity());
        vol_knob.setOnSeekArcChangeListener(this);
        vol_bar.setOnSeekArcChangeListener(this);
        treble_knob.setOnSeekArcChangeListener(this);
        treble.setOnSeekArcChangeListener(this);
        db = new DBAdapter(getActivity());
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Starts the volume bar at the current music stream index, so bar progress maps straight
        // back to setStreamVolume.
        int cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        vol_bar.setProgress(cur);
        volcntrl_knob.setOnSeekArcChangeListener(this);
        volcntrl_bar.setOnSeekArcChangeListener(this);
        virtu_bar.setOnSeekArcChangeListener(this);
        virtu_knob.setOnSeekArcChangeListener(this);
        // 150 is the balance midpoint. onProgressChanged treats progress up to 150 as lowering the
        // right channel and above 150 as lowering the left, so at 150 both channels play at full
        // volume.
        volcntrl_knob.setRotation(150);
        volcntrl_bar.setProgress(150);
        volcntrl_knob.invalidate();

        // Each touch listener returns false, so the SeekArc still receives and handles the event
        // after the swipe callback and the 4 ms vibration.
        virtu_bar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mCallback.swipe_off(v);
                Vibrator vibrator = (Vibrator)
                        getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(4);
                return false;
            }
        });
        volcntrl_bar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mCallback.swipe_off(v);
                Vibrator vibrator = (Vibrator)
                        getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(4);
                return false;
            }
        });
        vol_bar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mCallback.swipe_off(v);
                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(4);
                return false;
            }
        });
        treble.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mCallback.swipe_off(v);
                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(4);
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onStartTrackingTouch(SeekArc seekArc) {
        // Shows the overlay image that belongs to the bar being dragged. Knob ids are not matched
        // here, so dragging a knob shows nothing.
        int id = seekArc.getId();
        if (id == R.id.volume_bar) {
            volimg.setVisibility(View.VISIBLE);
        } else if (id == R.id.treble) {
            trebleimg.setVisibility(View.VISIBLE);
        } else if (id == R.id.volcntrl) {
            volcntrlimg.setVisibility(View.VISIBLE);
        } else if (id == R.id.virtu_bar) {
            virtuimg.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekArc seekArc) {
        // The volume and treble overlays become INVISIBLE and keep their layout space. The balance
        // and 8 kHz overlays become GONE and free it.
        int id = seekArc.getId();
        if (id == R.id.volume_bar) {
            volimg.setVisibility(View.INVISIBLE);
        } else if (id == R.id.treble) {
            trebleimg.setVisibility(View.INVISIBLE);
        } else if (id == R.id.volcntrl) {
            volcntrlimg.setVisibility(View.GONE);
        } else if (id == R.id.virtu_bar) {
            virtuimg.setVisibility(View.GONE);
        }
    }

    @Override
    public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
        int id = seekArc.getId();
        if (id == R.id.volume_bar) {
            // Flag 0 sets the volume without showing the system volume panel or playing a sound.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            // The knob turns 20 degrees per volume step, e.g. step 9 gives 180 degrees.
            vol_knob.setRotation(progress * 20);
            // Equal progress, as when the value does not move, falls to the minus branch.
            if (progress > prevProgress_vol) {
                btnVolPlus.setImageResource(R.mipmap.btn_plus_click);
                btnVolMinus.setImageResource(R.mipmap.btn_minus);
            } else {
                btnVolMinus.setImageResource(R.mipmap.btn_minus_click);
                btnVolPlus.setImageResource(R.mipmap.btn_plus);
            }
            prevProgress_vol = progress;
            vol_knob.invalidate();
        } else if (id == R.id.treble) {
            try {
                // Band 4 gets minEQLevel + progress, and band 3 gets -1500 + 0.75 × progress in
                // millibels, e.g. progress 1000 gives band 3 a level of -750. Bands 0 to 2 are
                // reset to 0. If any call throws, such as for a missing band or a null
                // Equali.equalizer, the rest of the try block is skipped and the knob and buttons
                // keep their old state.
                Equali.equalizer.setBandLevel((short) 4, (short) (minEQLevel + progress));
                Equali.equalizer.setBandLevel((short) 3, (short) (-1500 + (float) progress * 0.75));
                Equali.equalizer.setBandLevel((short) 2, (short) (0));
                Equali.equalizer.setBandLevel((short) 1, (short) (0));
                Equali.equalizer.setBandLevel((short) 0, (short) (0));
                // Integer division: progress 1000 turns the knob 100 degrees, and steps below 10
                // do not move it.
                treble_knob.setRotation(progress / 10);
                if (progress > prevProg_treble) {
                    btnTrebPlus.setImageResource(R.mipmap.btn_plus_click);
                    btnTrebMinus.setImageResource(R.mipmap.btn_minus);
                } else {
                    btnTrebMinus.setImageResource(R.mipmap.btn_minus_click);
                    btnTrebPlus.setImageResource(R.mipmap.btn_plus);
                }
                prevProg_treble = progress;
                treble_knob.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.volcntrl) {
            // Left/right balance: up to 150 lowers the right channel, above 150 lowers the left
            mService = ConstantValues.mService;
            if (progress <= 150) {
                if (mService.mp != null) {
                    // Right gain scales linearly, e.g. progress 75 gives setVolume(1, 0.5). With
                    // no player the audio is left alone, but the knob still turns.
                    mService.mp.setVolume(1, (float) (progress / 150.0));
                }
                // The balance knob turns one degree per progress unit.
                volcntrl_knob.setRotation(progress);
                volcntrl_knob.invalidate();
            } else {
                if (mService.mp != null) {
                    // Left gain falls as progress rises past 150, e.g. progress 225 gives
                    // setVolume(0.5, 1) and 300 gives a left gain of 0.
                    mService.mp.setVolume((float) (1.0 - (progress - 150) / 150.0), 1);
                }
                volcntrl_knob.setRotation(progress);
            }
            // Both halves highlight the direction of the drag and remember the progress.
            if (progress > prevProg_lr) {
                btnLRPlus.setImageResource(R.mipmap.btn_plus_click);
                btnLRMinus.setImageResource(R.mipmap.btn_minus);
            } else {
                btnLRMinus.setImageResource(R.mipmap.btn_minus_click);
                btnLRPlus.setImageResource(R.mipmap.btn_plus);
            }
            prevProg_lr = progress;
            volcntrl_knob.invalidate();
        } else if (id == R.id.virtu_bar) {
            try {
                // getBand picks the band whose range contains 8 kHz, so the boost follows that
                // band whatever the device's band layout. The level is minEQLevel + progress.
                Equali.equalizer.setBandLevel(Equali.equalizer.getBand(Frequency[8]), (short) (minEQLevel + progress));
                // Progress 1000 turns the knob 200 degrees; integer division drops any fraction.
                virtu_knob.setRotation((progress*2) / 10);
                if (progress > prevProg_bass) {
                    btnBassPlus.setImageResource(R.mipmap.btn_plus_click);
                    btnBassMinus.setImageResource(R.mipmap.btn_minus);
                } else {
                    btnBassMinus.setImageResource(R.mipmap.btn_minus_click);
                    btnBassPlus.setImageResource(R.mipmap.btn_plus);
                }
                prevProg_bass = progress;
                virtu_knob.invalidate();
            } catch (Exception e) {
                // As in the treble branch, a failure leaves the knob, the buttons and
                // prevProg_bass unchanged.
                e.printStackTrace();
            }
        }
    }
}
