package it.melrotra.evoice.audio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.xiph.speex.spi.SpeexAudioFileReader;
import org.xiph.speex.spi.SpeexFormatConvertionProvider;

/**
 * Classe per l'ascolto di un file.
 * 
 */
public class Player extends Thread {

    private byte[] buffer;

    private AudioFormat format;
    private volatile boolean running = false;
    private volatile boolean pause = false;
    private FloatControl gainControl;
    private BooleanControl muteControl;
    private PlayerListener pl;
    private FileInputStream speexFile;
    private AudioInputStream  audiostr;


    /**
     *  Crea un player.
     *  @param targetFile File da ascoltare.
     *  @param pl Listener degli eventi di riproduzione.
     */
    public Player(String targetFile, PlayerListener pl) throws LineUnavailableException, FileNotFoundException,  UnsupportedAudioFileException, IOException {
        this.pl = pl;

        // The format must be set before testHardware, which opens a line with it.
        this.format = AudioSettings.getAudioFormat();
        testHardware();

        /*
         * Source                   -> Decoded by
         * --------------------------------------
         * 1) Speex File            -> SpeexAudioFileReader
         * 2) File AudioInputStream -> SpeexFormatConvertionProvider
         */

        // 1) Open file and get AudioInputStream
        File spxfile = new File(targetFile);
        this.speexFile = new FileInputStream(spxfile);

        SpeexAudioFileReader spxReader = new SpeexAudioFileReader();
        // The Speex reader parses the file, and the converter below turns it into signed PCM, the
        // only encoding the output line is given.
        AudioInputStream audioConv = spxReader.getAudioInputStream(speexFile);

        // 2) Convert to PCM AudioInputStream
        // with SpeexFormatConvertionProvider

        SpeexFormatConvertionProvider convert = new SpeexFormatConvertionProvider();

        this.audiostr = convert.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, audioConv);

    }

    /**
     * Lancio il thread che esegue la riproduzione.
     */
    public void play() {
        // A thread can be started only once, so each Player plays its file a single time; a second
        // play() throws IllegalThreadStateException.
        running = true;
        pause = false;
        start();
    }

    /**
     * Stoppo il player.
     */
    public void stopPlay() {
        running = false;
    }

    /**
     * Metto in pausa il player.
     */
    public void pausePlay() {
        if (pause)
            pause = false;
        else
            pause = true;
    }

    /**
     * Running.
     */
    @Override
    public void run() {
        SourceDataLine line = null;
        DataLine.Info info;
        try {
//          Dimensioni del buffer
            int bufferSize = (int)format.getSampleRate() * format.getFrameSize();
            buffer = new byte[bufferSize];
//          Preparo la linea all'utilizzo
            info = new DataLine.Info(SourceDataLine.class, format);
            line = (SourceDataLine)AudioSystem.getLine(info);
            line.open(format);
            line.start();
            // the controls that the callers get are the playing line's
            if(line.isControlSupported(FloatControl.Type.MASTER_GAIN))
                gainControl = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
            if(line.isControlSupported(BooleanControl.Type.MUTE))
                muteControl = (BooleanControl) line.getControl(BooleanControl.Type.MUTE);

            int count;
            int tot=0;

            while(running &&
                    ((count = audiostr.read(buffer, 0, buffer.length)) != -1)){
                // The block read before pausing is kept and written once pause is cleared; the
                // thread polls the flags every 100 ms, and stopPlay ends the pause too.
                while (pause && running){

                    try { sleep (100); } catch(InterruptedException ex){};
                }
                if (count > 0){
                    line.write(buffer, 0, count);
                }
                // tot counts decoded PCM bytes, not bytes of the Speex file.
                tot+=count;
                pl.updateBar(tot);
            }
//          Chiusura della linea
            line.drain();
            line.close();
            pl.finished();
        }

        catch (LineUnavailableException e) {
            pl.finished();
        }
        catch (IOException e) {
            line.drain();
            line.close();
            pl.finished();
        }
        finally {
            try { audiostr.close(); speexFile.close(); } catch (IOException e) {}
        }
    }

    public void testHardware() throws LineUnavailableException {
        // The line is opened only to find which controls it offers and is closed at once.
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, format, AudioSystem.NOT_SPECIFIED);
        SourceDataLine sourceLine = (SourceDataLine) AudioSystem.getLine(info);
        sourceLine.open();

        if(sourceLine.isControlSupported(FloatControl.Type.MASTER_GAIN))
            gainControl = (FloatControl) sourceLine.getControl(FloatControl.Type.MASTER_GAIN);

        if(sourceLine.isControlSupported(BooleanControl.Type.MUTE))
            muteControl = (BooleanControl) sourceLine.getControl(BooleanControl.Type.MUTE);


        sourceLine.close();
    }

    /**
     * True se il gain è supportato.
     * @return True se il gain è supportato.
     */
    public boolean isGainControlSupported() {
        return gainControl!=null;
    }

    /**
     * @return gainControl.
     */
    public FloatControl getGainControl() {
        return gainControl;
    }

    /**
     *  True se il mute è supportato.
     *  @return True se il mute è supportato.
     */
    public boolean isMuteControlSupported() {
        return muteControl!=null;
    }

    /**
     * @return muteControl.
     */
    public  BooleanControl getMuteControl() {
        return muteControl;
    }
}
