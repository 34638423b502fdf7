/*
 * These helpers work on a LibreOffice or OpenOffice Impress document through UNO. They reach it
 * either from a component context, through the Desktop service's current component, or from a
 * model passed in by the caller. The media-shape methods take draw pages, walk each page's shapes,
 * keep only those of type MediaShape, and read or rewrite their MediaURL property. The search and
 * delete methods that take a context look only at the page shown in the current view, while
 * searchMediaFiles, updateMediaUrls and searchTempDir visit every draw page of the model. Most
 * methods catch any exception and report it as false, null or an empty string, so callers must
 * check those values. Folder paths are switched to forward slashes on Windows before they are
 * compared with URLs.
 */
package it.melrotra.evoice.helper;

import com.sun.star.awt.Point;
import com.sun.star.awt.Size;
import com.sun.star.beans.Property;
import com.sun.star.beans.XPropertySet;
import com.sun.star.beans.XPropertySetInfo;
import com.sun.star.container.XIndexAccess;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XDrawPagesSupplier;
import com.sun.star.drawing.XDrawView;
import com.sun.star.drawing.XShape;
import com.sun.star.drawing.XShapes;
import com.sun.star.frame.XController;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XModel;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import it.melrotra.evoice.config.Configuration;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds only static methods and keeps no state, so each call looks up the desktop, model or pages
 * again and sees the document as it is at that moment.
 */
public class ImpressHelper {

