package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * Link between an appointment and a prescription, which several appointments can share. Both are
 * stored as local ids, in columns appointment and prescription.
 */
@DatabaseTable(tableName = "appointmentPrescription")
public class AppointmentPrescriptionBeans extends AbstractBeans {

    private static final long serialVersionUID = 3395263580931620911L;

    /**
     * Back reference, not sent to the server.
     */
    @JsonIgnore
    @DatabaseField(columnName = "appointment", foreign = true)
    protected AppointmentBeans appointment;

    @DatabaseField(columnName = "prescription", foreign = true, foreignAutoRefresh = true)
    protected PrescriptionBeans prescription;

    public AppointmentPrescriptionBeans() {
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

    public PrescriptionBeans getPrescription() {
        return prescription;
    }
}
