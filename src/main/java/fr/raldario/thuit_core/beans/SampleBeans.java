package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

import java.util.Date;

/**
 * A sample taken at the appointment. Rows are linked to their appointment by its local id (column
 * appointment_id).
 */
@DatabaseTable(tableName = "sample")
public class SampleBeans extends AbstractBeans {

    private static final long serialVersionUID = 15192503916830L;

    @DatabaseField
    protected Date collectionDate;

    @DatabaseField
    protected Long conservationModeId;

    @DatabaseField
    protected Long percutageId;

    @DatabaseField
    protected Date percutageDate;

    /**
     * Back reference, stored as the appointment's local id but not sent to the server.
     */
    @JsonIgnore
    @DatabaseField(foreign = true)
    protected AppointmentBeans appointment;

    public SampleBeans() {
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
