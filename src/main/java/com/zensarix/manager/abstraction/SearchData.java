/*
 * Holds one search-index row between the database code and its callers. Every field has a getter
 * and a setter except id, which can only be set.
 */
package com.zensarix.manager.abstraction;

/**
 * One row of the search index table: id, name, path, MIME type, extension, size and hash.
 * Plain holder, not Parcelable.
 */
public class SearchData {
    /**
     * Set through setID; no getter reads it back here.
     */
    private int id;
    private String name;
    private String path;
    private String mimeType;
    private String extension;
    private long size;
    /**
     * A plain int whose meaning is given by the code that fills the row.
     */
    private int hash;

    public SearchData() {
        super();
    }

    public void setID(int id) {
        this.id = id;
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

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getHash() {
        return hash;
    }

    public void setHash(int hash) {
        this.hash = hash;
    }
}
