package fr.raldario.thuit_core.beans;

import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * The bar code formats of an establishment. Only the table is used here: no code reads or writes
 * its rows.
 */
@DatabaseTable(tableName = "establishmentBarCodeParam")
public class EstablishmentBarCodeParamBeans extends AbstractBeans {

    private static final long serialVersionUID = -1736651716657027819L;

    public EstablishmentBarCodeParamBeans() {
        super();
    }
}
