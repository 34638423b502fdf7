/*
 * Runs AudioFileHelper with os.name set to Windows. Saving a clip leaves the document's bytes
 * untouched and leaves a temp copy pending. replaceTmp then lets the clip load back from the
 * document, and removeTmp clears the temp copy.
 */
package it.melrotra.evoice.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Windows rules, where an open document is locked, on plain files. */
public class AudioFileHelperTest {

    static {
        // Set in a static initializer so the value is in place before either test method reaches
        // AudioFileHelper.
        System.setProperty("os.name", "Windows 10");
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void onWindowsTheDocumentTakesItsClipsOnExit() throws Exception {
        File document = folder.newFile("talk.odp");
        // The document is a minimal zip whose only entry is an empty manifest.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(document))) {
            zip.putNextEntry(new ZipEntry("META-INF/manifest.xml"));
            zip.write("<manifest:manifest>\n</manifest:manifest>".getBytes(StandardCharsets.UTF_8));
        }
        File clips = folder.newFolder("clips");
        Files.write(new File(clips, "7.spx").toPath(), new byte[] { 7, 7 });
        byte[] before = Files.readAllBytes(document.toPath());

        assertTrue(AudioFileHelper.saveAudio(document.getPath(), new Vector<>(List.of("7")), clips.getPath()));
        AudioFileHelper.addTmpToList(document);
        // While the document counts as open, saving must not touch its bytes; tmpExists must
        // report the pending copy instead.
        assertArrayEquals("the open document was written", before, Files.readAllBytes(document.toPath()));
        assertTrue(AudioFileHelper.tmpExists());

        AudioFileHelper.replaceTmp();
        File out = folder.newFolder("out");
        // The id 7 is listed from the document, and 7.spx is extracted to out with its two bytes.
        assertEquals(List.of("7"), AudioFileHelper.loadAudio(document.getPath(), out.getPath(), null));
        assertArrayEquals(new byte[] { 7, 7 }, Files.readAllBytes(new File(out, "7.spx").toPath()));

        AudioFileHelper.removeTmp();
        assertFalse(AudioFileHelper.tmpExists());
        // The three entries are talk.odp, clips and out; a fourth would be a temp file left
        // behind.
        assertEquals("a temp file is left", 3, folder.getRoot().list().length);
    }
}
