package it.melrotra.evoice.audio;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import org.xiph.speex.AudioFileWriter;
import org.xiph.speex.OggSpeexWriter;
import org.xiph.speex.SpeexEncoder;

/**
 *  Recorder is the class that take sound data from audio line and store
 *  it to disk with Speex format
 *
 *
 */
public class Recorder extends Thread {

//  La registrazione è in corso?
  private volatile boolean running = false;
//  E' in pausa?
  private volatile boolean pause = false;

  private AudioFormat format;
  private FloatControl gainControl = null;
  private String targetFile;

  private RecorderListener rl;  
  private int packetNumber = 0;
  private int size = 0;

  /** 
   * @return running.
   */
    public boolean getRunning() {
      return running;
    }

    /**
     *  Constructor.
     * @param targetFile File sul quale salvare i dati registrati.
     * @param rl Listener degli errori di registrazione.
     */
  public Recorder(String targetFile, RecorderListener rl) throws LineUnavailableException{
	  this.format = AudioSettings.getAudioFormat();
      this.targetFile = targetFile;
      testHardware();  
      this.rl = rl;
  }

  public void recStart() {
    packetNumber = 0;
    size = 0;
    // running is set before the thread starts, so a recStop that comes before run still counts.
    running = true;
    pause = false;
    // A thread can be started only once, so each Recorder writes a single file.
    this.start();
  }

  /** 
   *  Stop recording.
   */
  public void recStop() {
    running = false;
  }

  /** 
   * Pause or resume recording.
   */
  public void recPause(){
    if (pause)
        pause = false;
      else
        pause = true;
  }
  
  /** 
   * Record.
   */
  @Override
  public void run() {
    TargetDataLine line = null;
    AudioFileWriter writer = null;

    try {
      DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
      line = (TargetDataLine) AudioSystem.getLine(info);
      line.open(format);
      line.start();
      // the control that the callers get is the capture line's
      if(line.isControlSupported(FloatControl.Type.MASTER_GAIN))
          gainControl = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);

      SpeexEncoder speexEncoder = new SpeexEncoder();
      speexEncoder.init(AudioSettings.SPEEX_MODE, AudioSettings.SPEEX_QUALITY, (int)AudioSettings.getSampleRate(), AudioSettings.getChannels());
      writer = new OggSpeexWriter(AudioSettings.SPEEX_MODE, (int)AudioSettings.getSampleRate(),
              AudioSettings.getChannels(), AudioSettings.SPEEX_NFRAMES, false);
      writer.open(this.targetFile);
      writer.writeHeader("Encoded with JSpeex");

      // temp holds both the raw PCM of one packet and the encoded output. It must fit
      // SPEEX_NFRAMES * pcmPacketSize bytes; with 160-sample mono frames, 2560 bytes fits 8
      // frames.
      byte[] temp = new byte[2560];
      // The factor 2 is the byte count of a 16-bit sample.
      int pcmPacketSize = 2 * AudioSettings.getChannels() * speexEncoder.getFrameSize();
      size= 0;
      packetNumber = 0;
      while (running) {
          // The line is read even while paused so it keeps draining; audio read during a pause is
          // dropped.
          line.read(temp, 0, AudioSettings.SPEEX_NFRAMES * pcmPacketSize);
          if (!pause){
          // Create packet
              for (int i = 0; i < AudioSettings.SPEEX_NFRAMES; i++) {
                  speexEncoder.processData(temp, (i * pcmPacketSize), pcmPacketSize);
                  // size counts raw PCM bytes fed to the encoder, not encoded bytes.
                  size+=pcmPacketSize;
              }

              // The encoded data overwrites temp from index 0, which is possible because every
              // frame has already been consumed.
              int encsize = speexEncoder.getProcessedData(temp, 0);
              if (encsize > 0) {
                  writer.writePacket(temp, 0, encsize);
                  packetNumber ++;
              }
          }
      }

      // The writer is closed before the line so the last packet reaches the file.
      writer.close();
      line.stop();
      line.close();

    }

    catch (LineUnavailableException e) {
        rl.error(e.getMessage());
    }
    catch (IOException e) {
    	try {
    		writer.close();
    	} catch (IOException ex) {
    		
    	}
    	line.stop();
        line.close();
        rl.error(e.getMessage());
    }
  }

  /** 
   * Test Hardware.
   */
  public void testHardware() throws LineUnavailableException {
      DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
      TargetDataLine targetLine = (TargetDataLine)AudioSystem.getLine(info);
      // The line is opened with a one-second buffer to check that the device accepts it.
      targetLine.open(format, (int)format.getSampleRate() * format.getFrameSize());

      //  Controllo che il dispositivo supporti la modifica del gain.
      if(targetLine.isControlSupported(FloatControl.Type.MASTER_GAIN))
          gainControl = (FloatControl) targetLine.getControl(FloatControl.Type.MASTER_GAIN);

          targetLine.close();
  }
  
  /** 
   * @return boolean of gainControl.
   */
  public boolean isGainControlSupported() {
    return gainControl!=null;
  }
  /**
   * @return type of gainControlSupported. 
   */
  public FloatControl getGainControl() {
    return gainControl;
  }
  
  /**
   * @return Return available packet number
   */
  public int getPacketNumber (){
	  return packetNumber;
  }
  
  /**
   * @return Return recording size in byte
   */
  public int getSize (){
	  return size;
  }
}
