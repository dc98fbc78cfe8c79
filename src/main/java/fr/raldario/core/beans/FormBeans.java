package fr.raldario.core.beans;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A form. Only the shared columns are mapped; the app reads nothing else of it.
 */
@DatabaseTable(tableName = "form")
public class FormBeans extends AbstractBeans {

    private static final long serialVersionUID = 4624190357146617231L;

    public FormBeans() {
        super();
    }
}
