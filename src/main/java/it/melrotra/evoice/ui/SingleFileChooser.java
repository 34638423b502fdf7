package it.melrotra.evoice.ui;

import com.sun.star.lang.XComponent;
import com.sun.star.lang.XInitialization;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.ui.dialogs.ExecutableDialogResults;
import com.sun.star.ui.dialogs.TemplateDescription;
import com.sun.star.ui.dialogs.XFilePicker;
import com.sun.star.ui.dialogs.XFilterManager;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * This class manages a single file dialog for selections/save.
 * 
 */
public class SingleFileChooser{
	
    public static final int FILE_SELECTED = 1;
    public static final int CANCEL = 0;
    
    
    /**
     * Static, so every instance shares the last directory used. It stays empty until the first
     * successful selection, and until then the picker opens in its own default directory.
     */
    private static String lastLocation = "";
    
    private XComponentContext context;
    /**
     * Null until a selection succeeds. A later cancel does not clear it, so it keeps the previous
     * selection.
     */
    private String selectedFile;
    
    public SingleFileChooser(XComponentContext context){
        this.context = context;
    }
    
    /**
     * Opens a dialog to select the file.
     * 
     * @param title the dialog name
     * @param desc the filter description
     * @param ext the filter pattern
     * @return FILE_SELECTED if a file was chosen, CANCEL otherwise
     */
    public int showOpenDialog(String title,String desc,String ext){
        // A UNO exception is printed and reported as CANCEL. Other exceptions are not caught here.
        try {
            // get the service manager from the given context
            XMultiComponentFactory factory = context.getServiceManager();
            
            // create a service object from which you query the file
            // picker interface
            Object  obj = factory.createInstanceWithContext("com.sun.star.ui.dialogs.FilePicker",context);
            XFilterManager filterManager = UnoRuntime.queryInterface(XFilterManager.class, obj);
            // The filter has to be added before execute so the dialog shows it.
            filterManager.appendFilter(desc, ext);
            XFilePicker filePicker = UnoRuntime.queryInterface(XFilePicker.class, obj);
            
            filePicker.setTitle(title);
            filePicker.setMultiSelectionMode(false);
            if(lastLocation.length() >0)
                filePicker.setDisplayDirectory(lastLocation);
            
            // execute it
            short result = filePicker.execute();
            
            // check result
            if(result == ExecutableDialogResults.OK){
                String[] files = filePicker.getFiles();
                // Only exactly one returned file counts. Any other count falls through, disposes
                // the picker and returns CANCEL.
                if(files.length == 1){
                    // Remembered for the next dialog opened by any instance.
                    lastLocation = filePicker.getDisplayDirectory();
                    // The picker is disposed before the path is translated, which may throw, and
                    // before returning, since this early return skips the dispose call below.
                    dispose(obj);
                    selectedFile = translatePath(files[0]);
                    return FILE_SELECTED;
                }   
            }
            
            dispose(obj);// gracefully close window
            
        }catch(com.sun.star.uno.Exception e){
            e.printStackTrace();
        }
        return CANCEL;
    }
    
    /**
     * Returns the selected file or null
     * @return the selected file or null
     */
    public String getSelectedFile(){
        return selectedFile;
    }
    
    /**
     * Converts a file URI into an absolute path. Input that is not valid URI syntax is returned
     * unchanged. A valid URI that is not an absolute file URI makes new File throw
     * IllegalArgumentException, which propagates to the caller.
     */
    protected String translatePath(String path){
        try {
            URI uri = new URI(path);
            File f = new File(uri);
            return f.getAbsolutePath();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return path;
    }
    
    /**
     * Opens a dialog to save the file.
     * 
     * @param title the dialog name
     * @return FILE_SELECTED if a file was chosen, CANCEL otherwise
     */
    public int showSaveDialog(String title){
        try{
            XMultiComponentFactory factory = context.getServiceManager();
            Object obj = factory
                    .createInstanceWithContext("com.sun.star.ui.dialogs.FilePicker",context);
            // Initialization comes right after creation, before filters, title or execute are set
            // on the picker.
            XInitialization init = UnoRuntime.queryInterface(XInitialization.class,obj);
            // Use this short value to create a File Save Picker
            init.initialize(new Short[]{TemplateDescription.FILESAVE_SIMPLE});
            // now add a filter showing all files
            XFilterManager filterManager = UnoRuntime.queryInterface(XFilterManager.class, obj);
            // This overload always offers a single filter that matches all files.
            filterManager.appendFilter("All files (*.*)", "*.*");
            XFilePicker filePicker = UnoRuntime.queryInterface(XFilePicker.class, obj);
            
            filePicker.setTitle(title);
            filePicker.setMultiSelectionMode(false);
            if(lastLocation.length() >0)
                filePicker.setDisplayDirectory(lastLocation);    
            // execute it
            short result = filePicker.execute();
            
            // check result
            if(result == ExecutableDialogResults.OK){
                String[] files = filePicker.getFiles();
                if(files.length == 1){
                    lastLocation = filePicker.getDisplayDirectory();
                    dispose(obj);
                    selectedFile = translatePath(files[0]);
                    return FILE_SELECTED;
                }
            }
            
            dispose(obj);// gracefully close window
            
        }catch(Exception e){
            e.printStackTrace();
        }
        return CANCEL;
    }    
    
    /**
     * Opens a dialog to save the file.
     * 
     * @param title the dialog name
     * @param desc the filter description
     * @param ext the filter pattern
     * @return FILE_SELECTED if a file was chosen, CANCEL otherwise
     */
    public int showSaveDialog(String title,String desc,String ext){
        // Same flow as the other save dialog, but the caller supplies the filter.
        try{
            XMultiComponentFactory factory = context.getServiceManager();
            Object obj = factory
                    .createInstanceWithContext("com.sun.star.ui.dialogs.FilePicker",context);
            XInitialization init = UnoRuntime.queryInterface(XInitialization.class,obj);
            // Use this short value to create a File Save Picker
            init.initialize(new Short[]{TemplateDescription.FILESAVE_SIMPLE});
            // now add the given filter
            XFilterManager filterManager = UnoRuntime.queryInterface(XFilterManager.class, obj);
            filterManager.appendFilter(desc, ext);
            XFilePicker filePicker = UnoRuntime.queryInterface(XFilePicker.class, obj);
            
            filePicker.setTitle(title);
            filePicker.setMultiSelectionMode(false);
            if(lastLocation.length() >0)
                filePicker.setDisplayDirectory(lastLocation);    
            
            // execute it
            short result = filePicker.execute();
            
            // check result
            if(result == ExecutableDialogResults.OK){
                String[] files = filePicker.getFiles();
                if(files.length == 1){
                    lastLocation = filePicker.getDisplayDirectory();
                    dispose(obj);
                    selectedFile = translatePath(files[0]);
                    return FILE_SELECTED;
                }
            }
            
            dispose(obj);// gracefully close window
            
        }catch(Exception e){
            e.printStackTrace();
        }
        return CANCEL;
    }           
    
    /**
     * Releases the picker's native dialog. Objects that do not support XComponent are left alone.
     */
    protected void dispose(Object obj){
        XComponent xComponent = 
            UnoRuntime.queryInterface(XComponent.class, obj);
        if(xComponent!=null)
            xComponent.dispose();
    }
    
    
}
