package fr.raldario.thuit_core.beans;

import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * An article the labo sells. Only the table is used here: no code reads or writes its rows.
 */
@DatabaseTable(tableName = "article")
public class ArticleBeans extends AbstractBeans {

    private static final long serialVersionUID = -3350742182380069302L;

    public ArticleBeans() {
        super();
    }
}
