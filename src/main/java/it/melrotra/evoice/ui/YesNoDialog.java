/*
 * Asks a yes/no question in a modal box built with DialogBuilder and keeps the answer for the
 * caller. show adds a warning image, the message and Yes and No buttons, with this object
 * listening to both. actionPerformed stores true or false from the button's action command and
 * ends the dialog, so show can dispose it. Callers read getResult only after show returns.
 */
package it.melrotra.evoice.ui;

import com.sun.star.awt.ActionEvent;
import com.sun.star.awt.TextAlign;
import com.sun.star.awt.XActionListener;
import com.sun.star.awt.XButton;
import com.sun.star.lang.EventObject;
import com.sun.star.uno.XComponentContext;

public class YesNoDialog  implements XActionListener{
	
    private DialogBuilder db;
    private String imageLocation;
    private XComponentContext context;
    private String message;
    /**
     * Starts false, so closing the dialog on the first show without pressing a button reads as No.
     * show never resets it, so a later show closed the same way keeps the earlier answer.
     */
    private boolean result=false;

    private static final String WARNING_PIC = "messagebox_warning.png";
    private static final String WARNING_TITLE = "Warning...";
    
    public YesNoDialog(XComponentContext context, String imageLocation,String message){
        this.imageLocation = imageLocation;
        this.context = context;
        this.message=message;
    }
    
    public void show(){
		
        try{
        	db = new DialogBuilder(context, 100, 100, 150, 52,WARNING_TITLE);
        	
            db.addImage(imageLocation+WARNING_PIC,"Warning", 3, 3, 32, 32, false, (short)0);
            
            db.addLabel(message, "Label1", 40, 13, 110, 14, TextAlign.LEFT);
            		
            XButton button = db.addButton("Yes", "YesButton", 30, 35, 40, 14);
            button.setActionCommand("YES");            
            button.addActionListener(this);
            
            button = db.addButton("No", "NoButton", 80, 35, 40, 14);
            button.setActionCommand("NO");            
            button.addActionListener(this);
            
            db.execute();
            db.dispose();
        }catch(Exception ex){
        }
    }
    
    public void actionPerformed( ActionEvent ae )
    {
        if( ae.ActionCommand.compareTo("YES") == 0 ){
            result=true;
            db.getDialog().endExecute();
        }else if( ae.ActionCommand.compareTo("NO") == 0 ){
            result=false;
            db.getDialog().endExecute();
        }
    }
    
    public void disposing( EventObject eo )
    {
    }	

    public boolean getResult(){
    	return result;
    }
}
