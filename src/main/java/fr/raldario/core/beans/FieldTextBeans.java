package fr.raldario.core.beans;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A text field of a form. Only the shared columns are mapped; the app reads nothing else of it.
 */
@DatabaseTable(tableName = "fieldText")
public class FieldTextBeans extends AbstractBeans {

    private static final long serialVersionUID = -3356720157604122306L;

    public FieldTextBeans() {
        super();
    }
}
