/*
 * Maps one row of the appointment table through ORMLite, with three small enums kept as integer
 * columns and eight child lists loaded with the row. A newly built bean starts as NOT_SYNCHRONIZED
 * and NOT_PRINTABLE, with a null section and empty lists. A bean read from the database takes the
 * stored values instead, because ORMLite builds it with the no-argument constructor and then sets
 * the fields. The list getters return the bean's own collections, not copies, so whatever a caller
 * adds to them is what the appointment DAO later writes back.
 */
package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.slc_med_core.beans.CityDoctorBeans;
import fr.raldario.slc_med_core.beans.PatientBeans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * An appointment of a patient for a sample. section, status and printStatus are stored as their
 * ordinals (raw SQL compares section with ordinals), so the order of their constants must not
 * change.
 * <p>
 * The lists are eager ORMLite foreign collections: they are read with the appointment, and the
 * appointment DAO rewrites their rows (linked by column appointment_id, or appointment for the
 * prescriptions and attachments) from them when saving.
 */
@DatabaseTable(tableName = "appointment")
public class AppointmentBeans extends AbstractBeans {

    /**
     * Kept fixed so serialized appointments stay readable after fields are added or removed.
     */
    private static final long serialVersionUID = -1904563719040961213L;

    /**
     * Where the appointment stands for the sampler.
     */
    public enum Section {
        WAITING_SAMPLE,
        TODO_SAMPLER,
        TODO_ESTABLISHMENT,
        PRE_REQUEST,
        SAMPLE,
        INF_PAT
    }

    /**
     * Where the appointment stands with the server.
     */
    public enum Status {
        /**
         * Stored as 0 and used as the default of new beans; SYNCHRONIZED is 1 and ERROR is 2.
         */
        NOT_SYNCHRONIZED,
        SYNCHRONIZED,
        ERROR
    }

    /**
     * Stored by ordinal like the others: NOT_PRINTABLE 0, PRINTABLE 1, PRINTED 2.
     */
    public enum PrintStatus {
        NOT_PRINTABLE,
        PRINTABLE,
        PRINTED
    }

    /**
     * Has no default, so it stays null until setSection is called.
     */
    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    protected Section section;

    /**
     * The default applies only to beans built in code; on read, the stored ordinal replaces it.
     */
    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    protected Status status = Status.NOT_SYNCHRONIZED;

    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    protected PrintStatus printStatus = PrintStatus.NOT_PRINTABLE;

    /**
     * Declared without foreignAutoRefresh, so an appointment read from the database carries a
     * patient with only its id filled in. referringDoctor sets foreignAutoRefresh, so the whole
     * doctor row is read as well.
     */
    @DatabaseField(foreign = true)
    protected PatientBeans patient;

    /**
     * Stored as the doctor's local id.
     */
    @DatabaseField(columnName = "referringDoctor", foreign = true, foreignAutoRefresh = true)
    protected CityDoctorBeans referringDoctor;

    @DatabaseField
    protected Date date;

    @DatabaseField
    protected Date dateFait;

    @DatabaseField
    protected Date dateSample;

    @DatabaseField
    protected Date dateValidation;

    @DatabaseField
    protected Date dateO;

    @DatabaseField
    protected String samplerPK;

    @DatabaseField
    protected String establishmentSampleId;

    @DatabaseField
    protected Long collectorId;

    @DatabaseField
    protected boolean over;

    @DatabaseField
    protected Long workId;

    @DatabaseField
    protected String qrcodeOrigin;

    @DatabaseField
    protected String errorMessage;

    @DatabaseField
    protected String referringDoctorName;

    @DatabaseField
    protected String referringDoctorFirstName;

    @DatabaseField
    protected Long patientModeId;

    @DatabaseField
    protected Long preRequestId;

    @DatabaseField
    protected Integer km;

    @DatabaseField
    protected Integer allTaxeIncludedPrice;

    @DatabaseField
    protected Long paymentMethodId;

    @DatabaseField
    protected Long ariadnextId;

    @DatabaseField
    protected String serialPhone;

