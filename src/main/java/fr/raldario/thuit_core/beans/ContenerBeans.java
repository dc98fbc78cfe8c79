package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * A contener of the labo (a box the bags are put in), known by its code.
 */
@DatabaseTable(tableName = "contener")
public class ContenerBeans extends AbstractBeans {

    private static final long serialVersionUID = 1478113920938264178L;

    @DatabaseField
    protected String code;

    public ContenerBeans() {
        super();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
