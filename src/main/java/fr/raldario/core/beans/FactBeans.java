package fr.raldario.core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A document of a record (its father): the local ids of the father and of the entity, and the
 * enclosure holding the file.
 */
@DatabaseTable(tableName = "fact")
public class FactBeans extends AbstractBeans {

    private static final long serialVersionUID = -6187404935117465027L;

    @DatabaseField
    protected String fatherInternalId;

    @DatabaseField
    protected String entityInternalPk;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    protected EnclosureBeans enclosure;

    public FactBeans() {
        super();
    }

    public void setFatherInternalId(int fatherInternalId) {
        this.fatherInternalId = String.valueOf(fatherInternalId);
    }

    public void setEntityInternalPk(int entityInternalPk) {
        this.entityInternalPk = String.valueOf(entityInternalPk);
    }

    public EnclosureBeans getEnclosure() {
        return enclosure;
    }

    public void setEnclosure(EnclosureBeans enclosure) {
        this.enclosure = enclosure;
    }
}