    @DatabaseField
    protected Integer visible;

    @DatabaseField
    protected String fastConsumerLaboratory;

    @DatabaseField
    protected Long fastTypeId;

    @DatabaseField
    protected Long fastStatusId;

    @DatabaseField
    protected Long covidCountryId;

    @DatabaseField
    protected Long covidForeignCountryId;

    @DatabaseField
    protected String covidScreeningCampaignNumber;

    @DatabaseField
    protected String covidTemporaryZipCode;

    @DatabaseField
    protected Long covidTemporaryDepartmentId;

    @DatabaseField
    protected Long covidTemporaryCountryId;

    @DatabaseField
    protected Integer patientHeight;

    @DatabaseField
    protected Date pregnancyDate;

    @DatabaseField
    protected Long healthProfessionnalId;

    @DatabaseField
    protected Long covidContactId;

    @DatabaseField
    protected Long covidHouseTypologyId;

    @DatabaseField
    protected Long covidFirstSymptomOnsetId;

    @DatabaseField
    protected String smartphoneVersionCreate;

    @DatabaseField
    protected String wsVersionCreate;

    @DatabaseField
    protected String smartphoneVersionModify;

    @DatabaseField
    protected String wsVersionModify;

    @DatabaseField
    protected Long foodConsumptionId;

    @DatabaseField
    protected Long transmissionResultEstablishmentId;

    /**
     * With eager set on all eight collections, reading one appointment also runs one query per
     * collection. Each list starts as an empty ArrayList, so a new bean's getters return an empty
     * list, never null.
     */
    @ForeignCollectionField(eager = true)
    protected Collection<AppointmentPrescriptionBeans> prescriptionList = new ArrayList<>();

    @ForeignCollectionField(eager = true)
    protected Collection<AnalysisBeans> analysisList = new ArrayList<>();

    @ForeignCollectionField(eager = true)
    protected Collection<DrugBeans> drugList = new ArrayList<>();

    @ForeignCollectionField(eager = true)
    protected Collection<SampleBeans> sampleList = new ArrayList<>();

    @ForeignCollectionField(eager = true)
    protected Collection<BarCodeBeans> barcodeList = new ArrayList<>();

    @ForeignCollectionField(eager = true)
    protected Collection<SentenceBeans> sentenceList = new ArrayList<>();

    @ForeignCollectionField(eager = true)
    protected Collection<DmdivResultBeans> dmdivResultList = new ArrayList<>();

    @ForeignCollectionField(eager = true)
    protected Collection<AppointmentAttachmentBeans> attachmentList = new ArrayList<>();

    public AppointmentBeans() {
        super();
    }

    public void setSection(Section section) {
        this.section = section;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public PrintStatus getPrintStatus() {
        return printStatus;
    }

    public void setPrintStatus(PrintStatus printStatus) {
        this.printStatus = printStatus;
    }

    public PatientBeans getPatient() {
        return patient;
    }

    public CityDoctorBeans getReferringDoctor() {
        return referringDoctor;
    }

    public Date getDateSample() {
        return dateSample;
    }

    public String getSamplerPK() {
        return samplerPK;
    }

    public void setOver(boolean over) {
        this.over = over;
    }

    public Long getWorkId() {
        return workId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns the live collection; the appointment DAO rewrites the child rows from its contents
     * when saving.
     */
    public Collection<AppointmentPrescriptionBeans> getPrescriptionList() {
        return prescriptionList;
    }

    public Collection<AnalysisBeans> getAnalysisList() {
        return analysisList;
    }

    public Collection<DrugBeans> getDrugList() {
        return drugList;
    }

    public Collection<SampleBeans> getSampleList() {
        return sampleList;
    }

    public Collection<BarCodeBeans> getBarcodeList() {
        return barcodeList;
    }

    public Collection<SentenceBeans> getSentenceList() {
        return sentenceList;
    }

    public Collection<DmdivResultBeans> getDmdivResultList() {
        return dmdivResultList;
    }

    public Collection<AppointmentAttachmentBeans> getAttachmentList() {
        return attachmentList;
    }
}
