package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * An establishment where samples are taken. Only the table is used here: no code reads or writes
 * its rows.
 */
@DatabaseTable(tableName = "establishmentSample")
public class EstablishmentSampleBeans extends AbstractBeans {

    private static final long serialVersionUID = -3830758746761690743L;

    @DatabaseField
    protected Long depositRacingId;

    @DatabaseField
    protected Long patientCreateModeId;

    @DatabaseField
    protected Long laboratoryPerformerId;

    public EstablishmentSampleBeans() {
        super();
    }
}
