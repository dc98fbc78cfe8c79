/*
 * An ORMLite row of the entreprise table: a name, a label, a phone and a postal address, all plain
 * strings, on top of the local id, server key, uuid and sync flag inherited from AbstractBeans.
 * The REST EnterpriseDaoImpl receives these beans a page at a time and passes them to the SQL
 * DAO's saveByServerPK.
 */
package fr.raldario.core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An enterprise of the labo: the deposit sites of the racings.
 */
@DatabaseTable(tableName = "entreprise")
public class EnterpriseBeans extends AbstractBeans {

    /**
     * Fixed so that an enterprise serialized into an intent or bundle still reads back after
     * compatible changes to the class.
     */
    private static final long serialVersionUID = -5204658370839470143L;

    @DatabaseField
    protected String name;

    @DatabaseField
    protected String label1;

    @DatabaseField
    protected String tel;

    @DatabaseField
    protected String adr1;

    @DatabaseField
    protected String adr2;

    /**
     * Stored as text, so a postal code keeps any leading zeros and can hold letters.
     */
    @DatabaseField
    protected String postCodeNumber;

    @DatabaseField
    protected String town;

    /**
     * super() gives every new instance a fresh random uuid.
     */
    public EnterpriseBeans() {
        super();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel1() {
        return label1;
    }

    public void setLabel1(String label1) {
        this.label1 = label1;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getAdr1() {
        return adr1;
    }

    public void setAdr1(String adr1) {
        this.adr1 = adr1;
    }

    public String getAdr2() {
        return adr2;
    }

    public void setAdr2(String adr2) {
        this.adr2 = adr2;
    }

    public String getPostCodeNumber() {
        return postCodeNumber;
    }

    public void setPostCodeNumber(String postCodeNumber) {
        this.postCodeNumber = postCodeNumber;
    }

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
    }
}
