/*
 * Shows a small modal information window with an info image, the constructor's message as a
 * one-line left-aligned label, and an OK button. The layout matches the error window; only the
 * image file and the title differ. The DialogBuilder field is set by show and read by
 * actionPerformed to end the run.
 */
package it.melrotra.evoice.ui;

import com.sun.star.awt.ActionEvent;
import com.sun.star.awt.TextAlign;
import com.sun.star.awt.XActionListener;
import com.sun.star.awt.XButton;
import com.sun.star.lang.EventObject;
import com.sun.star.uno.XComponentContext;

public class InfoDialog implements XActionListener {

    private DialogBuilder db;
    private String imageLocation;
    private XComponentContext context;
    private String message;
    private static final String INFO_IMG = "messagebox_info.png";
    private static final String INFO_TITLE = "Info...";

    public InfoDialog(XComponentContext context, String imageLocation, String message) {

        this.imageLocation = imageLocation;
        this.context = context;
        this.message = message;
    }

    public void show() {

        try {
            db = new DialogBuilder(context, 100, 100, 150, 52, INFO_TITLE);
            db.addImage(imageLocation + INFO_IMG, "Info", 3, 3, 32, 32, false, (short) 0);
            db.addLabel(message, "Label1", 40, 13, 110, 14, TextAlign.LEFT);
            XButton button = db.addButton("Ok", "OkButton", 50, 35, 50, 14);
            button.setActionCommand("OK");
            button.addActionListener(this);
            db.execute();
            db.dispose();

        } catch (Exception ex) {
        }

    }

    public void actionPerformed(ActionEvent ae) {

        // compareTo returning 0 means the command equals "OK" exactly; any other command is
        // ignored and leaves the dialog open.
        if (ae.ActionCommand.compareTo("OK") == 0) {
            db.getDialog().endExecute();
            return;
        }
    }

    public void disposing(EventObject eo) {
    }
}
