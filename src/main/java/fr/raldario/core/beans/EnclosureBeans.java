package fr.raldario.core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A file attached to a record. link is the name of the local copy in the app's files;
 * uploaded is true once the local copy and the server's are the same.
 */
@DatabaseTable(tableName = "enclosure")
public class EnclosureBeans extends AbstractBeans {

    private static final long serialVersionUID = 7391440856625330962L;

    /**
     * Name of the file on the server (column fileName before version 113, renamed by the upgrade
     * built on this bean).
     */
    @DatabaseField
    protected String currentFileName;

    @DatabaseField
    protected String originalFileName;

    @DatabaseField
    protected String link;

    @DatabaseField
    protected boolean uploaded;

    public EnclosureBeans() {
        super();
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
