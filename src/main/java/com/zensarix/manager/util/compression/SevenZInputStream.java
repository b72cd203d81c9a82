package com.zensarix.manager.util.compression;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the current entry of a 7z archive as a stream. getNextEntry moves to the next entry, and
 * closing the stream closes the archive.
 */
public class SevenZInputStream extends InputStream {
    private final SevenZFile sevenZFile;

    public SevenZInputStream(SevenZFile sevenZFile) {
        this.sevenZFile = sevenZFile;
    }

    /**
     * Returns the next entry, or null at the end of the archive.
     */
    public SevenZArchiveEntry getNextEntry() throws IOException {
        return sevenZFile.getNextEntry();
    }

    @Override
    public int read() throws IOException {
        return sevenZFile.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return sevenZFile.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        sevenZFile.close();
    }
}
