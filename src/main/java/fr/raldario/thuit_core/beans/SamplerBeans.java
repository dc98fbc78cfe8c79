/*
 * Sampler record stored by ORMLite in its own sampler table: it keeps the fields inherited from
 * UserBeans and adds columns for a waiting time, a password-init date and several text values.
 */
package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.UserBeans;

import java.util.Date;

/**
 * A sampler of the labo: a user kept in its own table.
 */
@DatabaseTable(tableName = "sampler")
public class SamplerBeans extends UserBeans {

    private static final long serialVersionUID = 2951447035412207419L;

    @DatabaseField
    protected Integer sendPadWaitingTime;

    @DatabaseField
    protected Date passwordInit;

    @DatabaseField
    protected String adeli;

    @DatabaseField
    protected String rpps;

    @DatabaseField
    protected String town;

    @DatabaseField
    protected String patientFilterControlPK;

    /**
     * ORMLite builds rows through this no-argument constructor.
     */
    public SamplerBeans() {
        super();
    }
}
