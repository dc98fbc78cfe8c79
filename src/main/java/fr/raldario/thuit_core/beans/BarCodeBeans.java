package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * A bar code (tube label) scanned at the appointment. Rows are linked to their appointment by its
 * local id (column appointment_id).
 */
@DatabaseTable(tableName = "barcode")
public class BarCodeBeans extends AbstractBeans {

    private static final long serialVersionUID = 229213113712490L;

    @DatabaseField
    protected Long brokenGlassExecuteId;

    /**
     * Back reference, stored as the appointment's local id but not sent to the server.
     */
    @JsonIgnore
    @DatabaseField(foreign = true)
    protected AppointmentBeans appointment;

    public BarCodeBeans() {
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
