package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.FactBeans;

/**
 * Link between an appointment and a fact (an attached document). Both are stored as local ids,
 * in columns appointment and fact.
 */
@DatabaseTable(tableName = "appointmentAttachment")
public class AppointmentAttachmentBeans extends AbstractBeans {

    private static final long serialVersionUID = -5569393290125420431L;

    /**
     * Back reference, not sent to the server.
     */
    @JsonIgnore
    @DatabaseField(columnName = "appointment", foreign = true)
    protected AppointmentBeans appointment;

    @DatabaseField(columnName = "fact", foreign = true, foreignAutoRefresh = true)
    protected FactBeans fact;

    public AppointmentAttachmentBeans() {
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

    public FactBeans getFact() {
        return fact;
    }
}
