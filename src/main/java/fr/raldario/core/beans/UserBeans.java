package fr.raldario.core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A user of the labo. The keys are not a column: they are rows of the userkey table, linked by
 * the user's server id, and are read and written by the SQL DAOs of the users.
 */
@DatabaseTable(tableName = "user")
public class UserBeans extends AbstractBeans {

    private static final long serialVersionUID = 6512290425011519724L;

    @DatabaseField
    protected String mnemonic;

    /**
     * Locally: what the login stored (the driver carries the SHA-256 of the typed password).
     */
    @DatabaseField
    protected String password;

    @DatabaseField
    protected String name;

    @DatabaseField
    protected String firstName;

    @DatabaseField
    protected String roleCode;

    @DatabaseField
    protected String phonePortable;

    protected List<UserKeyBeans> keys = new ArrayList<>();

    public UserBeans() {
        super();
    }

    public String getMnemonic() {
        return mnemonic;
    }

    public void setMnemonic(String mnemonic) {
        this.mnemonic = mnemonic;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getRoleCode() {
        return roleCode;
    }

    public void setRoleCode(String roleCode) {
        this.roleCode = roleCode;
    }

    public String getPhonePortable() {
        return phonePortable;
    }

    public void setPhonePortable(String phonePortable) {
        this.phonePortable = phonePortable;
    }

    /**
     * The live list: adding or removing here changes the user's keys.
     */
    public List<UserKeyBeans> getKeys() {
        return keys;
    }

    public void setKeys(List<UserKeyBeans> keys) {
        this.keys = keys == null ? new ArrayList<UserKeyBeans>() : keys;
    }
}
