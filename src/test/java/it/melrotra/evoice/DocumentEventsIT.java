/*
 * Integration tests of what happens to clip files when an Impress presentation is saved, saved
 * under a new name, closed and reopened, and of the answers of the extension's job. twoClips
 * records clips through InsertIT.insertClip. storing and storeAs save on a daemon thread, so a
 * blocked save cannot hang the run. clips reads the media URLs of every slide back as files, and
 * assertStored opens the .odp as a zip to check its entries and manifest. folder and
 * InsertIT.voice are set once in start and used by every test.
 */
package it.melrotra.evoice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.star.awt.XWindow;
import com.sun.star.beans.NamedValue;
import com.sun.star.beans.PropertyValue;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XDrawPages;
import com.sun.star.drawing.XDrawPagesSupplier;
import com.sun.star.drawing.XDrawView;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStorable;
import com.sun.star.task.XJob;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.Test;

public class DocumentEventsIT {

    /**
     * A temp directory for the saved presentations, created once for the class.
     */
    static File folder;

    @BeforeClass
    public static void start() throws Exception {
        Office.start();
        // insertClip plays InsertIT.voice, so it must be set here too when this class runs alone.
        InsertIT.voice = InsertIT.speech();
        folder = Files.createTempDirectory("evoice-docs").toFile();
    }

    /** A never-saved presentation with a clip recorded on each of its two slides. */
    static XModel twoClips(List<File> clips) throws Exception {
        XModel doc = Office.load("private:factory/simpress");
        clips.add(InsertIT.insertClip(doc));
        XDrawPages pages = Office.qi(XDrawPagesSupplier.class, doc).getDrawPages();
        XDrawPage second = pages.insertNewByIndex(0);
        // The new slide is made current, so the second clip goes onto it rather than onto the
        // first slide.
        Office.qi(XDrawView.class, doc.getCurrentController()).setCurrentPage(second);
        clips.add(InsertIT.insertClip(doc));
        return doc;
    }

    /** The file's URL in LibreOffice's form, file:///path. */
    static String url(File file) {
        return file.toURI().toString().replace("file:/", "file:///");
    }

