package fr.raldario.core.beans;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A member of the labo's staff. Only the shared columns are mapped; the app reads nothing else of it.
 */
@DatabaseTable(tableName = "staff")
public class StaffBeans extends AbstractBeans {

    private static final long serialVersionUID = -1517013962480233095L;

    public StaffBeans() {
        super();
    }
}
