/*
 * Shows a now-playing screen: a waveform line drawn from an audio-effect Visualizer on the
 * service's player, a seek bar with elapsed and total times, album art, shuffle and repeat
 * toggles, and a slide-down song list that starts the tapped song. Playback state is read from the
 * static ConstantValues.mService, and an Updater runnable on updateHandler polls it, first after
 * one second and then every 100 ms. Each poll pushes times, progress, art and play or pause state
 * into the views and the host's FragVirtuListener. setupVisualizerFxAndUI places mVisualizerView
 * into lay_visualizer only once init has found that layout, and it feeds the view the waveform
 * captures. An interstitial ad is loaded when the view is created, shown when the song list button
 * is tapped, and reloaded after it is dismissed.
 */
package com.elmeza.bassbooster.fragments;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.elmeza.bassbooster.adapters.SongList;
import com.elmeza.bassbooster.globalclass.ConstantValues;
import com.elmeza.bassbooster.globalclass.MusicFile;
import com.elmeza.bassbooster.helper.DBAdapter;
import com.elmeza.bassbooster.listeners.FragVirtuListener;
import com.elmeza.bassbooster.listeners.PagerSwipeListener;
import com.elmeza.bassbooster.service.MusicServices;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.mp3.ringtone.maker.bassbooster.equalizer.R;

public class VirtualizerFragment extends Fragment implements View.OnClickListener, Animation.AnimationListener {
    Animation anim_shuffle, anim_repeat, anim_list, antianim_list, slidedown, slideup;
    public Handler updateHandler;
    public Visualizer mVisualizer;
    public VisualizerView mVisualizerView;
    public TextView start_time, end_time;
    public SeekBar song_progress;
    public ImageView repeat, imgAlbumArt;
    /**
     * listActive decides whether setSongList opens or closes the list; isVisible is set alongside
     * it wherever the list is shown or hidden.
     */
    public boolean isVisible, listActive;
    /**
     * Row of the last tapped song, used to scroll the list back to it the next time it opens.
     */
    public int list_position = 0;
    AudioManager audioManager;
    ImageView musiclist, shuffle;
    LinearLayout lay_list;
    ListView songs_list;
    Context ctx;
    ConstantValues constantValues;
    /**
     * The host activity, cast in onAttach. Updater sends it player data and play or pause icon
     * changes, and onDetach clears it.
     */
    public FragVirtuListener fragVirtuListener;
    int offtogl;
    DBAdapter db;
    public LinearLayout lay_visualizer;
    RelativeLayout tymlayout;
    int Position;
    int Flag_Dynamic_Set, Flag_Dynamic_Set1;
    private InterstitialAd interstitialAd;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        offtogl = 0;
        Flag_Dynamic_Set = 0;
        Flag_Dynamic_Set1 = 0;
        // Created in onAttach, which runs on the main thread, so Updater runs posted here execute
        // there and may touch views.
        updateHandler = new Handler();
        ctx = getActivity();
        constantValues = new ConstantValues();
        try {
            // The host must implement FragVirtuListener, otherwise attaching fails with a
            // ClassCastException.
            fragVirtuListener = (FragVirtuListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PagerSwipeListener");
        }
    }


    @Override
    public void onDetach() {
        // Stop the pending Updater runs so they don't touch the released listener
        updateHandler.removeCallbacksAndMessages(null);
        fragVirtuListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_virtualiser, container, false);
        // The first Updater run comes after one second, and each run then reposts itself every 100
        // ms.
        updateHandler.postDelayed(new Updater(), 1000);
        // init must run before anything that uses the views, because it looks them up and builds
        // mVisualizerView.
        init(view);
        initFBInterstitial(getActivity());
        loadFBInterstitial();

