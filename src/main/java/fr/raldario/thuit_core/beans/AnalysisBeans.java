package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;

/**
 * An analysis asked at the appointment, by the server PK of the biology analysis (analysisPK).
 * Rows are linked to their appointment by its local id (column appointment_id).
 */
@DatabaseTable(tableName = "analysis")
public class AnalysisBeans extends AbstractBeans {

    private static final long serialVersionUID = 4021796453219873580L;

    @DatabaseField
    protected String analysisPK;

    @DatabaseField
    protected Long rdvAssignId;

    @DatabaseField
    protected String comment;

    /**
     * Back reference, stored as the appointment's local id but not sent to the server.
     */
    @JsonIgnore
    @DatabaseField(foreign = true)
    protected AppointmentBeans appointment;

    /**
     * Not a column: the appointment DAO looks it up from analysisPK when it reads the appointment.
     */
    protected BiologyAnalysisBeans analysis;

    public AnalysisBeans() {
        super();
    }

    public String getAnalysisPK() {
        return analysisPK;
    }

    public void setAnalysis(BiologyAnalysisBeans analysis) {
        this.analysis = analysis;
    }

    @JsonIgnore
    public void setAppointment(AppointmentBeans appointment) {
        this.appointment = appointment;
    }
}
