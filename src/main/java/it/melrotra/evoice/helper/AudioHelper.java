package it.melrotra.evoice.helper;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.xiph.speex.spi.SpeexAudioFileReader;
import org.xiph.speex.spi.SpeexFormatConvertionProvider;

/**
 * Decodes the Ogg Speex clips into PCM .wav files with a 44-byte header. JSpeex's reader and
 * converter are called directly: inside LibreOffice, Java Sound's provider lookup does not see
 * the jar bundled in the extension.
 */
public class AudioHelper {

    public static void decode(String spxFile, String wavFile) throws IOException, UnsupportedAudioFileException {
        AudioInputStream speex = new SpeexAudioFileReader().getAudioInputStream(new File(spxFile));
        AudioInputStream pcm = new SpeexFormatConvertionProvider().getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, speex);
        try {
            AudioSystem.write(pcm, AudioFileFormat.Type.WAVE, new File(wavFile));
        } finally {
            pcm.close();
        }
    }

    /**
     * Decodes targetDir/NAME.spx into targetDir/NAME.wav for each name.
     */
    public static void decodeAll(String targetDir, Vector names) throws IOException, UnsupportedAudioFileException {
        Enumeration en = names.elements();
        while (en.hasMoreElements()) {
            String name = (String) en.nextElement();
            decode(new File(targetDir, name + ".spx").getPath(), new File(targetDir, name + ".wav").getPath());
        }
    }
}
