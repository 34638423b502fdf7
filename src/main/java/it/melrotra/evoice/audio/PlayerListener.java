package it.melrotra.evoice.audio;

/**
 * An interface for listening events of {@link it.melrotra.evoice.audio.Player}.
 * @see Player
 */
public interface PlayerListener {
    /**
     * Receives the running total of PCM bytes played so far.
     */
    public void updateBar(int tot);
    /**
     * Called once when playback ends normally, by stopPlay or on an error.
     */
    public void finished();
}
