package fr.raldario.core.beans;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A video offered to the users. Only the shared columns are mapped; the app reads nothing else of it.
 */
@DatabaseTable(tableName = "video")
public class VideoBeans extends AbstractBeans {

    private static final long serialVersionUID = 8967225519322741009L;

    public VideoBeans() {
        super();
    }
}
