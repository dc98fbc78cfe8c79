package fr.raldario.core.beans;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A comment on a record. Only the shared columns are mapped; the app reads nothing else of it.
 */
@DatabaseTable(tableName = "entityComment")
public class EntityCommentBeans extends AbstractBeans {

    private static final long serialVersionUID = -1126398040133542770L;

    public EntityCommentBeans() {
        super();
    }
}
