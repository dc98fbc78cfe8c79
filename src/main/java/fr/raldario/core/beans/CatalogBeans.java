package fr.raldario.core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An entry of the labo's catalog (bag types, yes/no, deposit types...). typeId is the catalog
 * entry the entry belongs to.
 */
@DatabaseTable(tableName = "catalog")
public class CatalogBeans extends AbstractBeans {

    private static final long serialVersionUID = 2205871160316489771L;

    @DatabaseField
    protected String label;

    @DatabaseField(index = true)
    protected Long typeId;

    public CatalogBeans() {
        super();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }
}
