package fr.raldario.core.beans;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A colour of the labo's catalog. Only the shared columns are mapped; the app reads nothing else of it.
 */
@DatabaseTable(tableName = "color")
public class ColorBeans extends AbstractBeans {

    private static final long serialVersionUID = 1406583310268720144L;

    public ColorBeans() {
        super();
    }
}
