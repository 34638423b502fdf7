package it.melrotra.evoice;

import com.sun.star.accessibility.XAccessible;
import com.sun.star.accessibility.XAccessibleAction;
import com.sun.star.accessibility.XAccessibleContext;
import com.sun.star.awt.XExtendedToolkit;
import com.sun.star.awt.XVclContainer;
import com.sun.star.awt.XWindow;
import com.sun.star.awt.XWindow2;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XDrawView;
import com.sun.star.drawing.XShape;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XDispatchHelper;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XModel;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.XCloseable;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * LibreOffice with the built .oxt installed in a throwaway profile, driven over a socket. Dialogs
 * are found among the toolkit's top windows and their buttons pressed through accessibility.
 */
public class Office {

    public static XComponentContext context;
    public static XDesktop desktop;
    private static XMultiComponentFactory manager;
    private static Process process;

    public static synchronized void start() throws Exception {
        if (process != null)
            return;
        String profile = Files.createTempDirectory("evoice-profile").toUri().toString();
        List<String> add = new ArrayList<>(List.of("unopkg", "add", "-f", "-env:UserInstallation=" + profile));
        // unopkg refuses a user installation to root
        if ("root".equals(System.getProperty("user.name")))
            add.add("--shared");
        add.add(new File("target/evoice.oxt").getAbsolutePath());
        if (new ProcessBuilder(add).inheritIO().start().waitFor() != 0)
            throw new IllegalStateException("unopkg add failed");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        process = new ProcessBuilder("soffice", "-env:UserInstallation=" + profile, "--norestore", "--nologo",
                "--nodefault", "--accept=socket,host=127.0.0.1,port=" + port + ";urp;").inheritIO().start();
        // forcibly: an office that a failed test left with a dialog open outlives a plain kill, and
        // holds the tests' output open
        Runtime.getRuntime().addShutdownHook(new Thread(() -> process.descendants().forEach(ProcessHandle::destroyForcibly)));
        XComponentContext local = Bootstrap.createInitialComponentContext(null);
        for (int i = 0; context == null; i++) {
            try {
                context = qi(XComponentContext.class, UnoUrlResolver.create(local)
                        .resolve("uno:socket,host=127.0.0.1,port=" + port + ";urp;StarOffice.ComponentContext"));
            } catch (com.sun.star.connection.NoConnectException ex) {
                if (i > 120)
                    throw ex;
                Thread.sleep(500);
            }
        }
        manager = context.getServiceManager();
        desktop = qi(XDesktop.class, create("com.sun.star.frame.Desktop"));
    }

    public static Object create(String service) throws Exception {
        return manager.createInstanceWithContext(service, context);
    }

    public static <T> T qi(Class<T> type, Object object) {
        return UnoRuntime.queryInterface(type, object);
    }

    /** Loads a document: a file URL, or private:factory/simpress for a new presentation. */
    public static XModel load(String url) throws Exception {
        XComponentLoader loader = qi(XComponentLoader.class, desktop);
        return qi(XModel.class, loader.loadComponentFromURL(url, "_blank", 0, new PropertyValue[0]));
    }

    /** Closes a document as its window's close does. */
    public static void close(XModel doc) throws Exception {
        qi(XCloseable.class, doc).close(true);
    }

    public static XDrawPage currentPage(XModel doc) {
        return qi(XDrawView.class, doc.getCurrentController()).getCurrentPage();
    }

    /** The MediaURL of each media shape on the page. */
    public static List<String> mediaUrls(XDrawPage page) throws Exception {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < page.getCount(); i++) {
            XShape shape = qi(XShape.class, page.getByIndex(i));
            if (shape.getShapeType().equals("com.sun.star.drawing.MediaShape"))
                urls.add((String) qi(XPropertySet.class, shape).getPropertyValue("MediaURL"));
        }
        return urls;
    }

    /** Dispatches a command to the document's frame; it returns at once, the command goes on. */
    public static Thread dispatch(XModel doc, String command) throws Exception {
        XDispatchHelper helper = qi(XDispatchHelper.class, create("com.sun.star.frame.DispatchHelper"));
        XDispatchProvider provider = qi(XDispatchProvider.class, doc.getCurrentController().getFrame());
        // the command works on the desktop's current document, as the menu does
        doc.getCurrentController().getFrame().activate();
        until("the document to be current", () -> UnoRuntime.areSame(desktop.getCurrentComponent(), doc));
        Thread thread = new Thread(() -> helper.executeDispatch(provider, command, "", 0, new PropertyValue[0]));
        thread.start();
        return thread;
    }

    /** Waits for a top window titled title that holds a control named text. */
    public static XWindow dialog(String title, String text) throws Exception {
        XExtendedToolkit toolkit = qi(XExtendedToolkit.class, create("com.sun.star.awt.Toolkit"));
        XWindow[] found = new XWindow[1];
        until("a dialog " + title + " with " + text, () -> {
            for (int w = 0; w < toolkit.getTopWindowCount(); w++) {
                XWindow window = qi(XWindow.class, toolkit.getTopWindow(w));
                if (title.equals(name(window)) && qi(XWindow2.class, window).isVisible() && find(window, text) != null)
                    found[0] = window;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits up to 30 s for a condition. */
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            if (i > 300)
                throw new AssertionError("waited in vain for " + what);
            Thread.sleep(100);
        }
    }

    /** The names of the dialog's controls: labels' texts, buttons' labels. */
    public static List<String> texts(XWindow dialog) {
        List<String> texts = new ArrayList<>();
        for (XWindow child : qi(XVclContainer.class, dialog).getWindows()) {
            texts.add(name(child));
        }
        return texts;
    }

    public static boolean enabled(XWindow dialog, String control) {
        return qi(XWindow2.class, find(dialog, control)).isEnabled();
    }

    /** Presses a button; it returns at once, since the button may open a modal dialog. */
    public static void press(XWindow dialog, String button) throws Exception {
        XAccessibleAction action = qi(XAccessibleAction.class, qi(XAccessible.class, find(dialog, button)).getAccessibleContext());
        new Thread(() -> {
            try {
                action.doAccessibleAction(0);
            } catch (Exception ex) {
                // the dialog went away under the press
            }
        }).start();
    }

    /** Waits until the dialog is closed. */
    public static void gone(XWindow dialog) throws Exception {
        until("the dialog to close", () -> {
            try {
                return !qi(XWindow2.class, dialog).isVisible();
            } catch (com.sun.star.lang.DisposedException ex) {
                return true;
            }
        });
    }

    private static XWindow find(XWindow dialog, String name) {
        for (XWindow child : qi(XVclContainer.class, dialog).getWindows())
            if (name.equals(name(child)))
                return child;
        return null;
    }

    /** The window's accessible name, or null for a window that is going away. */
    private static String name(XWindow window) {
        XAccessibleContext context = qi(XAccessible.class, window).getAccessibleContext();
        return context == null ? null : context.getAccessibleName();
    }
}
