package com.zensarix.manager.abstraction;

/**
 * Title and content row of the system-info lists; in the backup dialog the title is the backup
 * folder name and path its absolute path. Plain holder, not Parcelable.
 */
public class Information {
    private String title;
    private String content;
    private String path;
    private boolean isSelected;

    public Information() {
        super();
    }

    public Information(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
