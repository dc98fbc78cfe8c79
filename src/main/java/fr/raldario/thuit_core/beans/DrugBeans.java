package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * A drug the patient takes, noted at the appointment. Rows are linked to their appointment by its
 * local id (column appointment_id).
 */
@DatabaseTable(tableName = "drug")
public class DrugBeans extends AbstractBeans {

    private static final long serialVersionUID = 28871416121126L;

    @DatabaseField
    protected Long diapasonActivationId;

    @DatabaseField
    protected String doseNew;

    @DatabaseField
    protected String comment;

    @DatabaseField
    protected Long treatmentStatusId;

    @DatabaseField
    protected Long cibleId;

    /**
     * Back reference, stored as the appointment's local id but not sent to the server.
     */
    @JsonIgnore
    @DatabaseField(foreign = true)
    protected AppointmentBeans appointment;

    public DrugBeans() {
        super();
    }

    @JsonIgnore
    public AppointmentBeans getAppointment() {
        return appointment;
    }

    @JsonIgnore
    public void setAppointment(AppointmentBeans appointment) {
        this.appointment = appointment;
    }
}
