package fr.raldario.core.beans;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A single-value field of a form. Only the shared columns are mapped; the app reads nothing else of it.
 */
@DatabaseTable(tableName = "fieldMonoValue")
public class FieldMonoValueBeans extends AbstractBeans {

    private static final long serialVersionUID = 7813064651822270357L;

    public FieldMonoValueBeans() {
        super();
    }
}
