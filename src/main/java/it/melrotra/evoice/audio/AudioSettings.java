package it.melrotra.evoice.audio;

import javax.sound.sampled.AudioFormat;

/**
 * The one audio format of Recorder and Player: 16-bit signed little-endian PCM, mono, 8000 Hz,
 * encoded as narrowband Speex.
 */
public class AudioSettings {

    /** Narrowband mode: 160-sample frames at 8000 Hz. */
    public static final int SPEEX_MODE = 0;
    public static final int SPEEX_QUALITY = 8;
    /** Frames per Ogg packet; at most 8, the Recorder's buffer holds 8 mono frames. */
    public static final int SPEEX_NFRAMES = 1;

    private static final float SAMPLE_RATE = 8000f;
    private static final int SAMPLE_BITS = 16;
    private static final int CHANNELS = 1;

    public static AudioFormat getAudioFormat() {
        return new AudioFormat(SAMPLE_RATE, SAMPLE_BITS, CHANNELS, true, false);
    }

    public static float getSampleRate() {
        return SAMPLE_RATE;
    }

    public static int getChannels() {
        return CHANNELS;
    }
}
