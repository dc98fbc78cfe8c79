package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * A device a user works on. Only the table is used here: no code reads or writes its rows.
 */
@DatabaseTable(tableName = "device")
public class DeviceBeans extends AbstractBeans {

    private static final long serialVersionUID = -8488991995205539381L;

    @DatabaseField
    protected String model;

    public DeviceBeans() {
        super();
    }
}
