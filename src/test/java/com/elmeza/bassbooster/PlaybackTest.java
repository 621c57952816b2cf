/*
 * These tests drive the player screen with taps and then read back what the app and its bound
 * service hold: the static MusicFile and ConstantValues fields, the service's index and state, and
 * its MediaPlayer. Phone.play advances the main looper in 100 ms steps, and player events only
 * take effect after that call, including starting, completing, auto-advance and scheduled errors.
 * The songs come from Phone's media library, where titles are file names, artists are folder names
 * and durations come from the WAV headers. The checks cover list order, play and pause, wrapping,
 * shuffle and repeat, seeking, the visualizer, unplayable files, the notification, audio focus,
 * and an empty or unavailable library.
 */
package com.elmeza.bassbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elmeza.bassbooster.fragments.VirtualizerFragment;
import com.elmeza.bassbooster.globalclass.ConstantValues;
import com.elmeza.bassbooster.globalclass.MusicFile;
import com.elmeza.bassbooster.service.MusicServices;
import com.mp3.ringtone.maker.bassbooster.equalizer.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import phone.MediaLibrary;
import phone.Phone;

public class PlaybackTest extends AppTest {
    /**
     * The service's current player, which the app sets to null once it releases it after a failure
     * or with no songs, so callers must expect null.
     */
    private MediaPlayer player() {
        return Phone.service.mp;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Playing means three things agree: the global song name, the service's list index, and a
     * running player.
     */
    private void assertPlaying(String title, int index) {
        assertEquals(title, MusicFile.song_name);
        assertEquals(index, Phone.service.i);
        assertTrue(player().isPlaying());
    }

    @Test
    public void theListShowsTheSongsInTitleOrderAndARowTapPlaysIt() throws Exception {
        open();
        tap(R.id.musiclist);
        ListView list = view(R.id.songlist);
        assertTrue(list.isShown());
        ListAdapter rows = list.getAdapter();
        // Rows are sorted by title, not by folder, and the counter starts at "0.". Zebra comes
        // last even though its folder, Alpha, sorts first.
        String[][] expected = {{"0.", "Apple", "Beta"}, {"1.", "Mango", "Beta"}, {"2.", "Zebra", "Alpha"}};
        for (int i = 0; i < expected.length; i++) {
            View row = rows.getView(i, null, list);
            assertEquals(expected[i][0], text(row, R.id.counter));
            assertEquals(expected[i][1], text(row, R.id.name));
            assertEquals(expected[i][2], text(row, R.id.artist));
        }
        // The position and the id are both 2. The player only starts once Phone.play lets the
        // looper run.
        list.performItemClick(rows.getView(2, null, list), 2, 2);
        Phone.play(200);
        assertPlaying("Zebra", 2);
        // 3000 ms is the duration Phone derived from Zebra's WAV header for this data source.
        assertEquals(3000, player().getDuration());
        assertFalse(view(R.id.lay_list).isShown());
    }

    @Test
    public void playStartsTheFirstSongThenPausesAndResumes() throws Exception {
        open();
        tap(R.id.play);
        Phone.play(200);
        assertPlaying("Apple", 0);
        tap(R.id.play);
        assertEquals(MusicServices.State.Paused, Phone.service.mState);
        assertFalse(player().isPlaying());
        tap(R.id.play);
        assertPlaying("Apple", 0);
    }

    @Test
    public void nextAndPrevWrapRepeatKeepsTheSongShuffleStaysInRange() throws Exception {
        open();
        tap(R.id.play);
        // Prev from index 0 wraps to the last song, 2, and the next tap wraps back from 2 to 0.
        tap(R.id.prev);
        assertPlaying("Zebra", 2);
        tap(R.id.next);
        assertPlaying("Apple", 0);
        tap(R.id.next);
        assertPlaying("Mango", 1);
        // With repeat on, next and prev both keep the current song, so Mango stays at index 1.
        tap(R.id.repeat);
        tap(R.id.next);
        tap(R.id.prev);
        assertPlaying("Mango", 1);
        tap(R.id.shuffle);
        // Shuffle picks indexes at random, so each step checks that the service's index still
        // names the playing song, which means it stays inside songs_array.
        for (int n = 0; n < 10; n++) {
            tap(R.id.next);
            assertTrue(player().isPlaying());
            assertEquals(Phone.service.songs_array[Phone.service.i], MusicFile.song_name);
        }
    }

    @Test
    public void shuffleAndRepeatExcludeEachOtherAndAutoAdvanceFollows() throws Exception {
        open();
        ImageView shuffle = view(R.id.shuffle);
        ImageView repeat = view(R.id.repeat);
        tap(R.id.shuffle);
        assertEquals(R.mipmap.shuffle_active, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
        // Turning repeat on switches shuffle off, so the shuffle icon goes back to its plain
        // drawable and getShuffle reads 0. The toast text is matched exactly as the app spells it.
        tap(R.id.repeat);
        assertEquals("Reapt All Songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.shuffle, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.repeat_pressed, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(0, new ConstantValues().getShuffle());

        tap(R.id.play);
        // Apple ends before 2500 ms, as the next test shows when it advances to Mango. With repeat
        // on, completion restarts Apple, so index 0 is still playing.
        Phone.play(2500);
        assertPlaying("Apple", 0);
        tap(R.id.repeat);
        assertEquals("Reapt No Song", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new ConstantValues().getRepeat());
    }

    @Test
    public void completionAdvancesAndWrapsToTheFirstSong() throws Exception {
        open();
        tap(R.id.play);
        // Without repeat, Apple's completion within 2500 ms advances to Mango. Next then moves to
        // Zebra, whose 3000 ms run ends before 3500 ms and wraps to Apple.
        Phone.play(2500);
        assertPlaying("Mango", 1);
        tap(R.id.next);
        Phone.play(3500);
        assertPlaying("Apple", 0);
    }

    @Test
    public void nowPlayingFollowsThePlayerAndDraggingSeeks() throws Exception {
        open();
        // Next starts playback on its own, with no play tap before it.
        tap(R.id.next);
        Phone.play(1500);
        assertEquals("Mango", ((TextView) view(R.id.lyrics)).getText().toString());
        assertEquals("Beta", ((TextView) view(R.id.artist)).getText().toString());
        // At 1500 ms the elapsed label shows whole seconds, 0:01. The end label comes from Mango's
        // 4000 ms duration, and the same 4000 is the seek bar's maximum.
        assertEquals("0:01", ((TextView) view(R.id.startdurr)).getText().toString());
        assertEquals("0:04", ((TextView) view(R.id.enddurr)).getText().toString());
        SeekBar progress = view(R.id.sngprgress);
        assertEquals(4000, progress.getMax());
        assertEquals(1500, progress.getProgress(), 100);
        assertEquals(R.drawable.pause_selector,
                shadowOf(((ImageView) view(R.id.play)).getDrawable()).getCreatedFromResId());
        // Mango's album row points at the Beta folder's cover.png, so that file is the art the app
        // loaded.
        assertTrue(shadowOf(ConstantValues.imgAlbumArt).getCreatedFromPath().endsWith("Beta/cover.png"));

        // Dragging to 0.3 of the bar seeks to 0.3 × 4000 = 1200 ms. The drag must not also swipe
        // the view pager off page 0.
        slide(progress, 0.8f, 0.3f);
        assertEquals(1200, player().getCurrentPosition(), 40);
        assertEquals(0, ((ViewPager) view(R.id.viewpager)).getCurrentItem());
        tap(R.id.play);
        Phone.play(200);
        assertEquals(R.drawable.play_selector,
                shadowOf(((ImageView) view(R.id.play)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theVisualizerDrawsTheWaveformOfThePlayingSong() throws Exception {
        open();
        tap(R.id.play);
        Phone.play(500);
        // The first fragment is the home page, and its visualizer fields are read directly.
        VirtualizerFragment home = (VirtualizerFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(view(R.id.lay_visualizer).isShown());
        Object visualizerView = home.mVisualizerView;
        // The drawn bytes are private to the view, so reflection is the only way to read them.
        Field bytes = visualizerView.getClass().getDeclaredField("mBytes");
        bytes.setAccessible(true);
        byte[] waveform = (byte[]) bytes.get(visualizerView);
        assertEquals(1024, waveform.length);
        int loud = 0;
        // Waveform bytes are unsigned 8-bit samples centred on 128, and b & 0xff undoes Java's
        // signed byte. More than 100 of the 1024 samples lying over 20 from the centre shows that
        // real audio is drawn, not silence.
        for (byte b : waveform) {
            loud += Math.abs((b & 0xff) - 128) > 20 ? 1 : 0;
        }
        assertTrue(loud > 100);

        Visualizer visualizer = home.mVisualizer;
        // Destroying the activity has to release its Visualizer. A released Visualizer throws
        // IllegalStateException from getEnabled, while one left running would not.
        controller.pause().stop().destroy();
        assertThrows(IllegalStateException.class, visualizer::getEnabled);
    }

    @Test
    public void aFileOpenedFromAnotherAppPlaysTitledByItsName() throws Exception {
        File music = music();
        File mango = new File(music, "Beta/Mango.wav");
        // Phone.start registers the ACTION_VIEW file as a data source by its path, so it plays
        // even when it is not in the library.
        open(music, new Intent(Intent.ACTION_VIEW, Uri.fromFile(mango)), true);
        Phone.play(600);
        assertTrue(player().isPlaying());
        // The file name keeps its extension here, unlike library titles, which drop it.
        assertEquals("Mango.wav", MusicFile.song_name);
        assertEquals(DataSource.toDataSource(mango.getAbsolutePath()), shadowOf(player()).getDataSource());
    }

    @Test
    public void aSongThatCannotBePlayedStopsThePlayerInsteadOfRetryingIt() throws Exception {
        File music = music();
        // Text with no WAV chunks makes Phone schedule a playback error 1 ms in and list the song
        // with duration 0. Broken sorts between Apple and Mango, so a single next reaches index 1.
        Files.write(new File(music, "Alpha/Broken.wav").toPath(), "no sound".getBytes());
        open(music, new Intent(Intent.ACTION_MAIN), true);
        tap(R.id.next);
        Phone.play(500);
        assertEquals("Broken", MusicFile.song_name);
        // The error must leave the service stopped with its player released, not retry the same
        // song.
        assertEquals(MusicServices.State.Stopped, Phone.service.mState);
        assertNull(player());
    }

    @Test
    public void theNotificationShowsTheSongAndItsCrossStopsTheServiceAndTheApp() throws Exception {
        open();
        tap(R.id.play);
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 111's RemoteViews are inflated into a throwaway layout so its texts and
        // buttons can be read and clicked.
        View shown = shadowOf(notifications).getNotification(111).contentView.apply(app, new FrameLayout(app));
        assertEquals("Apple", text(shown, R.id.notif_songName));

        SecurityManager before = System.getSecurityManager();
        // This manager turns System.exit into a SecurityException carrying the status. It allows
        // every other permission check so the rest of the run is unaffected.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            shown.findViewById(R.id.notif_cross).performClick();
            // Exit may come from posted work, so the looper runs once before the test concludes
            // that the app kept running.
            Phone.play(0);
            throw new AssertionError("the app did not end");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous manager is put back even if the assertion fails, so later tests can
            // exit normally.
            System.setSecurityManager(before);
        }
        assertNull(shadowOf(notifications).getNotification(111));
        assertEquals(MusicServices.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService()
                .getComponent().getClassName());
    }

    @Test
    public void focusLossPausesAndGainResumesWhileADuckableLossKeepsPlaying() throws Exception {
        open();
        tap(R.id.play);
        // The listener comes from the app's latest focus request, so these calls reach exactly the
        // code Android would call.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) activity
                .getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // Permanent loss pauses, regaining focus resumes, and a duckable loss leaves playback
        // running.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(player().isPlaying());
    }

    @Test
    public void withNoSongsPlayNextAndTheListSayThereIsNoMusic() throws Exception {
        open(tmp.newFolder("empty"), new Intent(Intent.ACTION_MAIN), true);
        for (int id : new int[]{R.id.play, R.id.next, R.id.musiclist}) {
            // Resetting before each tap makes every assertion see that tap's own toast.
            ShadowToast.reset();
            tap(id);
            assertEquals("There is no music in your device", ShadowToast.getTextOfLatestToast());
        }
        assertNull(player());
        // With no songs, the service is still the one bound and shared through ConstantValues.
        assertSame(Phone.service, ConstantValues.mService);
    }

    /** The phone's MediaStore while its storage is unavailable: it answers no query. */
    public static class UnavailableStorage extends MediaLibrary {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A null cursor is what the app gets from every query, including the album lookups.
            return null;
        }
    }

    @Test
    public void withTheStorageUnavailableTheAppStartsAndPlaySaysThereIsNoMusic() throws Exception {
        // This provider replaces any earlier one under "media". Phone.start does not load a music
        // folder, so the app queries this provider.
        Robolectric.setupContentProvider(UnavailableStorage.class, "media");
        controller = Phone.start(new Intent(Intent.ACTION_MAIN), true);
        activity = controller.get();
        tap(R.id.play);
        assertEquals("There is no music in your device", ShadowToast.getTextOfLatestToast());
    }
}
