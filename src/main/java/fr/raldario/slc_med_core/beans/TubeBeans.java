package fr.raldario.slc_med_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * A sample tube of the labo's catalog. Only the table is used here: no code reads or writes its
 * rows.
 */
@DatabaseTable(tableName = "tube")
public class TubeBeans extends AbstractBeans {

    private static final long serialVersionUID = 6675721328935208821L;

    @DatabaseField
    protected Integer orderInt;

    @DatabaseField
    protected Integer lifeDay;

    public TubeBeans() {
        super();
    }
}
