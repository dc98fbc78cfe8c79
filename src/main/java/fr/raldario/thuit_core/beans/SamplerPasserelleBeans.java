package fr.raldario.thuit_core.beans;

import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * Link between a sampler and a gateway (passerelle). Only the table is used here: no code reads or
 * writes its rows.
 */
@DatabaseTable(tableName = "samplerPasserelle")
public class SamplerPasserelleBeans extends AbstractBeans {

    private static final long serialVersionUID = 4792039181053811257L;

    public SamplerPasserelleBeans() {
        super();
    }
}
