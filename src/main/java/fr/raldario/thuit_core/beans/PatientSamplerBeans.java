package fr.raldario.thuit_core.beans;

import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * Link between a patient and a sampler. Only the table is used here: no code reads or writes its
 * rows.
 */
@DatabaseTable(tableName = "patientSampler")
public class PatientSamplerBeans extends AbstractBeans {

    private static final long serialVersionUID = 9173952555851530128L;

    public PatientSamplerBeans() {
        super();
    }
}
