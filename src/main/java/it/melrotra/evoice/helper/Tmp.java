package it.melrotra.evoice.helper;

import java.io.File;

/**
 * A structure to hold pointers to the temp file and/or to the zip file.
 */
public class Tmp {

    /**
     * Either file may be null; nothing here checks or creates them.
     */
    private File tempFile = null;
    private File zipFile = null;

    public Tmp(File tempFile, File zipFile) {
        this.tempFile = tempFile;
        this.zipFile = zipFile;
    }

    public File getTempFile() {
        return tempFile;
    }

    public File getZipFile() {
        return zipFile;
    }
}
