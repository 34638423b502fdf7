/*
 * Offers two modal message windows that share one DialogBuilder field. showMessage shows an image,
 * a one-line label and an OK button wired to actionPerformed. showMessageArea shows the text in a
 * text area with a button added by addCancelButton. Each call replaces the field, so
 * actionPerformed acts on the dialog built most recently.
 */
package it.melrotra.evoice.ui;

import com.sun.star.awt.ActionEvent;
import com.sun.star.awt.TextAlign;
import com.sun.star.awt.XActionListener;
import com.sun.star.awt.XButton;
import com.sun.star.lang.EventObject;
import com.sun.star.uno.XComponentContext;

public class Dialogs implements XActionListener {

    private String imageLocation;
    private static final String EYE = "eye.jpg";
    private DialogBuilder db;

    public Dialogs(String imageLocation) {

        this.imageLocation = imageLocation;
    }

    public void showMessage(XComponentContext context, String title, String message) {

        try {

            db = new DialogBuilder(context, 100, 100, 150, 100, title);
            db.addImage(imageLocation + EYE, "eye", 50, 10, 50, 50, false, (short) 0);

            db.addLabel(message, "Label1", 10, 65, 130, 14, TextAlign.CENTER);
            XButton button = db.addButton("Ok", "OkButton", 50, 80, 50, 14);
            button.setActionCommand("OK");
            button.addActionListener(this);
            db.execute();
            db.dispose();

        } catch (Exception ex) {
        }
    }

    public void showMessageArea(XComponentContext context, String title, String message) {

        try {

            db = new DialogBuilder(context, 100, 100, 150, 150, title);
            db.addTextArea(message, "TA1", 10, 10, 130, 110, true);
            // No listener is registered here, so closing rests on the button added by
            // addCancelButton rather than on actionPerformed.
            db.addCancelButton("Ok", "OkButton", 50, 130, 50, 14);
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
