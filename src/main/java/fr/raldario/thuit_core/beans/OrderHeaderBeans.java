package fr.raldario.thuit_core.beans;

import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * An order of articles. Only the table is used here: no code reads or writes its rows.
 */
@DatabaseTable(tableName = "orderHeader")
public class OrderHeaderBeans extends AbstractBeans {

    private static final long serialVersionUID = -6323331878398328826L;

    public OrderHeaderBeans() {
        super();
    }
}