    /**
     * Check whether the current frame is an Impress document.
     * @param xContext The component context.
     * @return true if it is, false otherwise.
     */
    public static boolean isImpressDocument(XComponentContext xContext) {
        try {
            // A new Desktop instance is requested on every call. If no document is open, or the
            // current component is not an XServiceInfo, queryInterface yields null and the call
            // below throws. The catch turns that into false.
            Object desktop = xContext.getServiceManager().createInstanceWithContext("com.sun.star.frame.Desktop", xContext);
            XDesktop xDesktop = UnoRuntime.queryInterface(XDesktop.class, desktop);
            XComponent document = xDesktop.getCurrentComponent();
            XServiceInfo xInfo = UnoRuntime.queryInterface(XServiceInfo.class, document);
            return xInfo.supportsService("com.sun.star.presentation.PresentationDocument");
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Check whether the given model is an Impress document.
     * @param xmodel the model to check.
     * @return true if it is, false otherwise.
     */
    public static boolean isImpressDocument(XModel xmodel) {
        try {
            // A null model, or one that does not offer XServiceInfo, leaves xInfo null. The
            // resulting NullPointerException is caught and reported as false.
            XServiceInfo xInfo = UnoRuntime.queryInterface(XServiceInfo.class, xmodel);
            return xInfo.supportsService("com.sun.star.presentation.PresentationDocument");
        } catch (Exception ex) {
            return false;
        }
    }

    public static XDrawPage currentDrawPage(XModel xmodel) {
        try {
            // The page comes from the view, not the model, so it is whichever slide the controller
            // currently shows. A controller without XDrawView makes queryInterface return null,
            // and the method returns null.
            XController xController = xmodel.getCurrentController();
            XDrawView xDrawview = UnoRuntime.queryInterface(XDrawView.class, xController);
            return xDrawview.getCurrentPage();
        } catch (Exception ex) {
            return null;
        }
    }

    public static XDrawPage currentDrawPage(XComponentContext xContext) {
        try {
            // getModel returns null on failure. The following call then throws, and the catch
            // returns null, so both failures look the same to the caller.
            XModel xmodel = getModel(xContext);
            XController xController = xmodel.getCurrentController();
            XDrawView xDrawview = UnoRuntime.queryInterface(XDrawView.class, xController);
            return xDrawview.getCurrentPage();
        } catch (Exception ex) {
            return null;
        }
    }

    public static XModel getModel(XComponentContext xContext) {
        try {
            // Uses the same desktop lookup as isImpressDocument. The result is null when the
            // current component does not implement XModel.
            Object desktop = xContext.getServiceManager().createInstanceWithContext("com.sun.star.frame.Desktop", xContext);
            XDesktop xDesktop = UnoRuntime.queryInterface(XDesktop.class, desktop);
            XComponent document = xDesktop.getCurrentComponent();
            return UnoRuntime.queryInterface(XModel.class, document);
        } catch (Exception ex) {
            return null;
        }
    }

    public static String getDocumentUrl(XComponentContext xContext) {
        // Null is returned both when no model is found and when getURL itself returns null, so a
        // null result does not say which case happened.
        XModel xmodel = getModel(xContext);
        if (xmodel != null) {
            return xmodel.getURL();
        }
        return null;
    }

    public static String getDocumentUrl(XModel xmodel) {
        if (xmodel != null) {
            return xmodel.getURL();
        }
        return null;
    }

    public static void addMediaShape(XModel xmodel, XDrawPage page, String mediaURL, String desc) throws com.sun.star.uno.Exception {
        // The shape is created by the document's own service factory, so xmodel must support
        // XMultiServiceFactory. Position and size are in the UNO drawing unit of 1/100 mm and are
        // fixed for every added shape. Exceptions are not caught here. If a later property fails,
        // the shape has already been added to the page.
        XMultiServiceFactory aFact = UnoRuntime.queryInterface( XMultiServiceFactory.class, xmodel);
        XShape aShape = UnoRuntime.queryInterface(
            XShape.class, aFact.createInstance("com.sun.star.drawing.MediaShape"));
        page.add( aShape );
        aShape.setPosition(new Point(25481,18496));
        aShape.setSize(new Size(1825, 1825));
        XPropertySet aShapeProp = UnoRuntime.queryInterface( XPropertySet.class, aShape );
        aShapeProp.setPropertyValue("MediaURL", mediaURL);
        aShapeProp.setPropertyValue("Description", desc);
    }

    public static String searchMediaShape(
      XComponentContext xContext, String targetDir) {
        // The loop never breaks, so when several shapes match, the name from the last matching
        // shape in page order is returned.
        String ret = "";
        String td = targetDir;
        // MediaURL values use forward slashes, so a Windows folder such as C:\tmp\ev must become
        // C:/tmp/ev before it can be found inside the URL.
        if (OSHelper.isWindows())
            td=td.replace('\\','/');
        try {
            XDrawPage current = currentDrawPage(xContext);
            if (current == null) return "";
          XShapes xShapes = UnoRuntime.queryInterface(XShapes.class, current);
          for (int i = 0; i < xShapes.getCount(); i++) {
            Object obj = xShapes.getByIndex(i);
            XShape shape = UnoRuntime.queryInterface(
              XShape.class, obj);
            XPropertySet asp = UnoRuntime.queryInterface(
              XPropertySet.class, shape);
            XPropertySetInfo aspi = asp.getPropertySetInfo();
            Property[] aProps = aspi.getProperties();
            if (shape.getShapeType().compareTo("com.sun.star.drawing.MediaShape") == 0) {
              for (int k = 0; k < aProps.length; k++) {
                if (aProps[k].Name.compareTo("MediaURL") == 0) {
                  String val = (String) asp.getPropertyValue(aProps[k].Name);
                  if (val.lastIndexOf(td) != -1) {
                    ret = val.substring(val.lastIndexOf(td)+td.length());
                    // If nothing after td contains a dot, indexOf gives -1. substring then throws,
                    // and the catch makes the whole method return an empty string.
                    ret = ret.substring(0, ret.indexOf("."));
                    if (ret.startsWith("/") || ret.startsWith("\\"))
                      ret = ret.substring(1);
                  }
                }
              }
            }
          }
          return ret;
        }
        catch(Exception ex) {
            return "";
        }
      }

      public static String deleteMediaShape(
        XComponentContext xContext, String targetDir) {
        // ret is never assigned again, so the method returns an empty string whether or not any
        // shape was removed. Only the page changes.
        String ret = "";
        String td = targetDir;
        if (OSHelper.isWindows())
            td=td.replace('\\','/');
        try {
          XDrawPage current = currentDrawPage(xContext);
          if (current == null) return "";
          XShapes xShapes = UnoRuntime.queryInterface(XShapes.class, current);
          for (int i = 0; i < xShapes.getCount(); i++) {
            Object obj = xShapes.getByIndex(i);
            XShape shape = UnoRuntime.queryInterface(
              XShape.class, obj);
            XPropertySet asp = UnoRuntime.queryInterface(
              XPropertySet.class, shape);
            XPropertySetInfo aspi = asp.getPropertySetInfo();
            Property[] aProps = aspi.getProperties();
            if (shape.getShapeType().compareTo("com.sun.star.drawing.MediaShape") == 0) {
              // After a removal the inner loop goes on reading properties of the removed shape's
              // array. Since MediaURL appears only once, there is no second match.
              for (int k = 0; k < aProps.length; k++) {
                if (aProps[k].Name.compareTo("MediaURL") == 0) {
                  String val = (String) asp.getPropertyValue(aProps[k].Name);
                  if (val.lastIndexOf(td) != -1) {
                    xShapes.remove(shape);
                    // the next shape has moved to this index
                    i--;
                  }
                }
              }
            }
          }
          return ret;
        }
        catch(Exception ex) {
            return "";
        }
      }

        /**
         * Gathers a name for each matching media shape on every page, in page order and then shape
         * order. Duplicates are kept. Any exception discards the names found so far and returns
         * null rather than a partial list.
         */
        public static Vector searchMediaFiles(XModel xmodel, String targetDir) {
            Vector ret = new Vector();
            try {
                String td = targetDir;
                if (OSHelper.isWindows())
                    td=td.replace('\\','/');
                XDrawPagesSupplier xDPS =
                    UnoRuntime.queryInterface(
                      XDrawPagesSupplier.class, xmodel);
                XIndexAccess xIDP = UnoRuntime.queryInterface(
                  XIndexAccess.class, xDPS.getDrawPages());
                // The page count is read once. This is fine here because nothing is added or
                // removed while the pages are walked.
                int nop = xIDP.getCount();
                for (int j=0;j<nop;j++) {
                    XDrawPage current =
                        UnoRuntime.queryInterface(
                          XDrawPage.class, xIDP.getByIndex(j));
                    if (current != null) {
                      XShapes xShapes = UnoRuntime.queryInterface(XShapes.class, current);
                      for (int i = 0; i < xShapes.getCount(); i++) {
                        Object obj = xShapes.getByIndex(i);
                        XShape shape = UnoRuntime.queryInterface(
                          XShape.class, obj);
                        XPropertySet asp = UnoRuntime.queryInterface(
                          XPropertySet.class, shape);
                        XPropertySetInfo aspi = asp.getPropertySetInfo();
                        Property[] aProps = aspi.getProperties();
                        if (shape.getShapeType().compareTo("com.sun.star.drawing.MediaShape") == 0) {
                          for (int k = 0; k < aProps.length; k++) {
                            if (aProps[k].Name.compareTo("MediaURL") == 0) {
                              String val = (String) asp.getPropertyValue(aProps[k].Name);
                              if (val.lastIndexOf(td) != -1) {
                                // Same extraction as in searchMediaShape: text after the last
                                // occurrence of td, up to the first dot, with one leading slash
                                // removed.
                                String fname = val.substring(val.lastIndexOf(td)+td.length());
                                fname = fname.substring(0, fname.indexOf("."));
                                if (fname.startsWith("/") || fname.startsWith("\\"))
                                  fname = fname.substring(1);
                                ret.add(fname);
                              }
                            }
                          }
                        }
                      }
                    }
                }
                return ret;
            } catch (Exception ex) {
                return null;
            }
        }
        
        /**
         * Rewrites the MediaURL of every media shape whose file is named after one of the audioFiles
         * names so that it points to targetDir/name.wav. Shapes updated before an exception stay updated
         * even though the method returns false.
         */
        public static boolean updateMediaUrls(XModel xmodel, String targetDir, Vector audioFiles, Configuration config) {
            try {
                XDrawPagesSupplier xDPS =
                    UnoRuntime.queryInterface(
                      XDrawPagesSupplier.class, xmodel);
                XIndexAccess xIDP = UnoRuntime.queryInterface(
                  XIndexAccess.class, xDPS.getDrawPages());
                int nop = xIDP.getCount();
                for (int j=0;j<nop;j++) {
                    XDrawPage current =
                        UnoRuntime.queryInterface(
                          XDrawPage.class, xIDP.getByIndex(j));
                    if (current != null) {
                      XShapes xShapes = UnoRuntime.queryInterface(
                        XShapes.class, current);
                      for (int i = 0; i < xShapes.getCount(); i++) {
                        Object obj = xShapes.getByIndex(i);
                        XShape shape = UnoRuntime.queryInterface(
                          XShape.class, obj);
                        XPropertySet asp = UnoRuntime.queryInterface(
                          XPropertySet.class, shape);
                        XPropertySetInfo aspi = asp.getPropertySetInfo();
                        Property[] aProps = aspi.getProperties();
                        if (shape.getShapeType().compareTo("com.sun.star.drawing.MediaShape") == 0) {
                          for (int k = 0; k < aProps.length; k++) {
                            if (aProps[k].Name.compareTo("MediaURL") == 0) {
                              // val is read once, so every audio file name is tested against the
                              // original URL, as "/name.", so that a name that is only a part of
                              // another name or of the folder does not match.
                              String val = (String) asp.getPropertyValue(aProps[k].Name);
                              Enumeration enfiles = audioFiles.elements();
                              while (enfiles.hasMoreElements()) {
                                String audioFile = (String) enfiles.nextElement();
                                if (val.lastIndexOf("/" + audioFile + ".") != -1) {
                                    String mediaURL = "";
                                    if (OSHelper.isWindows()) {
                                        mediaURL = "file:///"+targetDir.replace('\\','/')+"/"+audioFile+".wav";
                                    } else if (OSHelper.isLinux()) {
                                        mediaURL = "file://"+targetDir+"/"+audioFile+".wav";
                                    }
                                    asp.setPropertyValue(
                                      "MediaURL", mediaURL);
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                }
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        /**
         * Returns a folder hint from the first media shape, in page order, whose URL qualifies.
         * Null is returned when no shape matches or on any exception.
         */
        public static String searchTempDir(XModel xmodel) {
            try {
                XDrawPagesSupplier xDPS =
                    UnoRuntime.queryInterface(
                      XDrawPagesSupplier.class, xmodel);
                XIndexAccess xIDP = UnoRuntime.queryInterface(
                  XIndexAccess.class, xDPS.getDrawPages());
                int nop = xIDP.getCount();
                // The normalized copy is used only for the comparison. The value returned further
                // down is the raw getTempParent result, with its native separators.
                String sysTemp = AudioFileHelper.getTempParent();
                if (OSHelper.isWindows())
                    sysTemp = sysTemp.replace('\\','/');
                for (int j=0;j<nop;j++) {
                    XDrawPage current =
                        UnoRuntime.queryInterface(
                          XDrawPage.class, xIDP.getByIndex(j));
                    if (current != null) {
                      XShapes xShapes = UnoRuntime.queryInterface(
                        XShapes.class, current);
                      for (int i = 0; i < xShapes.getCount(); i++) {
                        Object obj = xShapes.getByIndex(i);
                        XShape shape = UnoRuntime.queryInterface(
                          XShape.class, obj);
                        XPropertySet asp = UnoRuntime.queryInterface(
                          XPropertySet.class, shape);
                        XPropertySetInfo aspi = asp.getPropertySetInfo();
                        Property[] aProps = aspi.getProperties();
                        if (shape.getShapeType().compareTo("com.sun.star.drawing.MediaShape") == 0) {
                          for (int k = 0; k < aProps.length; k++) {
                            if (aProps[k].Name.compareTo("MediaURL") == 0) {
                              String val = (String) asp.getPropertyValue(aProps[k].Name);
                              if (val.lastIndexOf(".odp") != -1) {
                                  return Configuration.fileUrlDecode(val.substring(0, val.lastIndexOf(".odp") + ".odp".length()));
                              } else if (val.lastIndexOf(sysTemp) != -1) {
                                return AudioFileHelper.getTempParent();
                              }
                            }
                          }
                        }
                      }
                    }
                }
                return null;
            }
            catch (Exception ex) {
                return null;
            }
        }
}
