/*
 * Acts as a UNO protocol handler and as a document-event job for Impress audio. For the
 * "it.melrotra.evoice.evoice:" commands, queryDispatch hands back this same object, and dispatch
 * either opens the recorder dialog or shows the About box. execute reads the job's Environment,
 * filters on event type, model and event name, and then loads, saves, copies or removes the audio
 * files kept beside the document. Both paths read the static config and factories that the
 * constructor sets. Each new instance therefore replaces the values that all instances share.
 */
package it.melrotra.evoice;

import com.sun.star.beans.NamedValue;
import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.DispatchDescriptor;
import com.sun.star.frame.XDispatch;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStatusListener;
import com.sun.star.lang.XInitialization;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.lang.XSingleComponentFactory;
import com.sun.star.lib.uno.helper.Factory;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.registry.XRegistryKey;
import com.sun.star.task.XJob;
import com.sun.star.task.XJobExecutor;
import com.sun.star.uno.AnyConverter;
import com.sun.star.uno.Type;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.URL;

import it.melrotra.evoice.config.Configuration;
import it.melrotra.evoice.helper.AudioFileHelper;
import it.melrotra.evoice.helper.AudioHelper;
import it.melrotra.evoice.helper.ImpressHelper;
import it.melrotra.evoice.helper.OSHelper;
import it.melrotra.evoice.ui.AboutDialog;
import it.melrotra.evoice.ui.ErrorDialog;
import it.melrotra.evoice.ui.InfoDialog;
import it.melrotra.evoice.ui.RecorderDialog;
import it.melrotra.evoice.ui.WarningDialog;

import java.io.File;
import java.util.Vector;

/**
 * UNO component that handles the "it.melrotra.evoice.evoice:" commands Insert and About, and also
 * runs as a job on document events to load, save, copy and delete the audio kept beside Impress
 * documents.
 */
