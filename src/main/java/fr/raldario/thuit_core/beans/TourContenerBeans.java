package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

import java.util.Objects;

/**
 * A contener (by its server PK) taken along a tour, and whether it has been delivered. Rows are
 * linked to their tour by the tour's local id (column tour_id).
 */
@DatabaseTable(tableName = "tourContener")
public class TourContenerBeans extends AbstractBeans {

    private static final long serialVersionUID = 5094581317524330372L;

    public enum StatusOfDelivery {
        NOT_DELIVERY,
        DELIVERY
    }

    /**
     * Server PK of the contener.
     */
    @DatabaseField
    protected String contenerPK;

    @DatabaseField
    protected StatusOfDelivery delivery;

    /**
     * Back reference, stored as the tour's local id but not sent to the server.
     */
    @JsonIgnore
    @DatabaseField(foreign = true)
    protected TourBeans tour;

    public TourContenerBeans() {
        super();
    }

    public String getContenerPK() {
        return contenerPK;
    }

    public void setContenerPK(String contenerPK) {
        this.contenerPK = contenerPK;
    }

    public StatusOfDelivery getDelivery() {
        return delivery;
    }

    public void setDelivery(StatusOfDelivery delivery) {
        this.delivery = delivery;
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
     * Same contener of the tour: same uuid or same server PK, or, when the other copy has no uuid,
     * same contener PK.
     */
    boolean isSame(TourContenerBeans pOther) {
        return TourBeans.isSameBeans(this, pOther)
                || (pOther.getUuid() == null && contenerPK != null && contenerPK.equals(pOther.contenerPK));
    }

    /**
     * Same values in every column sent to the server.
     */
    boolean hasSameContent(TourContenerBeans pOther) {
        return Objects.equals(contenerPK, pOther.contenerPK)
                && delivery == pOther.delivery;
    }
}
