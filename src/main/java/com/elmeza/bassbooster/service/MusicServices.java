/*
 * A bound, sticky Android service that plays the device's audio tracks through one MediaPlayer,
 * tracks playback state and audio focus, and shows an ongoing notification. On creation,
 * LoadSongName queries MediaStore in the background and fills parallel arrays (ids, titles,
 * artists) plus the albumart list, all selected by index i. Playback follows MusicFile's static id
 * and name fields: onCompletion or other callers set them, playNextSong prepares the player
 * asynchronously, and onPrepared starts it through configAndStartMediaPlayer, which applies the
 * current focus. Focus changes arrive from MusicFocusHelper, and errors release the player.
 */
package com.elmeza.bassbooster.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.elmeza.bassbooster.activity.MainActivity;
import com.elmeza.bassbooster.globalclass.ConstantValues;
import com.elmeza.bassbooster.globalclass.Equali;
import com.elmeza.bassbooster.globalclass.MusicFile;
import com.elmeza.bassbooster.helper.MusicFocusHelper;
import com.elmeza.bassbooster.helper.MusicFocusable;
import com.mp3.ringtone.maker.bassbooster.equalizer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * The MediaPlayer reports prepared, completion and error events back to this instance, and
 * MusicFocusHelper calls onGainedAudioFocus and onLostAudioFocus through the MusicFocusable
 * interface.
 */
