/*
 * Parameter row stored in the thuitparams table through ORMLite; each field adds one nullable
 * column to those inherited from ApplicationParamsBeans.
 */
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

    /**
     * Boxed Boolean and Integer columns can hold null, so an unset value stays distinct from false
     * or zero.
     */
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

    /**
     * Held as a single String column, not as a list.
     */
    @DatabaseField
    protected String appointmentDocumentTypeIds;

    @DatabaseField
    protected Boolean qrcodePatientLbrtr;

    /**
     * ORMLite needs this no-argument constructor to build the row it reads.
     */
    public ThuitParamsBeans() {
        super();
    }
}
