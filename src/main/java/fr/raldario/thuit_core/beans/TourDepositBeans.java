package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

import java.util.Date;
import java.util.Objects;

/**
 * A stop of a tour at a deposit (an enterprise, by its server PK). collectOrder numbers the stops
 * of the tour; the bags of the stop carry the same number. Rows are linked to their tour by the
 * tour's local id (column tour_id).
 */
@DatabaseTable(tableName = "tourDeposit")
public class TourDepositBeans extends AbstractBeans {

    private static final long serialVersionUID = -3326542370870915532L;

    @DatabaseField
    protected Date beginDate;

    @DatabaseField
    protected Date endDate;

    /**
     * Server PK of the deposit's enterprise.
     */
    @DatabaseField
    protected String depositPK;

    @DatabaseField
    protected Integer collectOrder;

    @DatabaseField
    protected Long lateId;

    /**
     * Planned time, in minutes after midnight.
     */
    @DatabaseField
    protected Integer scheduleTime;

    @DatabaseField
    protected int unknownBagNumber;

    @DatabaseField
    protected String comment;

    /**
     * Back reference, stored as the tour's local id but not sent to the server.
     */
    @JsonIgnore
    @DatabaseField(foreign = true)
    protected TourBeans tour;

    public TourDepositBeans() {
        super();
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getDepositPK() {
        return depositPK;
    }

    public void setDepositPK(String depositPK) {
        this.depositPK = depositPK;
    }

    public Integer getCollectOrder() {
        return collectOrder;
    }

    public void setCollectOrder(Integer collectOrder) {
        this.collectOrder = collectOrder;
    }

    public Long getLateId() {
        return lateId;
    }

    public void setLateId(Long lateId) {
        this.lateId = lateId;
    }

    public Integer getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(Integer scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public int getUnknownBagNumber() {
        return unknownBagNumber;
    }

    public void setUnknownBagNumber(int unknownBagNumber) {
        this.unknownBagNumber = unknownBagNumber;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @JsonIgnore
    public TourBeans getTour() {
        return tour;
    }

    @JsonIgnore
    public void setTour(TourBeans tour) {
        this.tour = tour;
    }

    /**
     * Same stop: same uuid or same server PK, or, when the other copy has no uuid, same collect
     * order.
     */
    boolean isSame(TourDepositBeans pOther) {
        return TourBeans.isSameBeans(this, pOther)
                || (pOther.getUuid() == null && collectOrder != null && collectOrder.equals(pOther.collectOrder));
    }

    /**
     * Same values in every column sent to the server.
     */
    boolean hasSameContent(TourDepositBeans pOther) {
        return Objects.equals(beginDate, pOther.beginDate)
                && Objects.equals(endDate, pOther.endDate)
                && Objects.equals(depositPK, pOther.depositPK)
                && Objects.equals(collectOrder, pOther.collectOrder)
                && Objects.equals(lateId, pOther.lateId)
                && Objects.equals(scheduleTime, pOther.scheduleTime)
                && unknownBagNumber == pOther.unknownBagNumber
                && Objects.equals(comment, pOther.comment);
    }
}