        db = new DBAdapter(getActivity());

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // When CHECK_PERMISSION is false, neither polling nor the visualizer is started on resume.
        if (ConstantValues.CHECK_PERMISSION) {
            updateHandler.postDelayed(new Updater(), 1000);
            // A visualizer is built here only when none exists, whether or not the player exists
            // yet. setupVisualizerFxAndUI picks the player's session or session 0 itself.
            if (mVisualizer == null && ConstantValues.mService.mp == null) {
                setupVisualizerFxAndUI();
                // setupVisualizerFxAndUI leaves capture disabled, so enabling it here is what
                // starts the waveform callbacks.
                mVisualizer.setEnabled(true);
            } else if (mVisualizer == null && ConstantValues.mService.mp != null) {
                setupVisualizerFxAndUI();
                mVisualizer.setEnabled(true);
            }
        }
    }

    private void initFBInterstitial(Context context) {
        // The placement id comes from a string resource, and the listener is attached right after
        // the ad is constructed.
        interstitialAd = new InterstitialAd(getActivity(), context.getResources().getString(R.string.interstitial_fb4));
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            // Reloading after dismissal prepares a new ad for the next tap on the list button.
            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                loadFBInterstitial();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        };

        interstitialAd.setAdListener(interstitialAdListener);
    }

    /**
     * Called from onCreateView and after each dismissal. Skipping an already loaded ad avoids a
     * second request.
     */
    private void loadFBInterstitial() {
        // Load the ad unless it is missing or already loaded
        if (interstitialAd == null || interstitialAd.isAdLoaded()) {
            return;
        }

        interstitialAd.loadAd();
    }

    /**
     * When no ad is loaded yet, the tap that called this goes on without showing anything.
     */
    public void showFBInterstitial() {
        // Show the ad if it's ready
        if (interstitialAd == null || !interstitialAd.isAdLoaded()) {
            return;
        }
        interstitialAd.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shuffle:
                // Shuffle and repeat are mutually exclusive: turning one on clears the other and
                // resets its icon. The choice is stored as 1 or 0 through setShuffle and setRepeat.
                if (constantValues.isShuffle) {
                    constantValues.isShuffle = false;
                    shuffle.setImageResource(R.mipmap.shuffle);
                    constantValues.setShuffle(0);
                } else {
                    constantValues.isShuffle = true;
                    constantValues.setShuffle(1);
                    repeat.setImageResource(R.mipmap.repeat);
                    shuffle.setImageResource(R.mipmap.shuffle_active);
                    constantValues.isRepeat = false;
                }
                break;
            case R.id.repeat:
                // Repeat mirrors shuffle. Turning it on clears shuffle and resets the shuffle
                // icon, a toast reports the new mode, and the choice is stored as 1 or 0 through
                // setRepeat.
                if (constantValues.isRepeat) {
                    constantValues.isRepeat = false;
                    repeat.setImageResource(R.mipmap.repeat);
                    constantValues.setRepeat(0);
                    Toast.makeText(getContext(), "Reapt No Song", Toast.LENGTH_SHORT).show();

                } else {
                    constantValues.isRepeat = true;
                    constantValues.isShuffle = false;
                    shuffle.setImageResource(R.mipmap.shuffle);
                    repeat.setImageResource(R.mipmap.repeat_pressed);
                    constantValues.setRepeat(1);
                    Toast.makeText(getContext(), "Reapt All Songs", Toast.LENGTH_SHORT).show();

                }
                break;
            case R.id.musiclist:
                // The list toggles only when the service has a non-empty songs_array. The ad is
                // tried after every toggle, whether the list opens or closes.
                if (ConstantValues.mService.songs_array != null && ConstantValues.mService.songs_array.length > 0) {
                    setSongList();
                    showFBInterstitial();
                } else {
                    Toast.makeText(getContext(), "There is no music in your device", Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing frees the native effect, and nulling the field lets onResume or
        // init_visualizer build a new one later.
        if (mVisualizer != null) {
            mVisualizer.release();
            mVisualizer = null;
        }
    }

    /**
     * Entry point for the host. It does nothing if a visualizer already exists.
     */
    public void init_visualizer() {
        if (mVisualizer == null) {
            setupVisualizerFxAndUI();
            mVisualizer.setEnabled(true);
        }
    }

    /**
     * Fragment Top visualizer code
     */

    class VisualizerView extends View {
        /**
         * Latest waveform capture; the Visualizer delivers samples as unsigned 8-bit values stored
         * in Java's signed bytes.
         */
        private byte[] mBytes;
        /**
         * Four floats per line segment (x0, y0, x1, y1), kept between draws and only ever grown.
         */
        private float[] mPoints;
        private Rect mRect = new Rect();
        private Paint mForePaint = new Paint();

        public VisualizerView(Context context) {
            super(context);
            init();
        }

        private void init() {
            mBytes = null;

            mForePaint.setStrokeWidth(1f);
            mForePaint.setAntiAlias(true);
            mForePaint.setColor(Color.rgb(244, 6, 84));
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (mBytes == null) {
                return;
            }

            // A 1024-byte capture needs 4096 floats. The array is reallocated only when a larger
            // capture arrives.
            if (mPoints == null || mPoints.length < mBytes.length * 4) {
                mPoints = new float[mBytes.length * 4];
            }

            mRect.set(0, 0, getWidth(), getHeight());


            for (int i = 0; i < mBytes.length - 1; i++) {
                // Samples are spread across the width with integer division. With width 1000 and
                // 1024 samples, sample 511 lands at 1000*511/1023 = 499.
                mPoints[i * 4] = mRect.width() * i / (mBytes.length - 1);
                // Adding 128 and casting back to byte turns an unsigned sample into a signed one
                // centred on zero. With height 80: a sample of 128 (stored as -128) gives 0 and y
                // = 40; 255 (stored as -1) gives 127 and y = 40 + 127*40/128 = 79; 0 gives -128
                // and y = 0.
                mPoints[i * 4 + 1] = mRect.height() / 2
                        + ((byte) (mBytes[i] + 128)) * (mRect.height() / 2) / 128;
                mPoints[i * 4 + 2] = mRect.width() * (i + 1) / (mBytes.length - 1);
                mPoints[i * 4 + 3] = mRect.height() / 2
                        + ((byte) (mBytes[i + 1] + 128)) * (mRect.height() / 2) / 128;
            }

            // All segments are drawn in one call from the flat point array.
            canvas.drawLines(mPoints, mForePaint);
        }

        /**
         * Called from the capture listener. invalidate schedules onDraw with the new bytes.
         */
        public void updateVisualizer(byte[] bytes) {
            mBytes = bytes;
            invalidate();
        }
    }


    public void setupVisualizerFxAndUI() {

        // lay_visualizer is null until init has run. Clearing it first lets repeated setups re-add
        // the same view, which would fail if it still had a parent.
        if (lay_visualizer != null) {
            lay_visualizer.removeAllViews();
            lay_visualizer.addView(mVisualizerView);
        }

        // The previous effect is released before a new one is made, so at most one stays attached.
        if (mVisualizer != null) {
            mVisualizer.release();
        }
        // Attaches to the player's audio session. Session 0 is the global output mix, used while
        // no player exists.
        if (ConstantValues.mService.mp != null) {
            mVisualizer = new Visualizer(ConstantValues.mService.mp.getAudioSessionId());
        } else {
            mVisualizer = new Visualizer(0);
        }

        // The capture size can only be changed while the effect is disabled. Index 1 of the range
        // is the largest size allowed.
        mVisualizer.setEnabled(false);
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        // The rate is half the maximum, with waveform capture on and FFT capture off, so only
        // onWaveFormDataCapture receives data.
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                if (mVisualizerView != null) {
                    mVisualizerView.updateVisualizer(bytes);
                }
            }

            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
    }

    public void init(View view) {
        tymlayout = view.findViewById(R.id.tymlayout);
        shuffle = view.findViewById(R.id.shuffle);
        shuffle.setOnClickListener(this);
        repeat = view.findViewById(R.id.repeat);
        repeat.setOnClickListener(this);
        lay_list = view.findViewById(R.id.lay_list);
        songs_list = view.findViewById(R.id.songlist);
        start_time = view.findViewById(R.id.startdurr);
        end_time = view.findViewById(R.id.enddurr);
        song_progress = view.findViewById(R.id.sngprgress);
        // As on the BassFragment arcs: the pager stops swiping while the bar is touched.
        song_progress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((PagerSwipeListener) getActivity()).swipe_off(v);
                // Returning false lets the seek bar still handle the touch after the pager is told
                // to stop swiping.
                return false;
            }
        });
        song_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {


            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user drags seek. Updater's setProgress calls arrive with fromUser false, so
                // they don't loop back into setPosition.
                if (fromUser) {
                    if (ConstantValues.mService == null) {
                        return;
                    }
                    ConstantValues.mService.setPosition(progress);
                }

            }
        });
        musiclist = view.findViewById(R.id.musiclist);
        musiclist.setOnClickListener(this);
        lay_visualizer = view.findViewById(R.id.lay_visualizer);

        imgAlbumArt = view.findViewById(R.id.imageArt);


        mVisualizerView = new VisualizerView(getActivity());
        // The view height is 80 dp converted to pixels; at a density of 2.0 it is 160 px.
        mVisualizerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (80 * getResources().getDisplayMetrics().density)));

        // Every animation shares this fragment as its listener, and onAnimationEnd tells them
        // apart by reference.
        anim_shuffle = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        anim_repeat = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        anim_repeat.setAnimationListener(this);
        anim_list = AnimationUtils.loadAnimation(getActivity(), R.anim.clockwise);
        antianim_list = AnimationUtils.loadAnimation(getActivity(), R.anim.anticlockwise);
        slidedown = AnimationUtils.loadAnimation(getActivity(), R.anim.list_anim);
        slideup = AnimationUtils.loadAnimation(getActivity(), R.anim.slideup);
        slideup.setAnimationListener(this);
        slidedown.setAnimationListener(this);
        anim_shuffle.setAnimationListener(this);
        anim_list.setAnimationListener(this);
        antianim_list.setAnimationListener(this);

        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onAnimationStart(Animation anim) {

    }

    @Override
    public void onAnimationEnd(Animation anim) {

        // The checks compare references, so anim_shuffle and anim_repeat stay distinct objects
        // even though both load the same rotate resource.
        if (anim == anim_list) {
            musiclist.setImageResource(R.mipmap.musiclist_active);
        }
        if (anim == antianim_list) {
            musiclist.setImageResource(R.mipmap.musiclist);

        }
        // The list is hidden only after slideup ends, so the slide stays visible; then the time
        // layout comes back.
        if (anim == slideup) {
            lay_list.setVisibility(View.GONE);
            tymlayout.setVisibility(View.VISIBLE);
        }
        // When anim_repeat ends, the repeat icon is reset from the current isRepeat value.
        if (anim == anim_repeat) {
            if (constantValues.isRepeat) {
                repeat.setImageResource(R.mipmap.repeat_pressed);
            } else {
                repeat.setImageResource(R.mipmap.repeat);
            }
        }

    }

    @Override
    public void onAnimationRepeat(Animation anim) {

    }

    /**
     * Polls the service on the main thread and copies its state into the views and the listener.
     */
    private class Updater implements Runnable {
        public void run() {
            // When CHECK_PERMISSION is false the run does not repost, so polling stops until
            // onResume posts a new Updater.
            if (ConstantValues.CHECK_PERMISSION) {
                if (ConstantValues.mService.mp != null) {

                    int pos = ConstantValues.mService.getPosition();
                    int duration = ConstantValues.mService.mp.getDuration();

                    start_time.setText(MusicFile.formatDuration(pos));
                    end_time.setText(MusicFile.formatDuration(duration));
                    // The max is set to the player's duration, so progress and setPosition use the
                    // same units as getPosition.
                    song_progress.setMax(duration);
                    song_progress.setProgress(pos);
                    // The service's s flag is raised to 1 the first time a poll sees a player.
                    if (ConstantValues.mService.s == 0) {
                        ConstantValues.mService.s = 1;
                    }
                    // Falls back to a bundled drawable when no album art is stored.
                    if (ConstantValues.imgAlbumArt == null) {
                        imgAlbumArt.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.visualizer));
                    } else {
                        imgAlbumArt.setImageBitmap(ConstantValues.imgAlbumArt);
                    }
                    imgAlbumArt.invalidate();
                    fragVirtuListener.update_player_data();

                    MusicServices.State state = ConstantValues.mService.mState;
                    // Stopped and Paused hide the waveform and show the play icon; Preparing and
                    // Playing show it with the pause icon. Other states leave both as they are.
                    switch (state) {
                        case Stopped:
                        case Paused:
                            lay_visualizer.setVisibility(View.GONE);
                            fragVirtuListener.update_play_image();
                            break;
                        case Preparing:
                        case Playing:
                            lay_visualizer.setVisibility(View.VISIBLE);
                            fragVirtuListener.update_pause_image();
                            break;
                        default:
                            break;
                    }

                } else {
                    // With no player the bar is zeroed and the play icon is shown.
                    song_progress.setMax(0);
                    song_progress.setProgress(0);
                    fragVirtuListener.update_play_image();
                }
                updateHandler.postDelayed(this, 100);
            }
        }
    }

    /**
     * Toggles the song list open or closed, then rebuilds its adapter and tap handler.
     */
    public void setSongList() {
        if (listActive) {
            // Closing hides the list in onAnimationEnd once slideup finishes; the list icon
            // rotates back.
            lay_list.startAnimation(slideup);
            isVisible = false;
            listActive = false;
            musiclist.startAnimation(antianim_list);
        } else {
            // Opening makes the list visible before its slide starts and hides the time layout in
            // its place.
            lay_list.setVisibility(View.VISIBLE);
            lay_list.startAnimation(slidedown);
            isVisible = true;
            musiclist.startAnimation(anim_list);
            listActive = true;
            tymlayout.setVisibility(View.GONE);
        }
        // The adapter is rebuilt on every toggle from the service's song, count and artist arrays.
        SongList adapter = new SongList(getActivity(),
                R.layout.songlist, ConstantValues.mService.songs_array,
                ConstantValues.mService.song_count, ConstantValues.mService.artist_array);
        if (ConstantValues.mService.songs_array.length > 0) {
            songs_list.setAdapter(adapter);
            // Scrolls to the song tapped last time, or to row 0 before any tap.
            songs_list.setSelection(list_position);
        }
        songs_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The row index chooses the song by indexing the service's id, song and artist
                // arrays.
                Position = position;
                list_position = position;
                try {
                    // The service index and the static MusicFile fields are filled before
                    // processPlayNowRequest is called.
                    ConstantValues.mService.i = position;
                    MusicFile.id = ConstantValues.mService.id_array[position];
                    MusicFile.song_name = ConstantValues.mService.songs_array[position];
                    MusicFile.artist_name = ConstantValues.mService.artist_array[position];
                    if (ConstantValues.mService != null) {
                        ConstantValues.mService.processPlayNowRequest();
                        lay_list.setVisibility(View.GONE);
                        isVisible = false;
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                // The list closes at once without the slide animation, whether or not playback
                // started.
                lay_list.setVisibility(View.GONE);
                isVisible = false;
                tymlayout.setVisibility(View.VISIBLE);
                listActive = false;
                musiclist.startAnimation(antianim_list);
            }
        });
    }
}
