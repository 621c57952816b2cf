/*
 * Tests the arcs on the bass boost page and the controls on the equalizer page against Robolectric
 * shadows: stream volume, treble and bass band levels, balance on the playing song, the pager's
 * swipe lock, and the preset, band slider and power controls. touch turns a fraction of the arc's
 * sweep into a point on its ring, given in the coordinates of any view, so the same point can go
 * to the arc itself or to the pager above it.
 */
package com.elmeza.bassbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.elmeza.bassbooster.globalclass.ConstantValues;
import com.elmeza.bassbooster.globalclass.Equali;
import com.elmeza.bassbooster.widget.CustomViewPager;
import com.elmeza.bassbooster.widget.SeekArc;
import com.mp3.ringtone.maker.bassbooster.equalizer.R;

import org.junit.Test;

import phone.Phone;

public class BassEqualizerTest extends AppTest {
    /** A touch on the arc's ring at a fraction of its sweep, in the coordinates of the given view. */
    private MotionEvent touch(SeekArc arc, View in, int action, double fraction) {
        int[] arcAt = new int[2], inAt = new int[2];
        arc.getLocationInWindow(arcAt);
        in.getLocationInWindow(inAt);
        // Same geometry as SeekArc: fraction 0 is 210° clockwise from twelve o'clock and 1 is
        // 510°, which is 150°.
        double angle = Math.toRadians(210 + 300 * fraction);
        // 10 px inside the edge; SeekArc turns only the angle into progress, so the radius just
        // keeps the point within the view.
        float r = arc.getWidth() / 2f - 10;
        // sin for x and minus cos for y, because the angle runs clockwise from twelve and screen y
        // grows downward; subtracting in's position moves the point into in's coordinates.
        float x = (float) (arcAt[0] - inAt[0] + arc.getWidth() / 2f + r * Math.sin(angle));
        float y = (float) (arcAt[1] - inAt[1] + arc.getHeight() / 2f - r * Math.cos(angle));
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    private void drag(int arcId, double fraction) {
        SeekArc arc = view(arcId);
        // Only DOWN sets the progress; UP only ends tracking, which the page's handlers react to.
        arc.dispatchTouchEvent(touch(arc, arc, MotionEvent.ACTION_DOWN, fraction));
        arc.dispatchTouchEvent(touch(arc, arc, MotionEvent.ACTION_UP, fraction));
    }

    private int createdFrom(int imageId) {
        // Which drawable resource the image shows, as the shadow records it.
        return shadowOf(((ImageView) view(imageId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theVolumeArcSetsTheStreamVolumeTurnsItsKnobAndHighlightsWhileDragged() throws Exception {
        open();
        SeekArc arc = view(R.id.volume_bar);
        // A touch in the opening at the bottom counts for the nearer end.
        arc.dispatchTouchEvent(touch(arc, arc, MotionEvent.ACTION_DOWN, 1.05));
        // The highlight shows while the arc is pressed and hides on release.
        assertEquals(View.VISIBLE, view(R.id.volimg).getVisibility());
        arc.dispatchTouchEvent(touch(arc, arc, MotionEvent.ACTION_UP, 1.05));
        assertEquals(View.INVISIBLE, view(R.id.volimg).getVisibility());
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // At full volume the knob turns through the whole 300° sweep.
        assertEquals(300f, view(R.id.volknob).getRotation(), 0.01);
        assertEquals(R.mipmap.btn_plus_click, createdFrom(R.id.btn_plus));

        // 0.4 of a 0 to 15 volume range gives 6.
        drag(R.id.volume_bar, 0.4);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.mipmap.btn_minus_click, createdFrom(R.id.btn_minus));
        assertEquals(R.mipmap.btn_plus, createdFrom(R.id.btn_plus));
        // 15° before the start, so it counts as 0.
        drag(R.id.volume_bar, -0.05);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void trebleAndBassArcsSetTheEqualizerBands() throws Exception {
        open();
        // Enabled at start because the stored power value is 0 until set.
        assertTrue(Equali.equalizer.getEnabled());
        // A third of the treble arc raises band 4 to 1000 and lowers band 3 to -750, leaving bands
        // 0 to 2 at 0.
        drag(R.id.treble, 1 / 3.0);
        assertEquals(1000, Equali.equalizer.getBandLevel((short) 4));
        assertEquals(-750, Equali.equalizer.getBandLevel((short) 3));
        for (short band = 0; band < 3; band++) {
            assertEquals(0, Equali.equalizer.getBandLevel(band));
        }
        // A third of 300° is 100°.
        assertEquals(100f, view(R.id.trebleknob).getRotation(), 0.01);

        drag(R.id.virtu_bar, 0.5);
        // getBand takes milliHertz, so this checks that 8 kHz falls in band 4, the band the bass
        // arc is expected to set.
        assertEquals(4, Equali.equalizer.getBand(8000000));
        assertEquals(750, Equali.equalizer.getBandLevel((short) 4));
        assertEquals(150f, view(R.id.virtuknob).getRotation(), 0.01);
    }

    @Test
    public void theBalanceArcLowersOneSideOfThePlayingSong() throws Exception {
        open();
        // Playback starts first so the service has a player for the balance to act on.
        tap(R.id.play);
        // A quarter of the arc keeps the left side at 1 and halves the right; three quarters
        // mirror it.
        drag(R.id.volcntrl, 0.25);
        assertEquals(1f, shadowOf(Phone.service.mp).getLeftVolume(), 0.01);
        assertEquals(0.5f, shadowOf(Phone.service.mp).getRightVolume(), 0.01);
        drag(R.id.volcntrl, 0.75);
        assertEquals(0.5f, shadowOf(Phone.service.mp).getLeftVolume(), 0.01);
        assertEquals(1f, shadowOf(Phone.service.mp).getRightVolume(), 0.01);
    }

    @Test
    public void thePagerDoesNotSwipeWhileAnArcIsTouchedAndSwipesAfter() throws Exception {
        open();
        CustomViewPager pager = view(R.id.viewpager);
        pager.setCurrentItem(1, false);
        Phone.play(100);
        SeekArc arc = view(R.id.treble);
        // A DOWN on the treble arc, sent through the pager, reaches the arc and switches swiping
        // off, so the pager refuses the next move.
        pager.dispatchTouchEvent(touch(arc, pager, MotionEvent.ACTION_DOWN, 0.5));
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 100, 0)));
        // The UP ends the touch, which switches swiping back on in
        // CustomViewPager.dispatchTouchEvent.
        pager.dispatchTouchEvent(touch(arc, pager, MotionEvent.ACTION_UP, 0.5));

        // A fresh 100 px sideways drag is then taken by the pager again.
        pager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 5, 0));
        assertTrue(pager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 5, 0)));
    }

    @Test
    public void presetBandSliderAndPowerReachTheEqualizer() throws Exception {
        open();
        Spinner presets = view(R.id.presets);
        // Five presets are expected from the shadow equalizer.
        assertEquals(5, presets.getCount());
        presets.setSelection(2);
        Phone.play(100);
        assertEquals(2, Equali.equalizer.getCurrentPreset());
        ViewGroup bands = view(R.id.bands);
        // Child 1 is band 0's slider, since each slider follows its label; child 3 below is band
        // 1's.
        SeekBar first = (SeekBar) bands.getChildAt(1);
        assertEquals(3000, first.getMax());
        // Preset 2 puts band 0 at 600, shifted by the 1500 offset to 2100.
        assertEquals(600 + 1500, first.getProgress());

        CustomViewPager pager = view(R.id.viewpager);
        pager.setCurrentItem(2, false);
        Phone.play(100);
        // From 0.2 to 0.8 ends near progress 2400 of 3000, which is level 2400 - 1500 = 900; the
        // delta absorbs pixel rounding.
        slide((SeekBar) bands.getChildAt(3), 0.2f, 0.8f);
        assertEquals(900, Equali.equalizer.getBandLevel((short) 1), 30);
        // The pager stays on the equalizer page because the slider switched swiping off.
        assertEquals(2, pager.getCurrentItem());

        // Each click flips the equalizer and the stored power value together, 1 for off and 0 for
        // on.
        view(R.id.power).performClick();
        assertFalse(Equali.equalizer.getEnabled());
        assertEquals(1, new ConstantValues().getPower());
        view(R.id.power).performClick();
        assertTrue(Equali.equalizer.getEnabled());
        assertEquals(0, new ConstantValues().getPower());
    }
}
