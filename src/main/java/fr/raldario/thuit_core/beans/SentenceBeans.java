package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * A sentence (comment) of the appointment. Rows are linked to their appointment by its local id
 * (column appointment_id).
 */
@DatabaseTable(tableName = "sentence")
public class SentenceBeans extends AbstractBeans {

    private static final long serialVersionUID = 3240112083178L;

    /**
     * Back reference, stored as the appointment's local id but not sent to the server.
     */
    @JsonIgnore
    @DatabaseField(foreign = true)
    protected AppointmentBeans appointment;

    public SentenceBeans() {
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
