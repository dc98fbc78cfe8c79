package fr.raldario.thuit_core.beans;

import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * A vehicle of the labo a driver can take for a tour (the tour keeps its server PK).
 */
@DatabaseTable(tableName = "vehicle")
public class VehicleBeans extends AbstractBeans {

    private static final long serialVersionUID = -2196185640409434185L;

    public VehicleBeans() {
        super();
    }
}
