package fr.raldario.thuit_core.beans;

import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * Link between a sampler and an establishment. Only the table is used here: no code reads or writes
 * its rows.
 */
@DatabaseTable(tableName = "samplerEstablishment")
public class SamplerEstablishmentBeans extends AbstractBeans {

    private static final long serialVersionUID = 5644469346390448939L;

    public SamplerEstablishmentBeans() {
        super();
    }
}