    /** Stores in a thread of its own, since a job's error dialog holds the store. */
    static Thread storing(XModel doc, File file) {
        Thread thread = new Thread(() -> {
            try {
                // Any failure is rethrown unchecked and ends the thread. The test never sees that
                // exception; it only checks whether the thread is still alive.
                Office.qi(XStorable.class, doc).storeAsURL(url(file), new PropertyValue[0]);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        // a store that a dialog holds must not hold the tests' end
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Waits up to 30 s and fails if the save is still running, for example because an error dialog
     * holds it.
     */
    static void storeAs(XModel doc, File file) throws Exception {
        Thread thread = storing(doc, file);
        thread.join(30000);
        assertFalse("the store waits", thread.isAlive());
    }

    /** The media URLs of every slide, as files. */
    static List<File> clips(XModel doc) throws Exception {
        List<File> clips = new ArrayList<>();
        XDrawPages pages = Office.qi(XDrawPagesSupplier.class, doc).getDrawPages();
        for (int i = 0; i < pages.getCount(); i++)
            for (String url : Office.mediaUrls(Office.qi(XDrawPage.class, pages.getByIndex(i))))
                clips.add(new File(url.substring("file://".length())));
        return clips;
    }

    /**
     * The text before the first dot, so 12.wav gives 12.
     */
    static String name(File clip) {
        return clip.getName().substring(0, clip.getName().indexOf('.'));
    }

    /** Checks that the package holds each clip's .spx, listed once in its manifest. */
    static void assertStored(File document, List<File> clips) throws Exception {
        try (ZipFile zip = new ZipFile(document)) {
            String manifest = new String(zip.getInputStream(zip.getEntry("META-INF/manifest.xml")).readAllBytes(), StandardCharsets.UTF_8);
            for (File clip : clips) {
                String entry = "eVoice/" + name(clip) + ".spx";
                assertTrue(entry, zip.getEntry(entry) != null);
                // Equal first and last positions allow at most one occurrence; the next check
                // requires at least one, so together they require exactly one.
                assertEquals(entry, manifest.indexOf(entry), manifest.lastIndexOf(entry));
                assertTrue(manifest.contains(entry));
            }
        }
    }

    /**
     * Saves under a new name, then saves again in place. It checks the package, closes the
     * presentation, moves the file and reopens it, and expects the same clips back in a folder
     * named after the new file.
     */
    @Test
    public void savedClipsComeBackWhenTheMovedPresentationOpens() throws Exception {
        List<File> recorded = new ArrayList<>();
        XModel doc = twoClips(recorded);
        File talk = new File(folder, "talk.odp");
        storeAs(doc, talk);
        // A second save of the same document must still leave each clip listed only once in the
        // manifest.
        Office.qi(XStorable.class, doc).store();
        List<File> clips = clips(doc);
        assertEquals(2, clips.size());
        assertStored(talk, clips);
        List<byte[]> sounds = new ArrayList<>();
        for (File clip : clips)
            sounds.add(Files.readAllBytes(clip.toPath()));
        // The document's own clip folder, which must be gone once the document is closed.
        File dir = clips.get(0).getParentFile();
        Office.close(doc);
        assertFalse("folder left after close", dir.exists());

        // A fresh parent folder and a new name, so the reopened document gets a clip folder
        // different from the one it had before.
        File moved = new File(Files.createTempDirectory(folder.toPath(), "moved").toFile(), "moved.odp");
        assertTrue(talk.renameTo(moved));
        XModel reopened = Office.load(url(moved));
        try {
            // Polls until every media URL points into a folder whose name ends with moved.odp and
            // the file there exists.
            Office.until("the clips unpacked and repointed", () -> clips(reopened).stream()
                    .allMatch(clip -> clip.getParent().endsWith("moved.odp") && clip.exists()));
            List<File> opened = clips(reopened);
            assertEquals(2, opened.size());
            for (int i = 0; i < 2; i++) {
                // The same base names and byte-identical sound as before the move, in slide order.
                assertEquals(name(clips.get(i)), name(opened.get(i)));
                assertArrayEquals(sounds.get(i), Files.readAllBytes(opened.get(i).toPath()));
            }
            Thread command = Office.dispatch(reopened, InsertIT.INSERT);
            XWindow recorder = Office.dialog("Recorder", "Rec");
            // With a clip already on the current slide, the recorder opens with Play enabled.
            assertTrue(Office.enabled(recorder, "Play"));
            Office.press(recorder, "Cancel");
            command.join(30000);
        } finally {
            Office.close(reopened);
        }
    }

    /**
     * A never-saved presentation keeps its clip in the temp parent. Saving it must move the clip
     * into the document's own folder and leave other files in the temp parent alone. A second save
     * under another name must move the clip again and remove the first folder.
     */
    @Test
    public void saveAsMovesTheClipsOfANeverSavedPresentation() throws Exception {
        // A file named like a clip, placed directly in the temp parent, that this document does
        // not own.
        File stranger = new File(InsertIT.TEMP_PARENT, "1.spx");
        Files.write(stranger.toPath(), new byte[] { 1 });
        XModel doc = Office.load("private:factory/simpress");
        try {
            File clip = InsertIT.insertClip(doc);
            File spx = new File(clip.getParent(), name(clip) + ".spx");
            // a URL's UTF-8 and plus sign
            File first = new File(folder, "première+1.odp");
            storeAs(doc, first);
            File moved = clips(doc).get(0);
            // After the save, the shape points into the document's folder, whose name ends with
            // première+1.odp.
            assertTrue(moved.getParent().endsWith(first.getName()) && moved.exists());
            assertStored(first, List.of(moved));
            // Neither the original .wav nor its .spx is left in the temp parent.
            assertFalse(clip.exists() || spx.exists());
            assertTrue("another document's clip was removed", stranger.exists());

            storeAs(doc, new File(folder, "second.odp"));
            assertTrue(clips(doc).get(0).exists());
            assertFalse("the old document's folder is left", moved.getParentFile().exists());
        } finally {
            Office.close(doc);
        }
    }

    /**
     * Blocks the copy made on save and expects an error dialog, after which the clip stays where
     * it was and the shape still points to it.
     */
    @Test
    public void saveAsKeepsTheClipsWhereTheyCannotBeCopied() throws Exception {
        XModel doc = Office.load("private:factory/simpress");
        try {
            File clip = InsertIT.insertClip(doc);
            // a folder in the place of the clip's copy
            File kept = new File(folder, "kept.odp");
            // The path is built the way AudioFileHelper.getTargetDir names a folder: hex hash of
            // the parent path, a dash, then the file name. A non-empty directory named NAME.spx
            // cannot be replaced by Files.copy, so the copy fails.
            new File(InsertIT.TEMP_PARENT, Integer.toHexString(folder.getPath().hashCode()) + "-kept.odp/" + name(clip) + ".spx/x").mkdirs();
            Thread store = storing(doc, kept);
            // The save thread is held by this dialog and can only finish after Ok.
            Office.press(Office.dialog("Error...", "Cannot copy audio!"), "Ok");
            store.join(30000);
            assertFalse(store.isAlive());
            assertTrue(clip.exists());
            assertEquals(List.of(clip), clips(doc));
        } finally {
            Office.close(doc);
        }
    }

    /**
     * Closing a never-saved presentation deletes its .wav and .spx but leaves the unrelated 2.wav
     * in the temp parent.
     */
    @Test
    public void closingANeverSavedPresentationRemovesOnlyItsClips() throws Exception {
        File stranger = new File(InsertIT.TEMP_PARENT, "2.wav");
        Files.write(stranger.toPath(), new byte[] { 1 });
        XModel doc = Office.load("private:factory/simpress");
        File clip = InsertIT.insertClip(doc);
        Office.close(doc);
        assertFalse(clip.exists() || new File(clip.getParent(), name(clip) + ".spx").exists());
        assertTrue(stranger.exists());
    }

    /**
     * Creates the job service and passes the given values as the Environment argument. It returns
     * the first string of the array the job gives back.
     */
    static String answer(NamedValue... environment) throws Exception {
        XJob job = Office.qi(XJob.class, Office.create("it.melrotra.evoice.EVoice"));
        return ((String[]) job.execute(new NamedValue[] { new NamedValue("Environment", environment) }))[0];
    }

    /**
     * Each call leaves out or changes one value, so the answer shows which check turned it down.
     * An Impress model with an event name, here OnFocus, answers Done.
     */
    @Test
    public void theJobAnswersWhatItWasGiven() throws Exception {
        XModel impress = Office.load("private:factory/simpress");
        XModel writer = Office.load("private:factory/swriter");
        try {
            NamedValue event = new NamedValue("EnvType", "DOCUMENTEVENT");
            assertEquals("It's not a DOCUMENTEVENT.", answer(new NamedValue("EnvType", "DISPATCH")));
            assertEquals("xModel not present.", answer(event, new NamedValue("EventName", "OnSaveDone")));
            assertEquals("Event type not present.", answer(event, new NamedValue("Model", impress)));
            assertEquals("It is not a Presentation Document.", answer(event, new NamedValue("Model", writer), new NamedValue("EventName", "OnSaveDone")));
            assertEquals("Done.", answer(event, new NamedValue("Model", impress), new NamedValue("EventName", "OnFocus")));
        } finally {
            // Both documents are closed even when an assertion fails.
            Office.close(writer);
            Office.close(impress);
        }
    }
}
