package fr.raldario.slc_med_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * A medication of the labo's catalog. Only the table is used here: no code reads or writes its
 * rows.
 */
@DatabaseTable(tableName = "medication")
public class MedicationBeans extends AbstractBeans {

    private static final long serialVersionUID = 4288920857440612946L;

    @DatabaseField
    protected Integer orderInt;

    public MedicationBeans() {
        super();
    }
}
