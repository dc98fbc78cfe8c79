package fr.raldario.core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A value attached to a user for a form field (e.g. a favourite racing: formFieldId -71301 and
 * dataId = the racing's server id). Rows are linked to their user by userId, the user's server id.
 */
@DatabaseTable(tableName = "userkey")
public class UserKeyBeans extends AbstractBeans {

    private static final long serialVersionUID = -2712215873406516383L;

    /**
     * Type of a key whose value is in dataId.
     */
    public static final Long KEY_TYP_NUM_LONG = -71401L;

    @DatabaseField(index = true)
    protected Long userId;

    @DatabaseField
    protected Long formFieldId;

    @DatabaseField
    protected Long typeId;

    @DatabaseField
    protected Long dataId;

    @DatabaseField
    protected String dataStr;

    @DatabaseField
    protected Date dataDate;

    /**
     * Back reference, neither stored nor sent.
     */
    @JsonIgnore
    protected transient UserBeans user;

    public UserKeyBeans() {
        super();
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getFormFieldId() {
        return formFieldId;
    }

    public void setFormFieldId(Long formFieldId) {
        this.formFieldId = formFieldId;
    }

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public String getDataStr() {
        return dataStr;
    }

    public Date getDataDate() {
        return dataDate;
    }

    @JsonIgnore
    public void setUser(UserBeans user) {
        this.user = user;
    }
}
