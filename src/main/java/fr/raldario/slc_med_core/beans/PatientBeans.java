package fr.raldario.slc_med_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * A patient of the labo. internalPK is the labo's key of the patient (appointments are looked up
 * by it), externalPk the key of the patient in an outside system.
 */
@DatabaseTable(tableName = "patient")
public class PatientBeans extends AbstractBeans {

    private static final long serialVersionUID = -4880183785925917045L;

    @DatabaseField(index = true)
    protected String internalPK;

    /**
     * Indexed as patient_externalPk_idx, the name the version 121 migration gives the index.
     */
    @DatabaseField(index = true)
    protected String externalPk;

    @DatabaseField
    protected String upperFirstName;

    @DatabaseField
    protected String birthdayString;

    @DatabaseField
    protected String birthFirstNameAll;

    @DatabaseField
    protected String upperBirthFirstNameAll;

    @DatabaseField
    protected String birthPlace;

    @DatabaseField
    protected String insNir;

    /**
     * Server id of the patient's referring doctor.
     */
    @DatabaseField
    protected Long referringDoctor;

    @DatabaseField
    protected Boolean merge;

    public PatientBeans() {
        super();
    }
}
