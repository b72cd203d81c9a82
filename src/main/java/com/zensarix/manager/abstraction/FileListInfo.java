/*
 * Holds one listed file or archive entry for the list screens. Util.findFiles fills the name,
 * path, a "size / date" subtitle, size and date, and leaves the icon null. The archive fields keep
 * the entry object itself so its content can be found again. Util.findTarEntry and findSevenEntry
 * match such an entry by its name.
 */
package com.zensarix.manager.abstraction;

import android.graphics.drawable.Drawable;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

import java.util.zip.ZipEntry;

/**
 * Row of the file lists, also used for archive entries. Plain holder, not Parcelable; icon, type
 * and the archive entries stay null until set.
 */
public class FileListInfo {
    private String name;
    private String path;
    private String type;
    private Drawable icon;
    /**
     * Util.findFiles stores File.length() here, in bytes.
     */
    private long size;
    private long date;
    /**
     * Util.findFiles only creates rows with this set to false.
     */
    private boolean isDirectory;
    private boolean isSelected;
    /**
     * Kept so the entry can be looked up again in its archive; the find helpers in Util compare
     * only the entry's name.
     */
    private ZipEntry zipEntry;
    private TarArchiveEntry tarEntry;
    private SevenZArchiveEntry sevenEntry;

    public FileListInfo() {
        super();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Subtitle under the name, e.g. size and date; may be null.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Last-modified time in epoch milliseconds.
     */
    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public void setDirectory(boolean directory) {
        isDirectory = directory;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public ZipEntry getZipEntry() {
        return zipEntry;
    }

    public void setZipEntry(ZipEntry zipEntry) {
        this.zipEntry = zipEntry;
    }

    public TarArchiveEntry getTarEntry() {
        return tarEntry;
    }

    public void setTarEntry(TarArchiveEntry tarEntry) {
        this.tarEntry = tarEntry;
    }

    public SevenZArchiveEntry getSevenEntry() {
        return sevenEntry;
    }

    public void setSevenEntry(SevenZArchiveEntry sevenEntry) {
        this.sevenEntry = sevenEntry;
    }
}
