package fr.raldario.thuit_core.beans;

import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * A discount of the labo. Only the table is used here: no code reads or writes its rows.
 */
@DatabaseTable(tableName = "discount")
public class DiscountBeans extends AbstractBeans {

    private static final long serialVersionUID = 2235462729058929376L;

    public DiscountBeans() {
        super();
    }
}
