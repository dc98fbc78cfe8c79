package fr.raldario.slc_med_core.beans;

import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * Link between a biology analysis and a tube. Only the table is used here: no code reads or writes
 * its rows.
 */
@DatabaseTable(tableName = "biologicalAnalysisTube")
public class BiologicalAnalysisTubeBeans extends AbstractBeans {

    private static final long serialVersionUID = -2170200217626679272L;

    public BiologicalAnalysisTubeBeans() {
        super();
    }
}
