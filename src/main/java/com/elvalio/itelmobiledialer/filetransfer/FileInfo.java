package com.elvalio.itelmobiledialer.filetransfer;

import java.io.File;

/** A file offered for transfer: its path on the sending side, its name and size (in bytes) on both. */
public final class FileInfo {
    private final String path;
    private final String name;
    private final String size;

    /**
     * The size is read from disk now; File.length() gives 0 for a missing file.
     */
    public FileInfo(String path) {
        File file = new File(path);
        this.path = path;
        this.name = file.getName();
        this.size = String.valueOf(file.length());
    }

    /**
     * Receiving side: there is no local path, and the size is kept as the text received.
     */
    public FileInfo(String name, String size) {
        this.path = null;
        this.name = name;
        this.size = size;
    }

    public String getPath() {
        return this.path;
    }

    public String getName() {
        return this.name;
    }

    public String getSize() {
        return this.size;
    }
}
