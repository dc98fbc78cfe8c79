package fr.raldario.thuit_core.beans;

import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * Parameters of a gateway (passerelle). Only the table is used here: no code reads or writes its
 * rows.
 */
@DatabaseTable(tableName = "passerelleparams")
public class PasserelleParamsBeans extends AbstractBeans {

    private static final long serialVersionUID = 1342406625470186083L;

    public PasserelleParamsBeans() {
        super();
    }
}
