/*
 * Checks that ending LibreOffice deletes the temp parent directory: it creates that directory with
 * a clip in it, terminates the desktop and polls until the directory is gone.
 */
package it.melrotra.evoice;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Runs last: it ends LibreOffice. */
public class QuitIT {

    @Test
    public void quittingRemovesTheTempParent() throws Exception {
        Office.start();
        File parent = new File(InsertIT.TEMP_PARENT);
        parent.mkdirs();
        Files.write(new File(parent, "3.wav").toPath(), new byte[] { 1 });
        try {
            Office.desktop.terminate();
        } catch (com.sun.star.lang.DisposedException ex) {
            // the connection ends with the office
        }
        Office.until("the temp parent to go", () -> !parent.exists());
    }
}
