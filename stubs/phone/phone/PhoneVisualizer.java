/*
 * Stand-in for the phone's visualizer engine: a capture-size range and rate, and a waveform made
 * from the samples of the WAV file that is playing at the player's position (silence otherwise).
 * Phone.play delivers a capture every 100 ms to each enabled visualizer.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class PhoneVisualizer extends ShadowVisualizer {
    static final List<PhoneVisualizer> live = new ArrayList<>();
    @RealObject
    private Visualizer visualizer;

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }

    @Override
    @Implementation
    protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate, boolean waveform, boolean fft) {
        live.add(this);
        return super.setDataCaptureListener(listener, rate, waveform, fft);
    }

    @Override
    @Implementation
    protected void native_release() {
        live.remove(this);
        super.native_release();
    }

    void capture() {
        if (visualizer.getEnabled()) {
            triggerDataCapture();
        }
    }

    /** Unsigned 8-bit samples of the first channel, as a phone's visualizer gives them. */
    @Override
    @Implementation
    protected int native_getWaveForm(byte[] waveform) {
        Arrays.fill(waveform, (byte) 128);
        MediaPlayer player = Phone.service == null ? null : Phone.service.mp;
        if (player == null || !player.isPlaying()) {
            return Visualizer.SUCCESS;
        }
        File song = Phone.files.get(shadowOf(player).getDataSource());
        try (RandomAccessFile in = new RandomAccessFile(song, "r")) {
            long[] f = Phone.wavFormat(song);
            int frame = (int) (f[0] * f[2] / 8);
            long at = (long) player.getCurrentPosition() * f[1] / 1000 * frame;
            byte[] data = new byte[waveform.length * frame];
            in.seek(f[3] + Math.min(at, Math.max(0, f[4] - data.length)));
            int read = Math.max(0, in.read(data));
            for (int i = 0; i < read / frame; i++) {
                // 16-bit samples are little-endian and signed: their high byte, moved up by 128.
                waveform[i] = f[2] == 16 ? (byte) (data[i * frame + 1] + 128) : data[i * frame];
            }
        } catch (IOException e) {
            return Visualizer.ERROR;
        }
        return Visualizer.SUCCESS;
    }
}