public class MusicServices extends Service implements
MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
MusicFocusable {

	
	public static enum State {
		Stopped,    // media player is stopped and not prepared to play
		Preparing,  // media player is preparing...
		Playing,    // playback active (media player ready!). (but the media player may actually be
		// paused in this state if we don't have audio focus. But we stay in this state
		// so that we know we have to resume playback once we get focus back)
		Paused      // playback paused (media player ready!)
	}

	public static enum PauseReason {
		UserRequest,  // paused by user request
		FocusLoss,    // paused because of audio focus loss
	}

	// do we have audio focus?
	public enum AudioFocus {
		NoFocusNoDuck,    // we don't have audio focus, and can't duck
		NoFocusCanDuck,   // we don't have focus, but can play at a low volume ("ducking")
		Focused           // we have full audio focus
	}

	public MediaPlayer mp;
	
	/**
	 * Starts without focus; onCreate sets Focused directly only when no focus helper can exist.
	 */
	AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
	private final IBinder mBinder = new LocalBinder();
	private Bitmap img;
	MusicFocusHelper musicFocusHelper;
	Uri mWhatToPlayAfterRetrieve;
	
	
	public State mState = State.Stopped;
	PauseReason mPauseReason = PauseReason.UserRequest;
	boolean mStartPlayingAfterRetrieve = false;
	
	LayoutInflater inflater;
	/**
	 * Bound clients get the service object itself, so they call its public methods and read its
	 * public fields directly.
	 */
	public class LocalBinder extends Binder {
		 
		public MusicServices getService() { 
			return MusicServices.this;
        }
    }

	/**
	 * Action of the broadcast fired by the notification's cross button.
	 */
	public final String STOP_SERVICE = "com.elmeza.bassbooster.STOP_SERVICE";
	View view;
	NotificationManager mNotificationManager;
	ConstantValues constantValues;
	/**
	 * Index of the current track into id_array, songs_array, artist_array and albumart;
	 * onCompletion moves it and playNextSong reads albumart at it.
	 */
	public int i=0;
	public String[] songs_array,artist_array;
	public Long[] id_array;
	Long[] album_id_array;
	public Integer[] song_count;
	public ArrayList song_ids;
	public int s=0;
	/**
	 * One album-art path or "nocover" per MediaStore row, kept in the same order as id_array.
	 */
	ArrayList albumart;
	Notification mNotification = null;
	public MusicServices() {
		mp=null;
	    musicFocusHelper = null;
	}
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning false means onRebind is not called when clients bind again.
		return false;
	}	
	public ArrayList getAlbumart(){
		return albumart;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Sticky: the system recreates the service after killing it, possibly with a null intent,
		// which is ignored here anyway.
		return START_STICKY;
	}
	/**
	 * Focus is requested first so that when onPrepared fires, configAndStartMediaPlayer can play
	 * at full volume.
	 */
	public void processPlayNowRequest() {
		tryToGetAudioFocus();
		playNextSong();
	}
	/**
	 * Requires mp to be non-null and prepared; without focus and without ducking it only pauses
	 * and leaves mState untouched.
	 */
	public void configAndStartMediaPlayer() {
		if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
			// If we don't have audio focus and can't duck, we have to pause, even if mState
			// is State.Playing. But we stay in the Playing state so that we know we have to resume
			// playback once we get the focus back.
			if (mp.isPlaying()) mp.pause();
			return;
		}
		else if (mAudioFocus == AudioFocus.NoFocusCanDuck)
			mp.setVolume(0.1f, 0.1f); // we'll be relatively quiet
		else
			mp.setVolume(1.0f, 1.0f); // we can be loud

		if (!mp.isPlaying()) mp.start();
	}
	@Override
	public void onGainedAudioFocus() {
		mAudioFocus = AudioFocus.Focused;
		// Resumes only in the Playing state, so a track the user paused stays paused when focus
		// returns.
		if (mState == State.Playing)
			configAndStartMediaPlayer();
	}

	@Override
	public void onLostAudioFocus(boolean canDuck) {
		mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

	        // start/restart/pause media player with new focus settings
		    if (mp != null && mp.isPlaying())
		        configAndStartMediaPlayer();
	}
	/**
	 * Position in milliseconds, or 0 while no player exists.
	 */
	public int getPosition(){
		if(mp!=null){
			return mp.getCurrentPosition();
		}
		return 0;
	}
	public void setPosition(int pos){
		if(mp!=null){
			mp.seekTo(pos);
		}
	}
	@Override
	public void onCreate() {
		super.onCreate();
		constantValues = new ConstantValues();
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.fragment_virtualiser, null);        
        // The track arrays stay null until this task fills them, and playNextSong shows a toast if
        // called before then.
        new LoadSongName().execute();
		//initialize helpers
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			musicFocusHelper = new MusicFocusHelper(getApplicationContext(), this);
	    }
		else {
			// no focus feature, so we always "have" audio focus
			mAudioFocus = AudioFocus.Focused;
		}

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Service is being killed, so make sure we release our resources
		mState = State.Stopped;
		// The player is released before focus is abandoned, so nothing can still be playing once
		// focus is given up.
		relaxResources(true);
		giveUpAudioFocus();
	}
	/**
	 * Always drops foreground status; the player itself is released only when asked, so a false
	 * argument keeps a paused track able to resume.
	 */
	public void relaxResources(boolean releaseMediaPlayer) {
		// stop being a foreground service
		stopForeground(true);

		// stop and release the Media Player, if it's available
		if (releaseMediaPlayer && mp != null) {
			// reset before release returns the player to idle first.
			mp.reset();
			mp.release();
			mp = null;
		}

	}
	public void giveUpAudioFocus() {
		// Focus is marked lost only if the helper reports that the abandon succeeded.
		if (mAudioFocus == AudioFocus.Focused && musicFocusHelper != null
		    	&& musicFocusHelper.abandonFocus())
			mAudioFocus = AudioFocus.NoFocusNoDuck;
	}
	/**
	 * Requests audio focus if we don't already have it.
	 */
	public void tryToGetAudioFocus() {
		
		if (mAudioFocus != AudioFocus.Focused && musicFocusHelper != null
		    	&& musicFocusHelper.requestFocus())
			mAudioFocus = AudioFocus.Focused;
	}
	@Override
	public void onCompletion(MediaPlayer arg0) {

	    // Shuffle applies only while i is below the last index. Example with 5 tracks: at i=4 the
	    // test 4>4 fails, so playback falls through to repeat or wraps to i=0; otherwise nextInt
	    // picks any of 0..4, possibly the same track.
	    if(constantValues.getShuffle()==1 && id_array.length-1>i){
            Random r = new Random();
            i=r.nextInt(id_array.length);
            MusicFile.id=id_array[i];
            MusicFile.song_name=songs_array[i];
            MusicFile.artist_name=artist_array[i];
        }
        else if(constantValues.getRepeat()==1){
            MusicFile.id=id_array[i];
            MusicFile.song_name=songs_array[i];
            MusicFile.artist_name=artist_array[i];
        }
        else{
            // Sequential order, wrapping from the last track back to index 0.
            if(id_array.length-1>i){
                i++;
                MusicFile.id=id_array[i];
                MusicFile.song_name=songs_array[i];
                MusicFile.artist_name=artist_array[i];
            }
            else{
                i=0;
                MusicFile.id=id_array[i];
                MusicFile.song_name=songs_array[i];
                MusicFile.artist_name=artist_array[i];
            }
        }
        // playNextSong plays MusicFile.id and takes its art from albumart at i, so both are
        // updated above before this call.
        playNextSong();
	}
	/**
	 * An existing player is reset to idle so setDataSource can be called again; a new one is wired
	 * to this service's callbacks.
	 */
	public void createMediaPlayerIfNeeded() {
		if (mp == null) {
			mp = new MediaPlayer();
			// A partial wake lock keeps the CPU running during playback with the screen off.
			mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
			mp.setOnPreparedListener(this);
			mp.setOnCompletionListener(this);
			mp.setOnErrorListener(this);
		}
		else
			mp.reset();

	}
	/**
	 * Prepares whatever MusicFile.id names rather than advancing i itself; callers must set
	 * MusicFile.id and i to the same track first.
	 */
	public void playNextSong() {
		mState = State.Stopped;
		// The player is kept so it can be reset and reused.
		relaxResources(false); 
		
		s=0;
		if(id_array!=null && id_array.length > 0) {
			
			createMediaPlayerIfNeeded();
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
			
				// When check_status is set, the cached song file is played by path instead of the
				// MediaStore track.
				if(constantValues.check_status){
					mp.setDataSource(constantValues.cached_song.getAbsolutePath());
				}
				else{
					Uri trackUri = new MusicFile(MusicFile.id).getUri();
					mp.setDataSource(getApplicationContext(), trackUri);
				}
				// i must be within albumart's size here, otherwise the exception is swallowed
				// below.
				String albumArtPath= (String) albumart.get(i);
				
		        // The visualizer image is the fallback for a cached song, a null path, "nocover",
		        // a single space, or a path whose file is missing.
		        if(constantValues.check_status){
		        	
					img = BitmapFactory.decodeResource(this.getResources(), R.mipmap.visualizer);
					ConstantValues.imgAlbumArt = BitmapFactory.decodeResource(this.getResources(), R.mipmap.visualizer);
				}	        	
		        else if(albumArtPath==null){
					img = BitmapFactory.decodeResource(this.getResources(), R.mipmap.visualizer);
					ConstantValues.imgAlbumArt = BitmapFactory.decodeResource(this.getResources(), R.mipmap.visualizer);
				   
				}
				else if(albumArtPath.equals("nocover")) {
					img = BitmapFactory.decodeResource(this.getResources(), R.mipmap.visualizer);
					ConstantValues.imgAlbumArt = BitmapFactory.decodeResource(this.getResources(), R.mipmap.visualizer);
					}
				else if(albumArtPath.equals(" ")) {
					img = BitmapFactory.decodeResource(this.getResources(), R.mipmap.visualizer);
					ConstantValues.imgAlbumArt = BitmapFactory.decodeResource(this.getResources(), R.mipmap.visualizer);
					}
				else {
		            // Only an existing file is decoded from disk; both the notification image and
		            // the shared ConstantValues copy are set.
		            File imgFile = new  File(albumArtPath);
		            if(imgFile.exists()){
		                img = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		                ConstantValues.imgAlbumArt = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		            }
		            else{
						img = BitmapFactory.decodeResource(this.getResources(), R.mipmap.visualizer);
						ConstantValues.imgAlbumArt = BitmapFactory.decodeResource(this.getResources(), R.mipmap.visualizer);
					}
				}

				
		       
				// prepareAsync returns at once; playback continues in onPrepared, or in onError if
				// preparing fails.
				mState = State.Preparing;
				mp.prepareAsync(); 
				if(mp!=null && mp.isPlaying()){
					
					// An Equalizer with priority 0 is attached to the player's audio session;
					// getPower() of 0 enables it and any other value disables it.
					Equali.equalizer = new Equalizer(0, mp.getAudioSessionId());
		            
					if(constantValues.getPower()==0){
		            	Equali.equalizer.setEnabled(true);
		            }
		            else {
		            	Equali.equalizer.setEnabled(false);
		            }
				}

		} catch (Exception e) {
			// Any failure in this block is swallowed, and mState stays Stopped if it was thrown
			// before Preparing was set.
			MusicFile.bmp = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
			
		}		
		}
	    else {
	        // Shown when the track list is still null or the query found no audio.
	        Toast.makeText(getApplicationContext(), "There is no music in your device", Toast.LENGTH_SHORT).show();
	    }
		
	}
	@Override
	public void onPrepared(MediaPlayer mp) {
		// A pause pressed while preparing holds: the prepared player waits for play.
		if (mState == State.Paused) return;
		mState = State.Playing;
		// The notification is refreshed with the new title and image before playback starts.
		customNotification(MusicFile.song_name);
		configAndStartMediaPlayer();
	}
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The player is fully released. Only after the media server died is it rebuilt and the same
		// track (i is unchanged) started again; a file that can't be played stays stopped.
		// Returning true marks the error as handled, so onCompletion is not called for it.
		mState = State.Stopped;
		relaxResources(true);
		giveUpAudioFocus();
		// restart playback of the current song
		if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
			processPlayNowRequest();
		return true; 
	}

	public void processPlayPauseRequest() {
		// Toggles on mState: Stopped starts the current track, Preparing or Playing pauses, and
		// Paused resumes.
		switch (mState) {
		    case Stopped:
            // In the Stopped case, the notification still shows the previous img until
            // playNextSong loads the new art.
            customNotification(MusicFile.song_name);
		    	// launch playback
		        tryToGetAudioFocus();
		        playNextSong();
		        break;
		    case Preparing:
		    case Playing:
		    	// Setting Paused during Preparing makes onPrepared return early, leaving the
		    	// prepared player waiting for the Paused branch below.
		    	mState = State.Paused;
		    	if (mp.isPlaying()) mp.pause();
                customNotification(MusicFile.song_name);
		    	relaxResources(false); // while paused, we always retain the MediaPlayer
		    	giveUpAudioFocus();
		        break;
		    case Paused:

		    	tryToGetAudioFocus();
		        // The state becomes Playing even without focus; configAndStartMediaPlayer then
		        // keeps the player paused, and onGainedAudioFocus resumes it later.
		        mState = State.Playing;
		        customNotification(MusicFile.song_name);
			    configAndStartMediaPlayer();
			    break;
		}

	}
	
	/**----------------------------Notification-----------------------------------------------------------------------*/
	public void customNotification(String songname){
		
		RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.notification);
		
		Intent notificationIntent = new Intent(this, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
		// stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
		    Intent.FLAG_ACTIVITY_SINGLE_TOP);		
		
		PendingIntent pendingNotificationIntent = PendingIntent.getActivity( getApplicationContext(),0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent intent = new Intent();
		intent.setAction(STOP_SERVICE);
		// The same id 111 used in notify below, so StopServiceBroadcastReceiver cancels this
		// notification.
		intent.putExtra("notificationId",111);
		// CANCEL_CURRENT replaces any earlier pending broadcast with this fresh intent.
		PendingIntent stopSelf = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		
		
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.mipmap.ic_launcher)
		.setTicker(getString(R.string.app_name))
		.setContentIntent(pendingNotificationIntent)
		.setOngoing(true)
		.setContent(notificationView);

		// img comes from the last playNextSong call and is null before the first track is loaded.
		notificationView.setImageViewBitmap(R.id.notif_albumArt,img);
		notificationView.setImageViewResource(R.id.notif_cross, R.mipmap.ic_cross);
		notificationView.setTextViewText(R.id.notif_AppName, getString(R.string.app_name));
		notificationView.setTextViewText(R.id.notif_songName, songname);
		
		notificationView.setOnClickPendingIntent(R.id.notif_cross, stopSelf);
		mNotificationManager.notify( 111, builder.build());
	}
	/*---------------------------Notification closed-----------------------------*/
    public class LoadSongName extends AsyncTask{
    	Cursor cursor;
    	int count;
		ArrayList songs,album_ids,durationarr,songartist;
		ArrayList count_array,album_cover;
    
    	@Override
		public void onPreExecute(){ 
    		
			super.onPreExecute();   			
	         songs = new ArrayList<String>();
	         // song_ids belongs to the service, so it is replaced here on every run.
	         song_ids=new ArrayList();	         
	         album_ids=new ArrayList();
	         durationarr=new ArrayList();
	         songartist=new ArrayList();
	         count_array = new ArrayList();
	         album_cover = new ArrayList();

							
		}

		@Override
		public Object doInBackground(Object... arg0) {
			
			// Titles, ids, artists, durations and album ids of all external audio, sorted by title
			// ascending.
			cursor = getApplicationContext().getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,new String[]{MediaStore.Audio.Media.TITLE,MediaStore.Audio.Media._ID,
							MediaStore.Audio.Media.ARTIST,MediaStore.Audio.Media.DURATION,MediaStore.Audio.Media.ALBUM_ID},
					null,
					null,MediaStore.Audio.Media.TITLE + " ASC");
	       
	        int i=0;
	        if(cursor != null){
				count = cursor.getCount();
			}
	        // albumart is replaced on the background thread before any rows are read.
	        albumart = new ArrayList<>();
			if (cursor != null && cursor.moveToFirst()){
				
				int title = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
	        	int id = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
	        	int artist=cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
	        	int duration=cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
	        	int album_id=cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
	        	
	    		do{
	        		songs.add(cursor.getString(title));
		    		song_ids.add(cursor.getLong(id));
		    		songartist.add(cursor.getString(artist));
		    				    				
		    		durationarr.add(cursor.getLong(duration));
		    		Long albumId =cursor.getLong(album_id);/*Album ID for Album-art*/
		    		album_ids.add(albumId);
		    		try{
		    		// A separate query per track looks up its album's art path by album id.
		    		Cursor albumCursor = getApplicationContext().getContentResolver().query(
		        			MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
		        			new String[] {
		        			MediaStore.Audio.Albums._ID,
		        			MediaStore.Audio.AlbumColumns.ALBUM_ART },
		        			MediaStore.Audio.Albums._ID+ "="+albumId, 
		        			null,
		        			null);

		        	// When the album row exists but has no art, "nocover" keeps albumart aligned
		        	// with the song lists.
		        	if (albumCursor != null && albumCursor.moveToFirst()){
		        		String albumArtPath = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
		        		albumCursor.close();
		        		if(albumArtPath!=null){
		        			album_cover.add(albumArtPath);
		        			albumart.add(albumArtPath);
		        		}
		        		else{
		        			album_cover.add("nocover");
		        			albumart.add("nocover");
		        		}
		        		count_array.add(i);
		        		i++;
		        	}
		        	
		        	else{
		        		// A missing album row also records "nocover" so the indexes stay in step.
		        		if (albumCursor != null) albumCursor.close();
		        		album_cover.add("nocover");
		        		albumart.add("nocover");
		        		count_array.add(i);
		        		i++;
		        	}
		    		
		    		// The arrays are rebuilt from the lists after each row, so they grow while the
		    		// query runs and are complete only after the last row.
		    		id_array = (Long[]) song_ids.toArray(new Long[song_ids.size()]);
		    		songs_array = (String[]) songs.toArray(new String[songs.size()]);
		    		artist_array= (String[]) songartist.toArray(new String[songartist.size()]);
		    		album_id_array= (Long[]) album_ids.toArray(new Long[album_ids.size()]);
		    		song_count = (Integer[]) count_array.toArray(new Integer[count_array.size()]);
		    		
				    		
		    		}

		    		catch(Exception e){
		    			System.out.println("Exception : "+e.getMessage());
		    			album_cover.add("nocover");
		    			albumart.add("nocover");
		    			count_array.add(i);
		    			i++;
		    		}
		    		
					}while (cursor.moveToNext());

	        }
			// The cursor is closed whether or not any rows were read.
			if (cursor != null) cursor.close();
			return null;
	    }
		@Override
		public void onPostExecute(Object o){ 	
			// No result is handed back; all output is already in the service's fields.
			super.onPostExecute(o);
						
		}	
		
	}

}
