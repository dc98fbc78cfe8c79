package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

import java.util.Objects;

/**
 * A bag scanned during a tour. depositCollectOrder is the collect order of the stop where it was
 * taken, contenerPK the server PK of the contener it was put in (null when none). Rows are linked
 * to their tour by the tour's local id (column tour_id).
 */
@DatabaseTable(tableName = "tourBag")
public class TourBagBeans extends AbstractBeans {

    private static final long serialVersionUID = -6424990468106931853L;

    /**
     * The scanned bar code.
     */
    @DatabaseField
    protected String code;

    /**
     * Catalog id of the bag type.
     */
    @DatabaseField
    protected Long typeId;

    @DatabaseField
    protected Integer depositCollectOrder;

    @DatabaseField
    protected String contenerPK;

    /**
     * Back reference, stored as the tour's local id but not sent to the server.
     */
    @JsonIgnore
    @DatabaseField(foreign = true)
    protected TourBeans tour;

    public TourBagBeans() {
        super();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    public Integer getDepositCollectOrder() {
        return depositCollectOrder;
    }

    public void setDepositCollectOrder(Integer depositCollectOrder) {
        this.depositCollectOrder = depositCollectOrder;
    }

    public String getContenerPK() {
        return contenerPK;
    }

    public void setContenerPK(String contenerPK) {
        this.contenerPK = contenerPK;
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
     * Same bag: same uuid or same server PK, or, when the other copy has no uuid, same code at the
     * same stop.
     */
    boolean isSame(TourBagBeans pOther) {
        return TourBeans.isSameBeans(this, pOther)
                || (pOther.getUuid() == null && code != null && code.equals(pOther.code)
                && Objects.equals(depositCollectOrder, pOther.depositCollectOrder));
    }

    /**
     * Same values in every column sent to the server.
     */
    boolean hasSameContent(TourBagBeans pOther) {
        return Objects.equals(code, pOther.code)
                && Objects.equals(typeId, pOther.typeId)
                && Objects.equals(depositCollectOrder, pOther.depositCollectOrder)
                && Objects.equals(contenerPK, pOther.contenerPK);
    }

    /**
     * Bags travel between screens as serialized copies (the deleted bags broadcast), so two copies
     * of one bag are equal: same uuid, or, without uuid, same code at the same stop.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TourBagBeans)) {
            return false;
        }
        TourBagBeans other = (TourBagBeans) o;
        if (uuid != null && other.uuid != null) {
            return uuid.equals(other.uuid);
        }
        return Objects.equals(code, other.code)
                && Objects.equals(depositCollectOrder, other.depositCollectOrder);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(code);
    }
}
