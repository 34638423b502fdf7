/*
 * Shows a modal warning box built with DialogBuilder: a warning image, the message label and one
 * Ok button. This same object listens for the button's "OK" command and ends the dialog, so show
 * can then dispose it.
 */
package it.melrotra.evoice.ui;

import com.sun.star.awt.ActionEvent;
import com.sun.star.awt.TextAlign;
import com.sun.star.awt.XActionListener;
import com.sun.star.awt.XButton;
import com.sun.star.lang.EventObject;
import com.sun.star.uno.XComponentContext;

public class WarningDialog  implements XActionListener{
	
    private DialogBuilder db;
    private String imageLocation;
    private XComponentContext context;
    private String message;

    private static final String WARNING_IMG = "messagebox_warning.png";
    private static final String WARNING_TITLE = "Warning...";
    
    public WarningDialog(XComponentContext context, String imageLocation,String message){
        this.imageLocation = imageLocation;
        this.context = context;
        this.message=message;
    }
    
    public void show(){
		
        try{
        	db = new DialogBuilder(context, 100, 100, 150, 52,WARNING_TITLE);
        	
            // No separator is added between imageLocation and the image file name, so
            // imageLocation must already end with one.
            db.addImage(imageLocation+WARNING_IMG,
            		"Warning", 3, 3, 32, 32, false, (short)0);
            
            db.addLabel(message, "Label1", 40, 13, 110, 14, TextAlign.LEFT);
            		
            XButton button = db.addButton("Ok", "OkButton", 50, 35, 50, 14);
            button.setActionCommand("OK");            
            button.addActionListener(this);
            db.execute();
            db.dispose();
        }catch(Exception ex){
        }
    }
    
    public void actionPerformed( ActionEvent ae )
    {
        // Only the exact command "OK" set in show closes the dialog; any other command is ignored.
        if( ae.ActionCommand.compareTo("OK") == 0 ){
            db.getDialog().endExecute();
        }
    }
    
    public void disposing( EventObject eo )
    {
    }	

}
