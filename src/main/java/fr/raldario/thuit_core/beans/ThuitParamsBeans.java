package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.ApplicationParamsBeans;

/**
 * The labo's parameters for the thuit applications (one row). The login lock parameters come from
 * ApplicationParamsBeans.
 */
@DatabaseTable(tableName = "thuitparams")
public class ThuitParamsBeans extends ApplicationParamsBeans {

    private static final long serialVersionUID = 8127702693164632001L;

    @DatabaseField
    protected Boolean coursierActive;

    @DatabaseField
    protected Integer sectionInput;

    @DatabaseField
    protected String avalunLabpadEvolutionVersion;

    @DatabaseField
    protected String covidLoincs;

    @DatabaseField
    protected String ariadnext;

    @DatabaseField
    protected Boolean avalunLabpadDataPatient;

    @DatabaseField
    protected String avalunLabpadVersion;

    @DatabaseField
    protected String qrcodeLaboratoryContent;

    @DatabaseField
    protected Integer patientCreate;

    @DatabaseField
    protected Integer appointmentControl;

    @DatabaseField
    protected String ipeBarcodeLaboratoryContent;

    @DatabaseField
    protected String appointmentDocumentTypeIds;

    @DatabaseField
    protected Boolean qrcodePatientLbrtr;

    public ThuitParamsBeans() {
        super();
    }

    public Boolean getCoursierActive() {
        return coursierActive;
    }

    public void setCoursierActive(Boolean coursierActive) {
        this.coursierActive = coursierActive;
    }

    public Integer getSectionInput() {
        return sectionInput;
    }

    public void setSectionInput(Integer sectionInput) {
        this.sectionInput = sectionInput;
    }

    public String getAvalunLabpadEvolutionVersion() {
        return avalunLabpadEvolutionVersion;
    }

    public void setAvalunLabpadEvolutionVersion(String avalunLabpadEvolutionVersion) {
        this.avalunLabpadEvolutionVersion = avalunLabpadEvolutionVersion;
    }

    public String getCovidLoincs() {
        return covidLoincs;
    }

    public void setCovidLoincs(String covidLoincs) {
        this.covidLoincs = covidLoincs;
    }

    public String getAriadnext() {
        return ariadnext;
    }

    public void setAriadnext(String ariadnext) {
        this.ariadnext = ariadnext;
    }

    public Boolean getAvalunLabpadDataPatient() {
        return avalunLabpadDataPatient;
    }

    public void setAvalunLabpadDataPatient(Boolean avalunLabpadDataPatient) {
        this.avalunLabpadDataPatient = avalunLabpadDataPatient;
    }

    public String getAvalunLabpadVersion() {
        return avalunLabpadVersion;
    }

    public void setAvalunLabpadVersion(String avalunLabpadVersion) {
        this.avalunLabpadVersion = avalunLabpadVersion;
    }

    public String getQrcodeLaboratoryContent() {
        return qrcodeLaboratoryContent;
    }

    public void setQrcodeLaboratoryContent(String qrcodeLaboratoryContent) {
        this.qrcodeLaboratoryContent = qrcodeLaboratoryContent;
    }

    public Integer getPatientCreate() {
        return patientCreate;
    }

    public void setPatientCreate(Integer patientCreate) {
        this.patientCreate = patientCreate;
    }

    public Integer getAppointmentControl() {
        return appointmentControl;
    }

    public void setAppointmentControl(Integer appointmentControl) {
        this.appointmentControl = appointmentControl;
    }

    public String getIpeBarcodeLaboratoryContent() {
        return ipeBarcodeLaboratoryContent;
    }

    public void setIpeBarcodeLaboratoryContent(String ipeBarcodeLaboratoryContent) {
        this.ipeBarcodeLaboratoryContent = ipeBarcodeLaboratoryContent;
    }

    public String getAppointmentDocumentTypeIds() {
        return appointmentDocumentTypeIds;
    }

    public void setAppointmentDocumentTypeIds(String appointmentDocumentTypeIds) {
        this.appointmentDocumentTypeIds = appointmentDocumentTypeIds;
    }

    public Boolean getQrcodePatientLbrtr() {
        return qrcodePatientLbrtr;
    }

    public void setQrcodePatientLbrtr(Boolean qrcodePatientLbrtr) {
        this.qrcodePatientLbrtr = qrcodePatientLbrtr;
    }
}
