package fr.raldario.core.beans;

import com.j256.ormlite.table.DatabaseTable;

/**
 * An attribute of a form. Only the shared columns are mapped; the app reads nothing else of it.
 */
@DatabaseTable(tableName = "attribute")
public class AttributeBeans extends AbstractBeans {

    private static final long serialVersionUID = 3170145227140316193L;

    public AttributeBeans() {
        super();
    }
}
