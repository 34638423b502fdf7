package it.melrotra.evoice.audio;

/**
 * An interface for listening events of {@link it.melrotra.evoice.audio.Recorder}.
 * @see Recorder
 */
public interface RecorderListener {
	/**
	 * Receives the message of the IOException or LineUnavailableException that ended the recording.
	 */
	public void error(String label);
}