public final class EVoice extends WeakBase
	implements XServiceInfo, XDispatchProvider, XInitialization, XDispatch, XJobExecutor, XJob
{
	/**
	 * Context given to every helper and dialog call in dispatch and execute.
	 */
	private final XComponentContext xContext;
        /**
         * Set only by initialize from its first argument, so it stays null when initialize is
         * never called or gets an empty array.
         */
        private XFrame m_xFrame;
	/**
	 * The fully qualified class name; __getComponentFactory compares against it and registration
	 * writes it.
	 */
	private static final String m_implementationName = EVoice.class.getName();
	/**
	 * The only service name, so supportsService answers true for exactly this string.
	 */
	private static final String[] m_serviceNames = {
		"com.sun.star.frame.ProtocolHandler" };
        /**
         * Static and rebuilt in every constructor call, so the last instance created decides the
         * config that dispatch and execute use, including the image location passed to dialogs.
         */
        private static Configuration config;
        private static XMultiComponentFactory xMCF;
        private static XMultiServiceFactory xMSF;

    /**
     * Must run before dispatch or execute, because both read config and the static factories
     * assigned here.
     */
    public EVoice( XComponentContext context )
    {
        xContext = context;
        xMCF = context.getServiceManager();
        // Obtains the XMultiServiceFactory view of the same service manager object; both views go
        // to Configuration.
        xMSF = UnoRuntime.queryInterface(XMultiServiceFactory.class, xMCF);
        config=new Configuration(xContext, xMCF, xMSF);
    }

    /**
     * Returns null for any implementation name other than this class's, so the loader gets no
     * factory for names it does not own.
     */
    public static XSingleComponentFactory __getComponentFactory( String sImplementationName )
    {
            XSingleComponentFactory xFactory = null;

            if ( sImplementationName.equals( m_implementationName ) )
                    xFactory = Factory.createComponentFactory( EVoice.class, m_serviceNames );
            return xFactory;
    }

    public static boolean __writeRegistryServiceInfo( XRegistryKey xRegistryKey )
    {
        return Factory.writeRegistryServiceInfo( m_implementationName, m_serviceNames, xRegistryKey );
    }

    // com.sun.star.lang.XServiceInfo:
    public String getImplementationName()
    {
            return m_implementationName;
    }

    /**
     * Linear, case-sensitive scan of m_serviceNames; with one entry this is a single equals check.
     */
    public boolean supportsService( String sService )
    {
            int len = m_serviceNames.length;

            for( int i=0; i < len; i++)
            {
                    if (sService.equals(m_serviceNames[i]))
                            return true;
            }
            return false;
    }

    public String[] getSupportedServiceNames()
    {
            return m_serviceNames;
    }

    // com.sun.star.frame.XDispatchProvider:
    public XDispatch queryDispatch(URL aURL, String sTargetFrameName, int iSearchFlags)
    {
        // The else binds to the inner if, so a URL on another protocol returns null, and so does
        // any path other than Insert or About, e.g. ".evoice:Record". compareTo == 0 is exact
        // string equality.
        if ( aURL.Protocol.compareTo("it.melrotra.evoice.evoice:") == 0 )
            if ( aURL.Path.compareTo("Insert") == 0 )
                    return this;
            else if( aURL.Path.compareTo("About") == 0 )
                    return this;
        return null;
    }

    public XDispatch[] queryDispatches(DispatchDescriptor[] seqDescriptors)
    {
        // The result has one slot per descriptor in the same order, with null where queryDispatch
        // declines; an empty input gives an empty array.
        int nCount = seqDescriptors.length;
        XDispatch[] seqDispatcher = new XDispatch[seqDescriptors.length];
        for ( int i = 0; i < nCount; ++i )
            seqDispatcher[i] = queryDispatch( seqDescriptors[i].FeatureURL, seqDescriptors[i].FrameName, seqDescriptors[i].SearchFlags );
        return seqDispatcher;
    }

    // com.sun.star.lang.XInitialization:
    public void initialize(Object[] object) throws com.sun.star.uno.Exception
    {
        // An empty array leaves m_xFrame untouched; if the first element does not support XFrame,
        // queryInterface yields null.
        if (object.length > 0)
            m_xFrame = UnoRuntime.queryInterface(XFrame.class, object[0]);
    }

    // com.sun.star.frame.XDispatch:
    public void dispatch(URL aURL, PropertyValue[] aArguments)
    {
        // Same nested-if shape as queryDispatch: paths other than Insert and About, or another
        // protocol, make dispatch do nothing.
        if ( aURL.Protocol.compareTo("it.melrotra.evoice.evoice:") == 0 )
            if ( aURL.Path.compareTo( "Insert" ) == 0 )
            {   
                try{
                    // The Impress check runs first, so a non-Impress document never reaches
                    // currentDrawPage; each failed check shows one warning and returns.
                    if( !ImpressHelper.isImpressDocument(xContext) )    // generate warning
                    {
                        WarningDialog wd = new WarningDialog(xContext,config.getImageLocation(), "Not an Impress document!");
                        wd.show();
                        return;
                    }
                    if( ImpressHelper.currentDrawPage(xContext)==null ) // generate warning
                    {
                        WarningDialog wd = new WarningDialog(xContext, config.getImageLocation(), "View not supported!");
                        wd.show();
                        return;
                    }

                    // The directory where the current document's audio lives; both the media
                    // search and the recorder dialog use it.
                    String targetDir = AudioFileHelper.getTargetDir(xContext);

                    // An empty name means no media shape was matched, which selects record mode
                    // below.
                    String fileName = ImpressHelper.searchMediaShape(xContext, targetDir);

                    RecorderDialog rd;

                    if (fileName.isEmpty())
                    {
                        rd = new RecorderDialog(xContext, config, targetDir);    // create a new RecorderDialog in record mode

                    }
                    else    
                    {
                        // Browse mode needs both the WAV and SPX files; if either is missing, the
                        // dialog falls back to record mode even though a media shape was found.
                        File fWav = new File(targetDir, fileName+".wav");
                        File fSpx = new File(targetDir, fileName+".spx");
                        if ( fWav.exists() && fSpx.exists() )
                        {
                            // audio data size without the 44-byte WAV header
                            int size = (int) (fWav.length()) - 44;
                            // Worked example: a WAV file of 88244 bytes gives size 88244 - 44 =
                            // 88200 bytes of audio data.
                            rd = new RecorderDialog(xContext, config, targetDir, fileName, size); // Create a new RecorderDialog in browser mode
                        }
                        else
                            rd = new RecorderDialog(xContext, config, targetDir);    // create a new RecorderDialog in record mode
                    }

                    rd.show();  // show the RecorderDialog

                } catch (Exception ex){
                    // Any exception from the checks, the file lookups or dialog construction ends
                    // in this one dialog; the exception's own message is not shown.
                    ErrorDialog ed = new ErrorDialog(xContext, config.getImageLocation(), "Fatal!");
                    ed.show();
                }
                return;
            }
            else if( aURL.Path.compareTo( "About" ) == 0 )
            {
                // Runs only for the About path and needs no document checks.
                AboutDialog ad = new AboutDialog(xContext, config.getImageLocation());
                ad.show();
            }
    }

    /**
     * No status events are ever sent, so registered listeners receive nothing.
     */
    public void addStatusListener(XStatusListener xControl, URL aURL)
    {
    }
    public void removeStatusListener(XStatusListener xControl, URL aURL)
    {
    }

    // com.sun.star.task.XJobExecutor:
    public void trigger(String str)
    {
    }

    // com.sun.star.task.XJob:
    public Object execute(NamedValue[] lArgs) throws com.sun.star.lang.IllegalArgumentException, com.sun.star.uno.Exception
    {
        // If several arguments are named Environment, the last one wins.
        NamedValue[] environment = null;

        for (int i=0; i<lArgs.length; i++)
        {
            if ( lArgs[i].Name.compareTo("Environment") == 0 )
                environment = (NamedValue[]) AnyConverter.toArray( lArgs[i].Value );
        }

        // Defaults: an empty envType fails the DOCUMENTEVENT test, and an empty eventName is
        // caught by the later check.
        String envType="";
        XModel xmodel=null;
        String eventName="";
        // Unrecognised names are ignored, and a repeated name overwrites the earlier value.
        for (int i=0; i<environment.length; i++)
        {
            if ( environment[i].Name.compareTo("EnvType") == 0 )
                envType = (String) environment[i].Value;
            else if ( environment[i].Name.compareTo("Model") == 0 )
                xmodel = (XModel) AnyConverter.toObject( new Type(XModel.class), environment[i].Value);
            else if ( environment[i].Name.compareTo("EventName") == 0 )
                eventName = (String) environment[i].Value;
        }
        // Each early exit returns a one-element String array naming the reason, and no file work
        // happens.
        if ( envType.compareTo("DOCUMENTEVENT") != 0 )
            return new String[] { "It's not a DOCUMENTEVENT." };
        // OnCloseApp and onFirstVisibleTask may arrive without a model; the OnCloseApp branch
        // never touches xmodel. For example, a null model with an empty event name returns "xModel
        // not present." before the empty-name check is reached.
        if (xmodel==null && eventName.compareTo("OnCloseApp")!=0  && eventName.compareTo("onFirstVisibleTask")!=0)
            return new String[] { "xModel not present." };
        if (eventName.isEmpty())
            return new String[] { "Event type not present." };
        // The Impress test is evaluated before the two exemptions are checked, so it runs for
        // every event that gets this far.
        if (!(ImpressHelper.isImpressDocument(xmodel)) && eventName.compareTo("OnCloseApp")!=0  && eventName.compareTo("onFirstVisibleTask")!=0 )
           return new String[] { "It is not a Presentation Document." };

        try{
            Vector audioFiles;

            // Only documents with a non-empty URL load audio; a new, unsaved document skips this
            // branch and returns "Done.".
            if ( eventName.compareTo("onDocumentOpened") == 0 )
            {
                if (!ImpressHelper.getDocumentUrl(xmodel).isEmpty())
                {
                    String targetDir = AudioFileHelper.getTargetDir(xmodel);
                    // Order matters: the files are loaded from the decoded document path into
                    // targetDir, then decoded there, and only then are the media shapes pointed at
                    // them.
                    audioFiles = AudioFileHelper.loadAudio(Configuration.fileUrlDecode(ImpressHelper.getDocumentUrl(xmodel)), targetDir, config);
                    AudioHelper.decodeAll(targetDir, audioFiles);
                    if (!ImpressHelper.updateMediaUrls(xmodel, targetDir, audioFiles, config))
                    {
                        ErrorDialog ed = new ErrorDialog(xContext,config.getImageLocation(), "Error while updating shapes!");
                        ed.show();
                        // Only this failure returns a distinct result string; load or decode
                        // problems surface as exceptions and reach the catch below.
                        return new String[] { "Error while updating Media Shapes." };
                    }
                }
            }
            else if ( eventName.compareTo("OnSaveDone") == 0 )
            {
                String document = Configuration.fileUrlDecode(ImpressHelper.getDocumentUrl(xmodel));  // path to the document
                String targetDir = AudioFileHelper.getTargetDir(xmodel);
                // Media files referenced by the shapes are looked up in this document's target
                // directory.
                Vector files = ImpressHelper.searchMediaFiles(xmodel, targetDir);
                // A null or empty list skips both the save and the Windows notice.
                if(files != null && !files.isEmpty())
                {
                    // A failed save shows an error but does not stop the Windows notice that
                    // follows.
                    if ( !AudioFileHelper.saveAudio(document, files, targetDir) )
                    {
                        ErrorDialog ed = new ErrorDialog(xContext,config.getImageLocation(), "Cannot save audio!");
                        ed.show();
                    }
                    if( OSHelper.isWindows() )
                    {
                        InfoDialog id = new InfoDialog(xContext,config.getImageLocation(), "Impress file will be updated on exiting!");
                        id.show();
                    }
                }
            }
            else if ( eventName.compareTo("OnSaveAsDone") == 0 )
            {
                // A null result means no earlier temporary directory was found, and nothing is
                // copied or removed.
                String oldDir = ImpressHelper.searchTempDir(xmodel);
                if(oldDir != null)
                {
                    String document = Configuration.fileUrlDecode(ImpressHelper.getDocumentUrl(xmodel));  // path to the saved As document
                    // Files are looked up in the old directory, because the copy has not happened
                    // yet.
                    audioFiles = ImpressHelper.searchMediaFiles(xmodel, oldDir);    // get list of audio files
                    if (audioFiles!=null && !audioFiles.isEmpty())
                    {
                        String targetDir = AudioFileHelper.getTargetDir(xmodel);
                        System.gc();
                        // The audio is copied first, then the shapes are repointed, then it is
                        // saved into the new document. A failed copy shows a dialog and stops here,
                        // so the shapes keep pointing at the old files, which stay; any other
                        // failure shows a dialog, and the later steps still run.
                        if (!AudioFileHelper.copyAudio(oldDir, audioFiles, targetDir))   // copy audio files into the new temporary directory
                        {
                            ErrorDialog ed = new ErrorDialog(xContext,config.getImageLocation(), "Cannot copy audio!");
                            ed.show();
                            return new String[] { "Cannot copy audio." };
                        }

                        // Unlike the copy, a failed shape update only shows a dialog, and the save
                        // and cleanup still run.
                        if (!ImpressHelper.updateMediaUrls(xmodel, targetDir, audioFiles, config))
                        {
                            ErrorDialog ed = new ErrorDialog(xContext,config.getImageLocation(), "Error while updating shapes!");
                            ed.show();
                        }
                        if ( !AudioFileHelper.saveAudio(document, audioFiles, targetDir) )
                        {
                            ErrorDialog ed = new ErrorDialog(xContext,config.getImageLocation(), "Cannot save audio!");
                            ed.show();
                        }
                        // compare the old temporary directory to the temporary parent
                        if (oldDir.compareTo(AudioFileHelper.getTempParent()) == 0 )
                        {
                            // This cleans the shared parent itself, so only this document's listed
                            // files are deleted and other files there stay. A separate
                            // per-document directory is deleted whole in the else branch.
                            if ( !AudioFileHelper.removeTempfiles(oldDir, audioFiles) ) // remove only the old temporary files
                            {
                                ErrorDialog ed = new ErrorDialog(xContext,config.getImageLocation(), "Error removing tmp files!");
                                ed.show();
                            }
                        }
                        else
                        {
                            if( !AudioFileHelper.removeTempDir(new File(oldDir)) )  // remove the directory containing the old temporary files
                            {
                                ErrorDialog ed = new ErrorDialog(xContext,config.getImageLocation(), "Error removing tmp dir!");
                                ed.show();
                            }
                        }
                        // Only on Windows, the document path is registered; the OnCloseApp branch
                        // later applies and clears such registrations.
                        if( OSHelper.isWindows() )
                        {
                            File zipFile = new File(document);
                            AudioFileHelper.addTmpToList(zipFile);   // register the document to be updated on exiting
                            InfoDialog id = new InfoDialog(xContext,config.getImageLocation(), "Impress file will be updated on exiting!");
                            id.show();
                        }
                    }
                }
            }
            else if ( eventName.compareTo("OnUnload") == 0 )
            {
                // An empty URL means an unsaved document, so only its listed files are removed
                // from targetDir. A saved document's whole directory is removed in the else
                // branch.
                if (ImpressHelper.getDocumentUrl(xmodel).isEmpty())
                {
                    String targetDir = AudioFileHelper.getTargetDir(xmodel);
                    audioFiles = ImpressHelper.searchMediaFiles(xmodel, targetDir);
                    System.gc();
                    // A failure here shows a dialog but still returns "Done.", unlike the
                    // saved-document branch, which returns an error string.
                    if (!AudioFileHelper.removeTempfiles(targetDir, audioFiles))
                    {
                        ErrorDialog ed = new ErrorDialog(xContext,config.getImageLocation(), "Error removing tmp dir!");
                        ed.show();
                    }
                }
                else
                {
                    String targetDir = AudioFileHelper.getTargetDir(xmodel);
                    System.gc();
                    if (!AudioFileHelper.removeTempDir(new File(targetDir)))
                    {
                        ErrorDialog ed = new ErrorDialog(xContext,config.getImageLocation(), "Error removing tmp dir!");
                        ed.show();
                        return new String[] { "Error removing temp dir" };
                    }
                }
            }
            else if ( eventName.compareTo("OnCloseApp") == 0 )
            {
                // replaceTmp runs before removeTmp, and only on Windows when something was
                // registered.
                if( OSHelper.isWindows() && AudioFileHelper.tmpExists() )
                {
                    System.gc();
                    AudioFileHelper.replaceTmp();
                    AudioFileHelper.removeTmp();
                }
                // Runs on every platform whenever OnCloseApp arrives.
                AudioFileHelper.freeTempParent();
            }
        }catch (Exception ex){
            // Shows the exception's own message; execution then falls through and still returns
            // "Done.".
            ErrorDialog ed = new ErrorDialog(xContext,config.getImageLocation(), ex.getMessage());
            ed.show();
        }
        // Also returned for events with no branch, such as onFirstVisibleTask, and after a caught
        // exception.
        return new String[] { "Done." };
    }

}
