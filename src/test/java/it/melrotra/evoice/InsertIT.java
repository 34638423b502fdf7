/*
 * Integration tests of the Insert command's recorder dialog. They check which buttons are enabled
 * before and after a take, recording with pause and resume, the confirmation on Cancel, replacing
 * a clip already on the slide, and the warning outside Impress. Speech made by the espeak-ng
 * command is played with paplay into the device named mic while recording. speech, record and
 * insertClip are also used by DocumentEventsIT. doc is a new presentation for each test and is
 * closed after it.
 */
package it.melrotra.evoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.star.awt.XWindow;
import com.sun.star.beans.XPropertySet;
import com.sun.star.drawing.XShape;
import com.sun.star.frame.XModel;
import com.sun.star.lang.XMultiServiceFactory;

import java.io.File;
import java.util.List;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class InsertIT {

    /**
     * The dispatch URL of the Insert command.
     */
    static final String INSERT = "it.melrotra.evoice.evoice:Insert";
    /**
     * The same folder as AudioFileHelper.getTempParent, where a never-saved document's clips are
     * written.
     */
    static final String TEMP_PARENT = new File(System.getProperty("java.io.tmpdir"), "eVoice").getPath();
    /**
     * Static so that DocumentEventsIT can fill it through speech before calling insertClip.
     */
    static File voice;
    /**
     * Replaced before each test and closed after it.
     */
    static XModel doc;

    @BeforeClass
    public static void start() throws Exception {
        Office.start();
        voice = speech();
    }

    @Before
    public void newPresentation() throws Exception {
        doc = Office.load("private:factory/simpress");
    }

    @After
    public void close() throws Exception {
        Office.close(doc);
    }

    /** About 5 s of speech, to play into the stand-in's microphone. */
    public static File speech() throws Exception {
        // Written under target relative to the working directory. waitFor makes sure the file is
        // complete before it is used; the exit status is not checked.
        File wav = new File("target/voice.wav");
        new ProcessBuilder("espeak-ng", "-w", wav.getPath(), "This is a test of the voice recorder, one two three four five six seven eight nine ten").start().waitFor();
        return wav;
    }

    /** How many of the 16-bit little-endian samples, from the byte offset from on, are loud. */
    public static int loud(byte[] samples, int from) {
        // Bytes are read in pairs, low byte first, and any odd last byte is skipped. For example,
        // B8 0B gives 3000, which does not count, while B9 0B gives 3001, which does. 00 80 gives
        // -32768, whose absolute value, taken as an int, also counts.
        int loud = 0;
        for (int i = from; i + 1 < samples.length; i += 2)
            if (Math.abs((short) ((samples[i] & 0xff) | samples[i + 1] << 8)) > 3000)
                loud++;
        return loud;
    }

    /** Records while speech is played into the microphone, then stops. */
    static void record(XWindow recorder) throws Exception {
        // Playback starts before Rec, so the speech overlaps the take.
        Process speaking = new ProcessBuilder("paplay", "-d", "mic", voice.getPath()).start();
        Office.press(recorder, "Rec");
        Office.until("recording", () -> Office.texts(recorder).contains("Recording..."));
        // Stop is pressed only after the whole clip has played.
        speaking.waitFor();
        Office.press(recorder, "Stop");
        Office.until("idle", () -> Office.texts(recorder).contains("Idle..."));
    }

    /** Records a clip through the Insert command and inserts it with Ok; returns its .wav. */
    static File insertClip(XModel doc) throws Exception {
        // The command runs on its own thread, which ends when the recorder closes.
        Thread command = Office.dispatch(doc, INSERT);
        XWindow recorder = Office.dialog("Recorder", "Rec");
        record(recorder);
        Office.press(recorder, "Ok");
        command.join(30000);
        List<String> urls = Office.mediaUrls(Office.currentPage(doc));
        assertEquals(1, urls.size());
        return new File(urls.get(0).substring("file://".length()));
    }

    @Test
    public void recordsTheVoiceAndInsertsItOnTheSlide() throws Exception {
        Thread command = Office.dispatch(doc, INSERT);
        XWindow recorder = Office.dialog("Recorder", "Rec");
        // Before any take, only Rec and Cancel may be enabled.
        for (String button : new String[] { "Play", "Stop", "Pause", "Ok" })
            assertFalse(button, Office.enabled(recorder, button));
        assertTrue(Office.enabled(recorder, "Rec") && Office.enabled(recorder, "Cancel"));

        Process speaking = new ProcessBuilder("paplay", "-d", "mic", voice.getPath()).start();
        // Timing starts just before Rec and ends just after Stop, so take is an upper bound on the
        // recorded length.
        long started = System.currentTimeMillis();
        Office.press(recorder, "Rec");
        Office.until("recording", () -> Office.texts(recorder).contains("Recording..."));
        // Pausing and resuming before the speech ends checks that the label goes Recording...,
        // Pause..., Recording....
        Office.press(recorder, "Pause");
        Office.until("pause", () -> Office.texts(recorder).contains("Pause..."));
        Office.press(recorder, "Pause");
        Office.until("recording again", () -> Office.texts(recorder).contains("Recording..."));
        speaking.waitFor();
        Office.press(recorder, "Stop");
        long take = System.currentTimeMillis() - started;
        Office.until("idle", () -> Office.texts(recorder).contains("Idle..."));
        assertTrue(Office.enabled(recorder, "Play") && Office.enabled(recorder, "Ok"));
        Office.press(recorder, "Ok");
        command.join(30000);
        assertFalse(command.isAlive());

        List<String> urls = Office.mediaUrls(Office.currentPage(doc));
        assertEquals(1, urls.size());
        File wav = new File(urls.get(0).substring("file://".length()));
        // A never-saved document's clip sits directly in the temp parent, with its .spx beside it.
        assertEquals(new File(TEMP_PARENT), wav.getParentFile());
        assertTrue(new File(TEMP_PARENT, wav.getName().replace(".wav", ".spx")).exists());
        AudioInputStream pcm = AudioSystem.getAudioInputStream(wav);
        double seconds = pcm.getFrameLength() / pcm.getFormat().getFrameRate();
        // the stand-in's line starts late, by up to about 2 s
        assertTrue("take " + take + " ms, clip " + seconds + " s", seconds > take / 1000.0 - 3 && seconds <= take / 1000.0 + 0.5);
        // More than 1000 samples above 3000 means speech was recorded, not silence.
        assertTrue("silence", loud(pcm.readAllBytes(), 0) > 1000);
    }

    @Test
    public void cancelAsksAndYesDiscardsTheTake() throws Exception {
        Thread command = Office.dispatch(doc, INSERT);
        XWindow recorder = Office.dialog("Recorder", "Rec");
        // The temp parent's names before the take, so that the take's new .spx can be told apart.
        List<String> before = List.of(new File(TEMP_PARENT).list());
        record(recorder);
        // Takes the first new .spx; if there is none, the array index throws.
        File take = new File(TEMP_PARENT).listFiles((dir, name) -> name.endsWith(".spx") && !before.contains(name))[0];
        Office.press(recorder, "Cancel");
        XWindow ask = Office.dialog("Warning...", "Discard audio?");
        // No keeps the recorder open and the take on disk.
        Office.press(ask, "No");
        Office.gone(ask);
        assertTrue(command.isAlive() && take.exists());
        Office.press(recorder, "Cancel");
        // Yes discards the take and ends the command without inserting anything.
        Office.press(Office.dialog("Warning...", "Discard audio?"), "Yes");
        command.join(30000);
        assertFalse(command.isAlive());
        assertFalse(take.exists());
        assertTrue(Office.mediaUrls(Office.currentPage(doc)).isEmpty());
    }

    @Test
    public void browseModePlaysTheClipAndANewTakeReplacesIt() throws Exception {
        File old = insertClip(doc);
        // a copy of its shape beside it, as a paste makes
        XShape copy = Office.qi(XShape.class, Office.qi(XMultiServiceFactory.class, doc).createInstance("com.sun.star.drawing.MediaShape"));
        // The copy points at the same clip, so two shapes share one file.
        Office.currentPage(doc).add(copy);
        Office.qi(XPropertySet.class, copy).setPropertyValue("MediaURL", "file://" + old.getPath());
        Thread command = Office.dispatch(doc, INSERT);
        XWindow recorder = Office.dialog("Recorder", "Rec");
        // An existing clip opens the recorder with Play and Ok enabled.
        assertTrue(Office.enabled(recorder, "Play") && Office.enabled(recorder, "Ok"));
        Office.press(recorder, "Play");
        Office.until("playing", () -> Office.texts(recorder).contains("Playing..."));
        Office.until("the end of the clip", () -> Office.texts(recorder).contains("Idle..."));

        Office.press(recorder, "Rec");
        // Recording over an existing clip first asks to delete it.
        Office.press(Office.dialog("Warning...", "Delete previous recording?"), "Yes");
        Office.until("recording", () -> Office.texts(recorder).contains("Recording..."));
        // About 3 s of whatever the input device carries.
        Thread.sleep(3000);
        Office.press(recorder, "Stop");
        Office.until("idle", () -> Office.texts(recorder).contains("Idle..."));
        Office.press(recorder, "Ok");
        command.join(30000);
        List<String> urls = Office.mediaUrls(Office.currentPage(doc));
        assertEquals(1, urls.size());
        // The page ends with a single media URL, and it is not the old file's.
        assertFalse(urls.get(0).endsWith(old.getName()));
        assertTrue(new File(urls.get(0).substring("file://".length())).exists());
    }

    /**
     * Dispatching Insert in a Writer document shows a warning, and Ok ends the command.
     */
    @Test
    public void warnsOutsideAnImpressDocument() throws Exception {
        XModel writer = Office.load("private:factory/swriter");
        try {
            Thread command = Office.dispatch(writer, INSERT);
            Office.press(Office.dialog("Warning...", "Not an Impress document!"), "Ok");
            command.join(30000);
            assertFalse(command.isAlive());
        } finally {
            Office.close(writer);
        }
    }
}
