package fr.raldario.slc_med_core.beans;

import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * A doctor of the town, who can be the referring doctor of an appointment.
 */
@DatabaseTable(tableName = "cityDoctor")
public class CityDoctorBeans extends AbstractBeans {

    private static final long serialVersionUID = 981328892699306230L;

    public CityDoctorBeans() {
        super();
    }
}
