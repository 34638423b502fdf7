package it.melrotra.evoice.helper;

import com.sun.star.frame.XModel;
import com.sun.star.uno.XComponentContext;

import it.melrotra.evoice.config.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Where each presentation's audio lives while it is open, and how the Speex clips go into and out
 * of the .odp package.
 */
public class AudioFileHelper {

    /** The package folder that holds the clips. */
    private static final String AUDIO_FOLDER = "eVoice/";
    private static final String MANIFEST = "META-INF/manifest.xml";
    private static final String TEMP_PARENT = new File(System.getProperty("java.io.tmpdir"), "eVoice").getAbsolutePath();

    /** Documents whose updated package waits in a temp file until exit (Windows). */
    private static final Vector pending = new Vector();

    public static String getTempParent() {
        return TEMP_PARENT;
    }

    /**
     * The temp parent for a document never saved; for a saved one a folder of its own under the
     * temp parent, ending with the document's file name. Created when missing.
     */
    public static String getTargetDir(XModel xmodel) throws IOException {
        File dir = new File(TEMP_PARENT);
        String url = ImpressHelper.getDocumentUrl(xmodel);
        if (url != null && !url.isEmpty()) {
            File document = new File(Configuration.fileUrlDecode(url));
            // the prefix keeps apart documents of the same name in different folders
            dir = new File(TEMP_PARENT, Integer.toHexString(document.getParent().hashCode()) + "-" + document.getName());
        }
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getTargetDir(XComponentContext xContext) throws IOException {
        return getTargetDir(ImpressHelper.getModel(xContext));
    }

    /**
     * Unpacks the clips stored in the document into targetDir.
     * @return the base names of the clips, without extension.
     */
    public static Vector loadAudio(String documentPath, String targetDir, Configuration config) throws IOException {
        Vector names = new Vector();
        ZipFile zip = new ZipFile(documentPath);
        try {
            Enumeration entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String name = entry.getName();
                if (name.startsWith(AUDIO_FOLDER) && name.endsWith(".spx")) {
                    File out = new File(targetDir, name.substring(AUDIO_FOLDER.length()));
                    InputStream in = zip.getInputStream(entry);
                    try {
                        Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } finally {
                        in.close();
                    }
                    names.add(out.getName().substring(0, out.getName().length() - ".spx".length()));
                }
            }
        } finally {
            zip.close();
        }
        return names;
    }

    /**
     * Stores targetDir/NAME.spx of each name in the document's package and lists it in the
     * manifest. The new package is moved over the document; on Windows, where the open document
     * is locked, it waits in a temp file until exit.
     */
    public static boolean saveAudio(String documentPath, Vector names, String targetDir) {
        File document = new File(documentPath);
        File temp = tempFileOf(document);
        try {
            ZipFile zip = new ZipFile(document);
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(temp));
            try {
                String manifest = null;
                Enumeration entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    String name = entry.getName();
                    if (name.equals(MANIFEST)) {
                        manifest = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                    } else if (!(name.startsWith(AUDIO_FOLDER) && names.contains(clipName(name)))) {
                        putEntry(out, name, entry.getMethod(), zip.getInputStream(entry).readAllBytes());
                    }
                }
                StringBuilder listed = new StringBuilder();
                for (Enumeration en = names.elements(); en.hasMoreElements();) {
                    String path = AUDIO_FOLDER + en.nextElement() + ".spx";
                    putEntry(out, path, ZipEntry.STORED, Files.readAllBytes(new File(targetDir, path.substring(AUDIO_FOLDER.length())).toPath()));
                    String fileEntry = "<manifest:file-entry manifest:full-path=\"" + path + "\" manifest:media-type=\"audio/ogg\"/>";
                    if (manifest.indexOf(fileEntry) == -1)
                        listed.append(' ').append(fileEntry).append('\n');
                }
                int end = manifest.lastIndexOf("</manifest:manifest>");
                manifest = manifest.substring(0, end) + listed + manifest.substring(end);
                putEntry(out, MANIFEST, ZipEntry.DEFLATED, manifest.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
                zip.close();
            }
            if (OSHelper.isWindows()) {
                addTmpToList(document);
            } else {
                // the saved time stays, or LibreOffice's next save warns of a change by others
                FileTime saved = Files.getLastModifiedTime(document.toPath());
                Files.move(temp.toPath(), document.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Files.setLastModifiedTime(document.toPath(), saved);
            }
            return true;
        } catch (Exception ex) {
            temp.delete();
            return false;
        }
    }

    /**
     * Copies NAME.spx and NAME.wav of each name from oldDir into targetDir.
     */
    public static boolean copyAudio(String oldDir, Vector names, String targetDir) {
        try {
            for (Enumeration en = names.elements(); en.hasMoreElements();) {
                String name = (String) en.nextElement();
                for (String ext : new String[] { ".spx", ".wav" })
                    Files.copy(new File(oldDir, name + ext).toPath(), new File(targetDir, name + ext).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Deletes NAME.spx and NAME.wav of each name in dir.
     */
    public static boolean removeTempfiles(String dir, Vector names) {
        if (names == null)
            return false;
        boolean ok = true;
        for (Enumeration en = names.elements(); en.hasMoreElements();) {
            String name = (String) en.nextElement();
            for (String ext : new String[] { ".spx", ".wav" }) {
                File f = new File(dir, name + ext);
                ok &= f.delete() || !f.exists();
            }
        }
        return ok;
    }

    /**
     * Deletes the folder with its content.
     */
    public static boolean removeTempDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null)
            for (File child : children)
                removeTempDir(child);
        return dir.delete() || !dir.exists();
    }

    public static boolean freeTempParent() {
        return removeTempDir(new File(TEMP_PARENT));
    }

    /**
     * Registers a document, once, to be replaced by its temp file on exit.
     */
    public static void addTmpToList(File zipFile) {
        for (Enumeration en = pending.elements(); en.hasMoreElements();)
            if (((Tmp) en.nextElement()).getZipFile().equals(zipFile))
                return;
        pending.add(new Tmp(tempFileOf(zipFile), zipFile));
    }

    public static boolean tmpExists() {
        return !pending.isEmpty();
    }

    /**
     * Copies each registered temp file over its document.
     */
    public static void replaceTmp() throws IOException {
        for (Enumeration en = pending.elements(); en.hasMoreElements();) {
            Tmp tmp = (Tmp) en.nextElement();
            Files.copy(tmp.getTempFile().toPath(), tmp.getZipFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Deletes the temp files and empties the list.
     */
    public static void removeTmp() {
        for (Enumeration en = pending.elements(); en.hasMoreElements();)
            ((Tmp) en.nextElement()).getTempFile().delete();
        pending.clear();
    }

    private static File tempFileOf(File document) {
        return new File(document.getPath() + ".evoice.tmp");
    }

    private static String clipName(String entryName) {
        String name = entryName.substring(AUDIO_FOLDER.length());
        return name.endsWith(".spx") ? name.substring(0, name.length() - ".spx".length()) : name;
    }

    private static void putEntry(ZipOutputStream out, String name, int method, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(method);
        if (method == ZipEntry.STORED) {
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setSize(data.length);
            entry.setCompressedSize(data.length);
            entry.setCrc(crc.getValue());
        }
        out.putNextEntry(entry);
        out.write(data);
        out.closeEntry();
    }
}
