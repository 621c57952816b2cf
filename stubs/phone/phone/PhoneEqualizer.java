/*
 * Stand-in for the phone's equalizer engine: five bands with their centre frequencies and ranges,
 * levels from -1500 to 1500 millibels, the band that holds a frequency, and a few presets whose
 * use sets the band levels. What the app sets is kept by Robolectric's ShadowAudioEffect.
 */
package phone;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

@Implements(Equalizer.class)
public class PhoneEqualizer extends ShadowEqualizer {
    /** Band centres and upper edges in milliHertz. */
    static final int[] CENTRES = {60000, 230000, 910000, 3600000, 14000000};
    static final int[] EDGES = {120000, 460000, 1800000, 7000000, 20000000};
    static final String[] PRESETS = {"Normal", "Classical", "Dance", "Flat", "Rock"};
    static final short[][] PRESET_LEVELS = {
            {300, 0, 0, 0, 300}, {500, 300, -200, 400, 400}, {600, 0, 200, 400, 100},
            {0, 0, 0, 0, 0}, {500, 300, -100, 300, 500}};

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        ByteBuffer key = parameter.duplicate().order(ByteOrder.nativeOrder());
        int param = key.getInt(0);
        int arg = key.limit() >= 8 ? key.getInt(4) : 0;
        // Band count, level range, centre frequencies and preset names are fixed here, whereas on
        // a device the Equalizer reports whatever its audio-effect engine supplies.
        switch (param) {
            case Equalizer.PARAM_NUM_BANDS:
                return shorts((short) CENTRES.length);
            case Equalizer.PARAM_LEVEL_RANGE:
                return shorts((short) -1500, (short) 1500);
            case Equalizer.PARAM_BAND_LEVEL:
            case Equalizer.PARAM_CURRENT_PRESET:
                return shorts((short) 0);
            case Equalizer.PARAM_CENTER_FREQ:
                return ints(CENTRES[arg]);
            case Equalizer.PARAM_BAND_FREQ_RANGE:
                return ints(arg == 0 ? 0 : EDGES[arg - 1], EDGES[arg]);
            case Equalizer.PARAM_GET_BAND:
                short band = 0;
                while (band < EDGES.length - 1 && arg > EDGES[band]) {
                    band++;
                }
                return shorts(band);
            case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                return shorts((short) PRESETS.length);
            case Equalizer.PARAM_GET_PRESET_NAME:
                return Optional.of(ByteBuffer.wrap((PRESETS[arg] + "\0").getBytes()));
            default:
                return super.getDefaultParameter(parameter);
        }
    }

    /** Using a preset sets its band levels. */
    @Override
    @Implementation
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        // In this stub a preset is applied by writing its five stored band levels one by one. On a
        // device the engine sets the levels itself.
        int status = super.native_setParameter(psize, param, vsize, value);
        if (AudioEffect.byteArrayToInt(param) == Equalizer.PARAM_CURRENT_PRESET) {
            short[] levels = PRESET_LEVELS[AudioEffect.byteArrayToShort(value)];
            for (int band = 0; band < levels.length; band++) {
                byte[] key = AudioEffect.concatArrays(AudioEffect.intToByteArray(Equalizer.PARAM_BAND_LEVEL),
                        AudioEffect.intToByteArray(band));
                super.native_setParameter(key.length, key, 2, AudioEffect.shortToByteArray(levels[band]));
            }
        }
        return status;
    }

    private static Optional<ByteBuffer> shorts(short... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 2).order(ByteOrder.nativeOrder());
        for (short v : values) {
            b.putShort(v);
        }
        return Optional.of(ByteBuffer.wrap(b.array()));
    }

    private static Optional<ByteBuffer> ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4).order(ByteOrder.nativeOrder());
        for (int v : values) {
            b.putInt(v);
        }
        return Optional.of(ByteBuffer.wrap(b.array()));
    }
}
