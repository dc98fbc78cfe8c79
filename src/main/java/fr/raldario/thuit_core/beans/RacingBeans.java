package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

import java.util.ArrayList;
import java.util.List;

/**
 * A racing: a planned round of deposits. typeId is the entity type of the racing
 * (ENTITY_TYPE_RACING_COURIER for the couriers' ones).
 * <p>
 * The deposit list is not a column: its rows are in racingDeposit, linked by the racing's local id
 * (column racing_id) and carrying the racing's server id (racingId); the SQL DAO reads and writes
 * them. It travels with the racing in JSON and in intents.
 */
@DatabaseTable(tableName = "racing")
public class RacingBeans extends AbstractBeans {

    private static final long serialVersionUID = -7307925417004519398L;

    /**
     * Entity type of the couriers' racings.
     */
    public static final Long ENTITY_TYPE_RACING_COURIER = -70401L;

    @DatabaseField
    protected String name;

    @DatabaseField(index = true)
    protected Long typeId;

    protected List<RacingDepositBeans> depositList = new ArrayList<>();

    public RacingBeans() {
        super();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    public List<RacingDepositBeans> getDepositList() {
        return depositList;
    }

    /**
     * Each deposit gets this racing as its racing.
     */
    public void setDepositList(List<RacingDepositBeans> depositList) {
        this.depositList = depositList == null ? new ArrayList<RacingDepositBeans>() : depositList;
        for (RacingDepositBeans deposit : this.depositList) {
            deposit.setRacing(this);
        }
    }
}
