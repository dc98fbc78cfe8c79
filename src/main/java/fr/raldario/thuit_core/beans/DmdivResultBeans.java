package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

import java.util.Date;

/**
 * A result given by a medical device (dmdiv) for the appointment: the device's id, the product
 * used, and the analysis (server id) it answers. Rows are linked to their appointment by its local
 * id (column appointment_id).
 */
@DatabaseTable(tableName = "dmdivResult")
public class DmdivResultBeans extends AbstractBeans {

    private static final long serialVersionUID = -8573320185436716521L;

    @DatabaseField
    protected Long dmdivId;

    @DatabaseField
    protected Long analysisId;

    @DatabaseField
    protected Integer resultType1;

    @DatabaseField
    protected String resultValue1;

    @DatabaseField
    protected String version;

    @DatabaseField
    protected String dmdivAnalysisSecondaryCode;

    @DatabaseField
    protected String appointmentOid;

    @DatabaseField
    protected String productModel;

    @DatabaseField
    protected Integer enclosure;

    @DatabaseField
    protected Date productExpirationDate;

    @DatabaseField
    protected String productExternalPk;

    @DatabaseField
    protected String batchNumber;

    /**
     * Back reference, stored as the appointment's local id but not sent to the server.
     */
    @JsonIgnore
    @DatabaseField(foreign = true)
    protected AppointmentBeans appointment;

    public DmdivResultBeans() {
        super();
    }

    /**
     * Server id of the biology analysis the result answers.
     */
    public Long getAnalysisId() {
        return analysisId;
    }

    @JsonIgnore
    public void setAppointment(AppointmentBeans appointment) {
        this.appointment = appointment;
    }
}
