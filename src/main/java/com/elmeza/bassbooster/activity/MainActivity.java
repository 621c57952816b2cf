/*
 * Hosts the player screen: a three-page tab pager of audio-effect fragments above a mini player
 * with play, previous and next buttons. On creation it checks runtime permissions, and once they
 * are granted it binds the music service. The service's connection and instance are kept in
 * ConstantValues statics so other code reaches the same service. The button handlers pick a track
 * index from the service's parallel id, song and artist arrays, copy that entry into MusicFile
 * statics and ask the service to play it. The activity also observes a shared ObservableObject,
 * and any notification from it stops and unbinds the service and ends the process.
 */
package com.elmeza.bassbooster.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elmeza.bassbooster.fragments.BassFragment;
import com.elmeza.bassbooster.fragments.EqualiserFragment;
import com.elmeza.bassbooster.fragments.VirtualizerFragment;
import com.elmeza.bassbooster.globalclass.ConstantValues;
import com.elmeza.bassbooster.globalclass.MusicFile;
import com.elmeza.bassbooster.listeners.FragVirtuListener;
import com.elmeza.bassbooster.listeners.PagerSwipeListener;
import com.elmeza.bassbooster.presenter.MainPresenter;
import com.elmeza.bassbooster.receivers.ObservableObject;
import com.elmeza.bassbooster.service.MusicServices;
import com.elmeza.bassbooster.widget.CustomTypefaceSpan;
import com.elmeza.bassbooster.widget.CustomViewPager;
import com.elmeza.bassbooster.widget.ZoomOutPageTransformer;
import com.facebook.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.mp3.ringtone.maker.bassbooster.equalizer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, PagerSwipeListener, FragVirtuListener, Observer {

    public TextView textViewSongName, artist;
    public ImageView albumart;
    TextView toolbartext;
    public ImageView image_playSong;
    ImageView image_forwardSong, image_previousSong;
    private ImageView small_coverArt;

    public CustomViewPager mViewPager;
    ConstantValues constantValues;
    private AdView mAdView_facebook;
    private MainPresenter mMainPresenter;
    private Context mContext;
    private Menu nav_dynamicMenu;
    private String app_Name, appLink;
    /**
     * FLAG_FIRST_RUN_FB starts true and is cleared the first time the third page is selected.
     */
    private boolean FLAG_FIRST_RUN_FB = true, FLAG_SHOW_FB = false;
    /**
     * True from the moment the bind request is made until disconnection or stopService;
     * stopService does anything only while this is true.
     */
    public Boolean bind_service = false;
    MusicServices mMusicService;
    /**
     * All three must be granted before the service is bound; onRequestPermissionsResult checks
     * their results in this order at indexes 0, 1 and 2.
     */
    private String[] PERMISSIONS_ALL = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE};


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_main);


        constantValues = new ConstantValues();
        // Until the bound connection replaces it, ConstantValues.mService points at this directly
        // constructed instance, so the non-null checks in onClick and playSong pass before binding
        // completes.
        mMusicService = new MusicServices();
        mMainPresenter = new MainPresenter(this);
        ConstantValues.mService = mMusicService;
        // Registers for the signal handled in update; onDestroy removes this observer only on
        // configuration changes.
        ObservableObject.getInstance().addObserver(this);
        mContext = getApplicationContext();

        image_playSong = findViewById(R.id.play);
        image_forwardSong = findViewById(R.id.next);
        image_previousSong = findViewById(R.id.prev);
        textViewSongName = findViewById(R.id.lyrics);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbartext = findViewById(R.id.toolbar_title);
        small_coverArt = findViewById(R.id.small_imageArt);

        mViewPager = findViewById(R.id.viewpager);
        artist = findViewById(R.id.artist);


        setupViewPager(mViewPager);

        // Below Android 6.0 permissions are granted at install, so the service is bound at once.
        // On newer versions it is bound only if all three permissions are already held; otherwise
        // the request's outcome arrives in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ConstantValues.CHECK_PERMISSION = true;
            init_serviceWidgets();
        } else if (mMainPresenter.hasPermissions(PERMISSIONS_ALL)) {
            ConstantValues.CHECK_PERMISSION = true;
            init_serviceWidgets();
        } else {
            ConstantValues.CHECK_PERMISSION = false;
            mMainPresenter.checkAndRequestPermissions();
        }

        mViewPager.addOnPageChangeListener(new CustomViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                viewPagerPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
        // The true argument makes the pager draw pages in reverse order while the transformer
        // animates them.
        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        applyFontsToViews();

        // Copies the first entry of the shared app list. String.valueOf turns a missing key into
        // the text "null" rather than throwing.
        if (ConstantValues.listApps != null && ConstantValues.listApps.size() > 0) {
            this.app_Name = String.valueOf(ConstantValues.listApps.get(0).get("appName"));
            this.appLink = String.valueOf(ConstantValues.listApps.get(0).get("appStoreLink"));
        }
    }

    /**
     * Only the third page (position 2) has an effect: the first time it is selected
     * FLAG_FIRST_RUN_FB turns false. Later selections and the other pages do nothing.
     */
    public void viewPagerPageSelected(int position) {
        switch (position) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                if (this.FLAG_FIRST_RUN_FB) {
                    this.FLAG_FIRST_RUN_FB = false;
                }
                break;
            case 3:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The service is bound only when the first three results are all granted; any
                // denial or an empty result opens the presenter's popup instead.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    init_serviceWidgets();
                    ConstantValues.CHECK_PERMISSION = true;
                    return;
                }
                mMainPresenter.initiatePopupWindow();
                return;
            default:

        }
    }

    public void init_serviceWidgets() {
        // The connection is stored statically so that stopService can later unbind with the same
        // object.
        ConstantValues.mConnection = new ServiceConnection() {
            VirtualizerFragment fragment = null;

            public void onServiceConnected(ComponentName className, IBinder binder) {
                // Replaces the directly constructed placeholder with the instance the service
                // returns through its local binder, so later calls reach the running service.
                ConstantValues.mService = ((MusicServices.LocalBinder) binder).getService();

                bind_service = true;
                // When the service already has a player, a new VirtualizerFragment instance is
                // created and its visualizer initialised.
                if (ConstantValues.mService.mp != null) {
                    fragment = new VirtualizerFragment();
                    fragment.init_visualizer();
                }
            }

            public void onServiceDisconnected(ComponentName name) {
                ConstantValues.mService = null;
                bind_service = false;
            }
        };
        mContext.bindService(new Intent(mContext, MusicServices.class), ConstantValues.mConnection, Context.BIND_AUTO_CREATE);
        // Marked as bound as soon as the request is made, before onServiceConnected runs.
        bind_service = true;
        // When the app was launched to open a file, its URI path becomes cached_song. check_status
        // is set only if that file exists, and playSong then names the track after it.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            constantValues.cached_song = new File(getIntent().getData().getPath());
            Log.e(MainActivity.class.getSimpleName(), constantValues.cached_song.toString());
            if (constantValues.cached_song.exists()) {
                constantValues.check_status = true;
            }
        }
        image_playSong.setOnClickListener(this);
        image_forwardSong.setOnClickListener(this);
        image_previousSong.setOnClickListener(this);

        // The play request is posted to run 500 ms later on the main thread instead of straight
        // away inside this setup.
        if (constantValues.check_status) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    playSong();
                }
            }, 500);
        }
    }

    public void applyFontsToViews() {
        // The font is loaded from the app's assets on every call.
        Typeface title = Typeface.createFromAsset(getApplicationContext().getAssets(), "Roboto-Regular.ttf");
        textViewSongName.setTypeface(title);
        toolbartext.setTypeface(title);
    }

    /**
     * The span covers the whole title with inclusive bounds, so text added at either end keeps the
     * font.
     */
    private void applyFontToMenuItem(MenuItem mi) {

        Typeface font = Typeface.createFromAsset(this.getAssets(), "Roboto-Regular.ttf");

        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        mNewTitle.setSpan(new CustomTypefaceSpan("", font), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        nav_dynamicMenu = menu;
        // Only the privacy policy item gets the custom font; the whole menu is kept in
        // nav_dynamicMenu.
        applyFontToMenuItem(menu.findItem(R.id.privacy_policy));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.privacy_policy) {
            startActivity(new Intent(this, SettingPage.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The add order fixes the tab order: HOME at 0, BASS BOOST at 1, EQUALIZER at 2. Both the
     * page-selection switch and the TabLayout titles rely on these positions.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new VirtualizerFragment(), "HOME");

        adapter.addFragment(new BassFragment(), "BASS BOOST");

        adapter.addFragment(new EqualiserFragment(), "EQUALIZER");
        viewPager.setAdapter(adapter);
        // A limit of 2 with three pages keeps every page alive from any position, so fragments are
        // not torn down while swiping.
        viewPager.setOffscreenPageLimit(2);
    }


    /**
     * The view argument is not used; swiping between pages stays disabled after this call.
     */
    public void swipe_off(View mview) {
        mViewPager.setSwipeable(false);
    }


    /**
     * Reads the MusicFile statics that the button handlers set. With no album art, the bundled
     * visualizer image is shown instead.
     */
    public void update_player_data() {
        textViewSongName.setText(MusicFile.song_name);
        artist.setText(MusicFile.artist_name);

        if (ConstantValues.imgAlbumArt == null) {
            small_coverArt.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.visualizer));
        } else {
            small_coverArt.setImageBitmap(ConstantValues.imgAlbumArt);
        }
        small_coverArt.invalidate();
    }

    public void update_play_image() {
        image_playSong.setImageResource(R.drawable.play_selector);
    }

    public void update_pause_image() {
        image_playSong.setImageResource(R.drawable.pause_selector);
    }

    /**
     * Any notification from ObservableObject, whatever its argument, shuts the service down and
     * ends the process.
     */
    public void update(Observable obj, Object o) {
        stopService();
    }

    /**
     * Previous and next pick a new index i into the service's parallel arrays, copy that entry
     * into MusicFile, then ask the service to play it. Play only checks that some service instance
     * exists.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play:
                if (ConstantValues.mService != null) {
                    playSong();
                } else {
                    Toast.makeText(MainActivity.this, "There is no music in your device", Toast.LENGTH_SHORT).show();
                }
                return;
            case R.id.prev:
                // For previous, shuffle applies only while i is not the last index, and it picks
                // any index at random, possibly the same one. Repeat keeps i. Otherwise i steps
                // back and wraps from 0 to the last index; for example, with 5 songs i = 0 becomes
                // 4.
                if (ConstantValues.mService.id_array == null || ConstantValues.mService.id_array.length == 0) {
                    Toast.makeText(MainActivity.this, "There is no music in your device", Toast.LENGTH_SHORT).show();
                    return;
                } else if (constantValues.isShuffle && ConstantValues.mService.i < ConstantValues.mService.id_array.length - 1) {
                    Random rand = new Random();
                    ConstantValues.mService.i = rand.nextInt(ConstantValues.mService.id_array.length);
                    MusicFile.id = ConstantValues.mService.id_array[ConstantValues.mService.i];
                    MusicFile.song_name = ConstantValues.mService.songs_array[ConstantValues.mService.i];
                    MusicFile.artist_name = ConstantValues.mService.artist_array[ConstantValues.mService.i];
                } else if (constantValues.isRepeat) {
                    MusicFile.id = ConstantValues.mService.id_array[ConstantValues.mService.i];
                    MusicFile.song_name = ConstantValues.mService.songs_array[ConstantValues.mService.i];
                    MusicFile.artist_name = ConstantValues.mService.artist_array[ConstantValues.mService.i];
                } else if (ConstantValues.mService.i > 0) {
                    ConstantValues.mService.i--;
                    MusicFile.id = ConstantValues.mService.id_array[ConstantValues.mService.i];
                    MusicFile.song_name = ConstantValues.mService.songs_array[ConstantValues.mService.i];
                    MusicFile.artist_name = ConstantValues.mService.artist_array[ConstantValues.mService.i];
                } else {
                    ConstantValues.mService.i = ConstantValues.mService.songs_array.length - 1;
                    MusicFile.id = ConstantValues.mService.id_array[ConstantValues.mService.i];
                    MusicFile.song_name = ConstantValues.mService.songs_array[ConstantValues.mService.i];
                    MusicFile.artist_name = ConstantValues.mService.artist_array[ConstantValues.mService.i];
                }
                if (ConstantValues.mService != null) {
                    ConstantValues.mService.processPlayNowRequest();
                }
                return;
            case R.id.next:
                // Next mirrors previous. Shuffle applies only while i is below the last index, so
                // at the last index it falls through to repeat or the wrap. Repeat keeps i.
                // Otherwise i advances and wraps; for example, with 5 songs i = 4 becomes 0.
                if (ConstantValues.mService.id_array == null || ConstantValues.mService.id_array.length == 0) {
                    Toast.makeText(MainActivity.this, "There is no music in your device", Toast.LENGTH_SHORT).show();
                    return;
                } else if (constantValues.isShuffle && ConstantValues.mService.i < ConstantValues.mService.id_array.length - 1) {

                    Random rand = new Random();
                    ConstantValues.mService.i = rand.nextInt(ConstantValues.mService.id_array.length);
                    MusicFile.id = ConstantValues.mService.id_array[ConstantValues.mService.i];
                    MusicFile.song_name = ConstantValues.mService.songs_array[ConstantValues.mService.i];
                    MusicFile.artist_name = ConstantValues.mService.artist_array[ConstantValues.mService.i];
                } else if (constantValues.isRepeat) {
                    MusicFile.id = ConstantValues.mService.id_array[ConstantValues.mService.i];
                    MusicFile.song_name = ConstantValues.mService.songs_array[ConstantValues.mService.i];
                    MusicFile.artist_name = ConstantValues.mService.artist_array[ConstantValues.mService.i];
                } else if (ConstantValues.mService.i < ConstantValues.mService.id_array.length - 1) {
                    ConstantValues.mService.i++;
                    MusicFile.id = ConstantValues.mService.id_array[ConstantValues.mService.i];
                    MusicFile.song_name = ConstantValues.mService.songs_array[ConstantValues.mService.i];
                    MusicFile.artist_name = ConstantValues.mService.artist_array[ConstantValues.mService.i];
                } else {
                    ConstantValues.mService.i = 0;
                    MusicFile.id = ConstantValues.mService.id_array[ConstantValues.mService.i];
                    MusicFile.song_name = ConstantValues.mService.songs_array[ConstantValues.mService.i];
                    MusicFile.artist_name = ConstantValues.mService.artist_array[ConstantValues.mService.i];

                }

                if (ConstantValues.mService != null) {
                    ConstantValues.mService.processPlayNowRequest();
                }

                return;
        }
    }

    /**
     * If a player exists, the button toggles play/pause. Otherwise it sets the current song's
     * metadata, which the service plays by: the file name for an externally opened file, or the
     * arrays at index i; then it starts the song.
     */
    public void playSong() {
        // An existing player means a track is loaded, so the button only toggles between play and
        // pause.
        if (ConstantValues.mService.mp != null) {
            ConstantValues.mService.processPlayPauseRequest();
        } else {
            if (constantValues.check_status) {
                // The track name is the last path segment, e.g. /storage/Music/a.mp3 gives a.mp3;
                // the artist name is left unchanged.
                String song_title[] = constantValues.cached_song.toString().split("/");
                String fileName = song_title[song_title.length - 1];
                if (fileName != null) {
                    MusicFile.song_name = fileName;
                } else {
                    MusicFile.song_name = constantValues.cached_song.toString();
                }
            } else if (ConstantValues.mService.id_array != null) {
                MusicFile.id = ConstantValues.mService.id_array[ConstantValues.mService.i];
                MusicFile.song_name = ConstantValues.mService.songs_array[ConstantValues.mService.i];
                MusicFile.artist_name = ConstantValues.mService.artist_array[ConstantValues.mService.i];
            } else {
                Toast.makeText(MainActivity.this, "There is no music in your device", Toast.LENGTH_SHORT).show();
            }
            ConstantValues.mService.processPlayNowRequest();
        }
    }


    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Acts only while bound and while a connection exists: it stops the service, unbinds the same
     * connection object, clears the flag, then System.exit(0) ends the whole process.
     */
    private void stopService() {
        if (bind_service && ConstantValues.mConnection != null) {
            mContext.stopService(new Intent(mContext, MusicServices.class));
            mContext.unbindService(ConstantValues.mConnection);
            bind_service = false;
            System.exit(0);
        }
    }


    public void onDestroy() {
        super.onDestroy();
        // A page recreated, e.g. on rotation, observes in its place. Otherwise this one stays, so
        // the notification's cross still ends the app after the page is closed.
        if (isChangingConfigurations()) ObservableObject.getInstance().deleteObserver(this);
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Fragments and titles live in two lists that are always appended together, so the same index
     * gives a page and its tab title.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
