/*
 * Wraps the UNO calls that build a dialog. The constructor creates a dialog model and a dialog
 * control bound to it. Each add method creates a control model from the dialog model's factory,
 * sets its bounds and name, and inserts it into the model's name container. execute then creates
 * the window peer and runs the dialog modally. The model, the control and the name container are
 * shared by every method, so controls are added after construction and before execute. The XButton
 * or XProgressBar handed back is looked up in the control container under the same name.
 */
package it.melrotra.evoice.ui;

import com.sun.star.awt.PushButtonType;
import com.sun.star.awt.TextAlign;
import com.sun.star.awt.XButton;
import com.sun.star.awt.XControl;
import com.sun.star.awt.XControlContainer;
import com.sun.star.awt.XControlModel;
import com.sun.star.awt.XDialog;
import com.sun.star.awt.XProgressBar;
import com.sun.star.awt.XToolkit;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XNameContainer;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

/**
 * Builds a modal UNO dialog (UnoControlDialogModel / UnoControlDialog) control by control, then
 * runs it. Positions and sizes are in dialog units (APPFONT).
 */
public class DialogBuilder {

    /** The dialog model's controls, by the names given to the add methods. */
    public XNameContainer nameContainer;

    /**
     * Kept for execute, which creates the toolkit through this context's service manager.
     */
    private XComponentContext context;
    /**
     * The dialog model seen as a factory; control models made by it are the ones inserted into
     * nameContainer.
     */
    private XMultiServiceFactory modelFactory;
    /**
     * The dialog control seen as a container, where addButton and addProgressBar fetch the live
     * control of a named model.
     */
    private XControlContainer controlContainer;
    private XControl dialogControl;
    private XDialog dialog;

    /**
     * Creates the model and sets its bounds, title and Moveable, then creates the dialog control
     * and attaches the model. The model's interfaces and the control's interfaces are kept in the
     * fields. Throws if a service cannot be created or a property is refused.
     */
    public DialogBuilder(XComponentContext context, int x, int y, int width, int height, String title) throws com.sun.star.uno.Exception {
        this.context = context;
        XMultiComponentFactory xMCF = context.getServiceManager();
        Object dialogModel = xMCF.createInstanceWithContext("com.sun.star.awt.UnoControlDialogModel", context);
        XPropertySet props = UnoRuntime.queryInterface(XPropertySet.class, dialogModel);
        setBounds(props, x, y, width, height);
        props.setPropertyValue("Title", title);
        props.setPropertyValue("Moveable", Boolean.TRUE);
        // The same model object acts both as the control factory and as the name container, so
        // what one creates the other can hold.
        modelFactory = UnoRuntime.queryInterface(XMultiServiceFactory.class, dialogModel);
        nameContainer = UnoRuntime.queryInterface(XNameContainer.class, dialogModel);

        Object dialogObj = xMCF.createInstanceWithContext("com.sun.star.awt.UnoControlDialog", context);
        dialogControl = UnoRuntime.queryInterface(XControl.class, dialogObj);
        // The control is bound to its model here, before any control is added. addButton and
        // addProgressBar rely on this link when they look up controls in controlContainer by name.
        dialogControl.setModel(UnoRuntime.queryInterface(XControlModel.class, dialogModel));
        controlContainer = UnoRuntime.queryInterface(XControlContainer.class, dialogObj);
        dialog = UnoRuntime.queryInterface(XDialog.class, dialogObj);
    }

    /**
     * scaleImage goes into ScaleImage, and border goes in as a Short because Border is a short
     * property.
     */
    public void addImage(String url, String name, int x, int y, int width, int height, boolean scaleImage, short border) throws com.sun.star.uno.Exception {
        XPropertySet props = addControl("com.sun.star.awt.UnoControlImageControlModel", name, x, y, width, height);
        props.setPropertyValue("ImageURL", url);
        props.setPropertyValue("ScaleImage", Boolean.valueOf(scaleImage));
        props.setPropertyValue("Border", Short.valueOf(border));
    }

    /**
     * Left-aligned label.
     */
    public void addLabel(String text, String name, int x, int y, int width, int height) throws com.sun.star.uno.Exception {
        addLabel(text, name, x, y, width, height, TextAlign.LEFT);
    }

    /**
     * @param align a TextAlign value.
     */
    public void addLabel(String text, String name, int x, int y, int width, int height, int align) throws com.sun.star.uno.Exception {
        XPropertySet props = addControl("com.sun.star.awt.UnoControlFixedTextModel", name, x, y, width, height);
        props.setPropertyValue("Label", text);
        // The int is cast to short because Align is a short property; a value outside the short
        // range would wrap.
        props.setPropertyValue("Align", Short.valueOf((short) align));
    }

