package fr.raldario.slc_med_core.beans;

import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * A control of a biology analysis. Only the table is used here: no code reads or writes its rows.
 */
@DatabaseTable(tableName = "biologicalAnalysisControl")
public class BiologicalAnalysisControlBeans extends AbstractBeans {

    private static final long serialVersionUID = 7227787562821137170L;

    public BiologicalAnalysisControlBeans() {
        super();
    }
}
