/*
 * Maps one row of the prescription table, with each field a plain column that ORMLite fills on
 * read. The class declares no accessors of its own. An appointment reaches a prescription through
 * AppointmentPrescriptionBeans, whose foreignAutoRefresh loads the whole prescription row along
 * with the link.
 */
package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

import java.util.Date;

/**
 * A prescription (the doctor's order and its scanned file), linked to appointments through
 * appointmentPrescription.
 */
@DatabaseTable(tableName = "prescription")
public class PrescriptionBeans extends AbstractBeans {

    private static final long serialVersionUID = -1452418350990458722L;

    @DatabaseField
    protected String label;

    @DatabaseField
    protected String currentFileName;

    @DatabaseField
    protected String originalFileName;

    @DatabaseField
    protected String originalFileNameCopy;

    @DatabaseField
    protected Long documentTypeId;

    @DatabaseField
    protected Long formatId;

    @DatabaseField
    protected String prescribingDoctorName;

    @DatabaseField
    protected String prescribingDoctorFirstName;

    @DatabaseField
    protected Date prescriptionDate;

    @DatabaseField
    protected Integer multipleId;

    @DatabaseField
    protected Date beginDate;

    @DatabaseField
    protected Date endDate;

    @DatabaseField
    protected Integer multipleNumber;

    @DatabaseField
    protected Integer multipleAppointmentCount;

    @DatabaseField
    protected Integer multipleUsedId;

    @DatabaseField
    protected Integer originalAppointmentId;

    @DatabaseField
    protected Integer mainId;

    @DatabaseField
    protected Integer enclosureId;

    @DatabaseField
    protected Integer patientId;

    /**
     * The analyses are held together in one text column, not as child rows.
     */
    @DatabaseField
    protected String analysisIdList;

    /**
     * ORMLite needs this no-argument constructor to build a bean for each row it reads.
     */
    public PrescriptionBeans() {
        super();
    }
}
