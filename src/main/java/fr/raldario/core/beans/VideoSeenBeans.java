package fr.raldario.core.beans;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A video a user has seen. Only the shared columns are mapped; the app reads nothing else of it.
 */
@DatabaseTable(tableName = "videoSeen")
public class VideoSeenBeans extends AbstractBeans {

    private static final long serialVersionUID = -2439817256612008831L;

    public VideoSeenBeans() {
        super();
    }
}
