package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * A bar code format of the labo. Only the table is used here: no code reads or writes its rows.
 */
@DatabaseTable(tableName = "barCodeParam")
public class BarCodeParamBeans extends AbstractBeans {

    private static final long serialVersionUID = 2639449112476844237L;

    @DatabaseField
    protected Long publicId;

    @DatabaseField
    protected Integer unicity;

    public BarCodeParamBeans() {
        super();
    }
}