    /**
     * Adds a plain label first, then finds its model by name to set MultiLine, so the name must
     * not already be in use.
     */
    public void addMultiLineLabel(String text, String name, int x, int y, int width, int height, int align) throws com.sun.star.uno.Exception {
        addLabel(text, name, x, y, width, height, align);
        getModel(name).setPropertyValue("MultiLine", Boolean.TRUE);
    }

    /**
     * Hands back the live button, so the caller can attach action listeners.
     */
    public XButton addButton(String label, String name, int x, int y, int width, int height) throws com.sun.star.uno.Exception {
        XPropertySet props = addControl("com.sun.star.awt.UnoControlButtonModel", name, x, y, width, height);
        props.setPropertyValue("Label", label);
        return UnoRuntime.queryInterface(XButton.class, controlContainer.getControl(name));
    }

    /**
     * A normal button whose model is given an ImageURL after it is added.
     */
    public XButton addImageButton(String label, String name, String imageUrl, int x, int y, int width, int height) throws com.sun.star.uno.Exception {
        XButton button = addButton(label, name, x, y, width, height);
        getModel(name).setPropertyValue("ImageURL", imageUrl);
        return button;
    }

    /**
     * A button that ends the dialog by itself, with no listener.
     */
    public XButton addCancelButton(String label, String name, int x, int y, int width, int height) throws com.sun.star.uno.Exception {
        XButton button = addButton(label, name, x, y, width, height);
        // The enum's int value goes in as a short, the type the property takes.
        getModel(name).setPropertyValue("PushButtonType", Short.valueOf((short) PushButtonType.CANCEL_value));
        return button;
    }

    /**
     * Hands back the live bar, for the caller to set its range and value.
     */
    public XProgressBar addProgressBar(String name, int x, int y, int width, int height) throws com.sun.star.uno.Exception {
        addControl("com.sun.star.awt.UnoControlProgressBarModel", name, x, y, width, height);
        return UnoRuntime.queryInterface(XProgressBar.class, controlContainer.getControl(name));
    }

    /**
     * An edit control with several lines and a vertical scroll bar; readOnly decides whether the
     * user may type in it.
     */
    public void addTextArea(String text, String name, int x, int y, int width, int height, boolean readOnly) throws com.sun.star.uno.Exception {
        XPropertySet props = addControl("com.sun.star.awt.UnoControlEditModel", name, x, y, width, height);
        props.setPropertyValue("MultiLine", Boolean.TRUE);
        props.setPropertyValue("VScroll", Boolean.TRUE);
        props.setPropertyValue("ReadOnly", Boolean.valueOf(readOnly));
        props.setPropertyValue("Text", text);
    }

    /**
     * Shows the dialog and blocks until it is ended.
     */
    public short execute() throws com.sun.star.uno.Exception {
        // A new toolkit is created on each call.
        Object toolkit = context.getServiceManager().createInstanceWithContext("com.sun.star.awt.Toolkit", context);
        // The peer is created with no parent window, and then execute blocks.
        dialogControl.createPeer(UnoRuntime.queryInterface(XToolkit.class, toolkit), null);
        return dialog.execute();
    }

    /**
     * Disposes the dialog control; call it after execute returns, and use no method that touches
     * the control afterwards.
     */
    public void dispose() {
        XComponent component = UnoRuntime.queryInterface(XComponent.class, dialogControl);
        component.dispose();
    }

    public XDialog getDialog() {
        return dialog;
    }

    /**
     * The step shared by every add method: create the model, place it, name it and insert it under
     * that name. insertByName throws if the name is already used.
     */
    private XPropertySet addControl(String service, String name, int x, int y, int width, int height) throws com.sun.star.uno.Exception {
        Object model = modelFactory.createInstance(service);
        XPropertySet props = UnoRuntime.queryInterface(XPropertySet.class, model);
        setBounds(props, x, y, width, height);
        // The Name property equals the container key, so getModel and controlContainer.getControl
        // both find the control by it.
        props.setPropertyValue("Name", name);
        nameContainer.insertByName(name, model);
        return props;
    }

    /**
     * Finds a control model by name; getByName throws for a name never added.
     */
    private XPropertySet getModel(String name) throws com.sun.star.uno.Exception {
        return UnoRuntime.queryInterface(XPropertySet.class, nameContainer.getByName(name));
    }

    /**
     * In dialog units, for the dialog model and the control models alike.
     */
    private static void setBounds(XPropertySet props, int x, int y, int width, int height) throws com.sun.star.uno.Exception {
        props.setPropertyValue("PositionX", Integer.valueOf(x));
        props.setPropertyValue("PositionY", Integer.valueOf(y));
        props.setPropertyValue("Width", Integer.valueOf(width));
        props.setPropertyValue("Height", Integer.valueOf(height));
    }
}
