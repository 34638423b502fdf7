/*
 * Shows a modal information window with an image, a fixed multi-line notice and an OK button. show
 * builds everything through a DialogBuilder kept in a field, registers this object as the button's
 * listener, runs the dialog and then disposes it. actionPerformed reads the same field to end the
 * run, so it only works while show is in progress.
 */
package it.melrotra.evoice.ui;

import com.sun.star.awt.ActionEvent;
import com.sun.star.awt.TextAlign;
import com.sun.star.awt.XActionListener;
import com.sun.star.awt.XButton;
import com.sun.star.lang.EventObject;
import com.sun.star.uno.XComponentContext;

public class AboutDialog implements XActionListener {
    
    private static final String ABOUT_IMG = "eVoice.png";
    private static final String ABOUT_TITLE = "About ...";
    private DialogBuilder db;
    private String imageLocation;
    private XComponentContext context;

    public AboutDialog(XComponentContext context, String imageLocation) {
       
        this.imageLocation = imageLocation;
        this.context = context;
    }
    
    public void show() {
        
        try {

            db = new DialogBuilder(context, 100, 100, 200, 200, ABOUT_TITLE);
            // imageLocation is joined to the file name by plain concatenation, so it must already
            // end with whatever separator the name needs.
            db.addImage(imageLocation + ABOUT_IMG, "eVoice", 60, 10, 80, 80, false, (short) 0);

            String infoMessage = "Copyright (c) 2007-2008 Example Media Lab <http://media-lab.example/>\n\nThis program comes with ABSOLUTELY NO WARRANTY.\nThis is free software, and you are welcome\n" +
                    "to redistribute it under certain conditions.\nFor details, see GPLv3 <http://www.gnu.org/licenses/>\n\n" +
                    "This sofware includes code from the following project:\n" +
                    "JSpeex, Copyright (c) 1999-2004 Wimba S.A, All Rights Reserved.\n";

            db.addMultiLineLabel(infoMessage, "eVoiceText", 5, 80, 190, 100, TextAlign.CENTER);
            XButton button = db.addButton("Ok", "OkButton", 80, 180, 40, 14);
            button.setActionCommand("OK");
            // Registering this object routes the press to actionPerformed, whose endExecute call
            // closes the dialog and lets show go on to dispose.
            button.addActionListener(this);

            db.execute();
            db.dispose();

        } catch (Exception ex) {
        }
    }

    public void actionPerformed(ActionEvent ae) {
       
        if (ae.ActionCommand.compareTo("OK") == 0) {
            db.getDialog().endExecute();
            return;
        }
        
    }

    public void disposing(EventObject eo) {
    }
    
    
}
