package it.melrotra.evoice.config;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XHierarchicalPropertySet;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.uno.AnyConverter;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.XMacroExpander;

import it.melrotra.evoice.helper.OSHelper;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

/**
 * E-Voice configuration (read) editor
 */
public class Configuration {
	private static final String CONFIGURATION_SERVICE 			=   "com.sun.star.configuration.ConfigurationProvider"; 
	private static final String CONFIGURATION_READ_ONLY_VIEW 	=   "com.sun.star.configuration.ConfigurationAccess"; 
	private static final String CONFIGURATION_UPDATABLE_VIEW 	=   "com.sun.star.configuration.ConfigurationUpdateAccess"; 		
	private static final String ROOT_NODE 						=   "it.melrotra.evoice.EVoice"; 
	private static final String IMAGE_PROPERTY					=   "ImageLocation";
	
	private String 					imageLocation;
	private XComponentContext 		xContext;
	private XMultiComponentFactory 	xMCF;
    private XMultiServiceFactory 	xMSF;
	
	public Configuration (XComponentContext xContext, XMultiComponentFactory xMCF, XMultiServiceFactory xMSF) {
		try {

			// Getting all needed services from configuration manager.
			this.xContext = xContext;
			this.xMCF     = xMCF;
			this.xMSF     = xMSF;
	        // The configuration provider is taken from the service factory, and a read-only view
	        // is opened on it.
	        Object           obj  = this.xMSF.createInstance(CONFIGURATION_SERVICE);
	        XMultiServiceFactory xCP  = UnoRuntime.queryInterface(XMultiServiceFactory.class, obj) ;
	        
	        // Preparing parameters, which are necessary for creation of
	        // concrete view on configuration data. It will be path to its root as value of structure with name "nodepath"
	        PropertyValue       path       = new PropertyValue()                    ;
	                            // The "nodepath" argument makes ROOT_NODE the root of the view, so
	                            // property names are relative to it.
	                            path.Name  = "nodepath"                             ;
	                            path.Value = ROOT_NODE;                
	        Object[]            args       = new Object[1]                          ;
	                            args[0]    = path                                   ;

	        // Try to create concrete view.
	        Object                 root = xCP.createInstanceWithArguments(CONFIGURATION_READ_ONLY_VIEW, args)               ;
	        XHierarchicalPropertySet props = UnoRuntime.queryInterface(XHierarchicalPropertySet.class, root);
	        
	        Object value = props.getHierarchicalPropertyValue(IMAGE_PROPERTY);
	        
	        // A value that is not a string leaves imageLocation null.
	        if (AnyConverter.isString(value)) {
	        	imageLocation = demacrofyString(AnyConverter.toString(value));
	        }
	        
		} catch (com.sun.star.uno.Exception ex ) {
			// Any configuration failure is only printed, which also leaves imageLocation null.
			ex.printStackTrace();
		}
	}
	
	/**
	 * May return null if the property was missing or could not be read.
	 */
	public String getImageLocation() {
		return imageLocation;
	}
    	
	
	/**
	 * Converts a expanded string to a demacrotized normalized (remove . .. etc) uri
	 * @param sMacroString
	 * @return a demacrofied URI
	 */
	public String demacrofyString(String sMacroString) throws com.sun.star.lang.IllegalArgumentException {

		String sMacroPrefix   = "vnd.sun.star.expand:";
		String sPackagePrefix = "vnd.sun.star.pkg://";
		String sPureString = "";

		// ---- Expand the URL ----

		Object oBootstrap = null;
		try {
			oBootstrap = xMCF.createInstanceWithContext(
					"com.sun.star.configuration.bootstrap.BootstrapContext",
					xContext);
		} catch (com.sun.star.uno.Exception oException) {
			// If the bootstrap context cannot be created, the input is returned unchanged.
			return sMacroString;
		}
		XComponentContext xBootstrapCtx = UnoRuntime
				.queryInterface(XComponentContext.class, oBootstrap);
		// LibreOffice no longer serves that context; its own component context holds the expander.
		if (xBootstrapCtx == null)
			xBootstrapCtx = xContext;

		Object oExpander = xBootstrapCtx
				.getValueByName("/singletons/com.sun.star.util.theMacroExpander");

		XMacroExpander xExpander = UnoRuntime.queryInterface(
				XMacroExpander.class, oExpander);

		if (sMacroString.startsWith(sMacroPrefix)) {
			try {
				sPureString = xExpander.expandMacros(sMacroString);
				// The prefix is cut by its length after expansion, which relies on the expanded
				// string still starting with it.
				sPureString = sPureString.substring(sMacroPrefix.length());
				// Clean the URL (remove . and .. etc):
				URI oPureURI = new URI(sPureString);
				oPureURI = oPureURI.normalize();
				sPureString = oPureURI.toString();
			} catch (URISyntaxException oException) {
				return sMacroString;
			} catch (IllegalArgumentException oException) {
				return sMacroString;
			}
		} else if (sMacroString.startsWith(sPackagePrefix)) {
			// Find the inner URL:
			int iBorderIndex = sMacroString.length();
			if (sMacroString.indexOf('/', sPackagePrefix.length()) != -1) {
				iBorderIndex = sMacroString.indexOf('/', sPackagePrefix
						.length());
			}

			String sInnerURL = sMacroString.substring(sPackagePrefix.length(),
					iBorderIndex);
			String sOuterPath = sMacroString.substring(iBorderIndex);

			// clean the outer path:

			try {
				// First decode the URL, so that an outer path that is no URI leaves it decoded:
				sInnerURL = URLDecoder.decode(sInnerURL.replace("+", "%2B"), "UTF-8");

				// Second clean the URL (remove . and .. etc)... should be
				// enough...
				// TODO: But I am not sure!
				URI oOuterURI = new URI(sOuterPath);
				oOuterURI = oOuterURI.normalize();
				sOuterPath = oOuterURI.toString();
			} catch (URISyntaxException oException) {
				// do nothing
			} catch (UnsupportedEncodingException oException) {
			}

			// The sInnerURL can be macrofied too:
			if (sInnerURL.startsWith(sMacroPrefix)) {

				try {
					sInnerURL = xExpander.expandMacros(sInnerURL);
				} catch (IllegalArgumentException oException) {
					// we really doo nothing here...
				}
				sInnerURL = sInnerURL.substring(sMacroPrefix.length());
			}

			// The path is simple a jar path:
			sPureString = "jar:" + sInnerURL + "!" + sOuterPath;
		}

		// Input with neither prefix falls through to the initial empty string.
		return sPureString;
	}

	
	public static String fileUrlDecode(String in) throws UnsupportedEncodingException {
		String out;
		if (!in.startsWith("file:///")) {
			throw new IllegalArgumentException("not a file!");
		}
		// URLs are percent-encoded UTF-8, and a plus sign in them is itself, not a space
		out = URLDecoder.decode(in.replace("+", "%2B"), "UTF-8");
		if (OSHelper.isWindows()) {
			out = out.replace("file:///", "");
			out = out.replace('/', '\\');	
		} else if (OSHelper.isLinux()) {
			out = out.replace("file://", "");
		} else {
			// Operating systems other than Windows and Linux get null.
			return null;
		}

		return out;
	}
	

}
