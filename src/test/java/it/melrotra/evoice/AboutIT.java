/*
 * Checks, in a running office, that the About command shows text crediting JSpeex and that
 * pressing Ok ends the command's thread.
 */
package it.melrotra.evoice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.star.awt.XWindow;
import com.sun.star.frame.XModel;

import org.junit.BeforeClass;
import org.junit.Test;

public class AboutIT {

    @BeforeClass
    public static void start() throws Exception {
        Office.start();
    }

    @Test
    public void aboutShowsItsTextAndOkClosesIt() throws Exception {
        XModel doc = Office.load("private:factory/simpress");
        try {
            Thread command = Office.dispatch(doc, "it.melrotra.evoice.evoice:About");
            XWindow about = Office.dialog("About ...", "Ok");
            assertTrue(String.join("\n", Office.texts(about)).contains("JSpeex, Copyright (c) 1999-2004 Wimba S.A"));
            Office.press(about, "Ok");
            // join gives up after 10 s, and isAlive then tells whether Ok ended the command.
            command.join(10000);
            assertFalse("About still open", command.isAlive());
        } finally {
            Office.close(doc);
        }
    }
}
