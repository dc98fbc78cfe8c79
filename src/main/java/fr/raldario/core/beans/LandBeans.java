package fr.raldario.core.beans;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A country. Only the shared columns are mapped; the app reads nothing else of it.
 */
@DatabaseTable(tableName = "land")
public class LandBeans extends AbstractBeans {

    private static final long serialVersionUID = -7322514270016858011L;

    public LandBeans() {
        super();
    }
}
