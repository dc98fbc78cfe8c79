package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.UserBeans;

import java.util.Date;

/**
 * A courier: a user (role code "COURSIER") kept in its own table. The account is valid from
 * beginDate until dateO.
 */
@DatabaseTable(tableName = "driver")
public class DriverBeans extends UserBeans {

    private static final long serialVersionUID = -4551012779186386364L;

    @DatabaseField
    protected Date beginDate;

    /**
     * End of validity of the account, null when it does not end.
     */
    @DatabaseField
    protected Date dateO;

    @DatabaseField
    protected Date passwordInit;

    @DatabaseField
    protected String adeli;

    @DatabaseField
    protected String rpps;

    public DriverBeans() {
        super();
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getDateO() {
        return dateO;
    }

    public void setDateO(Date dateO) {
        this.dateO = dateO;
    }
}
