package fr.raldario.core.beans;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A field of a form. Only the shared columns are mapped; the app reads nothing else of it.
 */
@DatabaseTable(tableName = "formField")
public class FormFieldBeans extends AbstractBeans {

    private static final long serialVersionUID = -4061985512436223410L;

    public FormFieldBeans() {
        super();
    }
}
