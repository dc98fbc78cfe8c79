package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.EnterpriseBeans;

/**
 * A planned stop of a racing: the deposit enterprise, its rank in the racing, its time (minutes
 * after midnight) and its type (CatalogDao.DEPOSIT_COLLECTOR, DEPOSIT_DRIVE_OUT, DEPOSIT_DRIVE_IN).
 * racingId is the racing's server id; bagDeliveryNumber the number of bags to deliver there.
 * <p>
 * The enterprise is stored by its server PK (column depositPK) and read back from the entreprise
 * table, so it must be stored there too.
 */
@DatabaseTable(tableName = "racingDeposit")
public class RacingDepositBeans extends AbstractBeans {

    private static final long serialVersionUID = 2720002851848624713L;

    @DatabaseField(columnName = "orderInt")
    protected int order;

    /**
     * Planned time, in minutes after midnight.
     */
    @DatabaseField
    protected Integer scheduleTime;

    @DatabaseField
    protected Long typeId;

    @DatabaseField(index = true)
    protected Long racingId;

    @DatabaseField(columnName = "depositPK", foreign = true, foreignColumnName = "serverPK", foreignAutoRefresh = true)
    protected EnterpriseBeans deposit;

    @DatabaseField
    protected int bagDeliveryNumber;

    /**
     * Back reference, stored as the racing's local id but not sent to the server.
     */
    @JsonIgnore
    @DatabaseField(foreign = true)
    protected RacingBeans racing;

    public RacingDepositBeans() {
        super();
    }

    public int getOrder() {
        return order;
    }

    public Integer getScheduleTime() {
        return scheduleTime;
    }

    public Long getTypeId() {
        return typeId;
    }

    public Long getRacingId() {
        return racingId;
    }

    public void setRacingId(Long racingId) {
        this.racingId = racingId;
    }

    public EnterpriseBeans getDeposit() {
        return deposit;
    }

    public int getBagDeliveryNumber() {
        return bagDeliveryNumber;
    }

    @JsonIgnore
    public void setRacing(RacingBeans racing) {
        this.racing = racing;
    }
}
