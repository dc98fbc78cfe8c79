package fr.raldario.thuit_core.beans;

import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * A line of an order of articles. Only the table is used here: no code reads or writes its rows.
 */
@DatabaseTable(tableName = "orderLine")
public class OrderLineBeans extends AbstractBeans {

    private static final long serialVersionUID = -2146959070541640783L;

    public OrderLineBeans() {
        super();
    }
}
