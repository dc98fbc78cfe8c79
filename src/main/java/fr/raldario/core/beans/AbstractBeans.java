package fr.raldario.core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * Base of every ORMLite bean. The local key is the generated int id; the server key is serverPK,
 * a numeric string, unique in each table. Beans travel as JSON with the server and as Serializable
 * in intents and bundles.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractBeans implements Serializable {

    private static final long serialVersionUID = 4415391857227309041L;

    /**
     * Local key. 0 while the bean has never been written locally.
     */
    @DatabaseField(generatedId = true)
    protected int id;

    /**
     * Server key, a numeric string. A duplicate makes create fall back to saveByServerPK.
     */
    @DatabaseField(unique = true)
    protected String serverPK;

    /**
     * Set on creation, so a bean created locally can be matched again when the server sends it
     * back with its new serverPK.
     */
    @DatabaseField(index = true)
    protected String uuid;

    /**
     * true when the local copy is the same as the server's.
     */
    @DatabaseField
    protected boolean sync;

    @DatabaseField
    protected Date dateC;

    @DatabaseField
    protected Date dateM;

    @DatabaseField
    protected String userC;

    @DatabaseField
    protected String userM;

    @DatabaseField
    protected Boolean modify;

    @DatabaseField
    protected Boolean del;

    @DatabaseField
    protected Integer action;

    public AbstractBeans() {
        uuid = UUID.randomUUID().toString();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The local id as text, the form sql.AbstractDao.find parses back.
     */
    @JsonIgnore
    public String getPK() {
        return String.valueOf(id);
    }

    public String getServerPK() {
        return serverPK;
    }

    public void setServerPK(String serverPK) {
        this.serverPK = serverPK;
    }

    /**
     * The server key as a number, null while the bean has no server key.
     */
    public Long getServerId() {
        return serverPK == null ? null : Long.valueOf(serverPK);
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", serverPK=" + serverPK + ", uuid=" + uuid
                + ", sync=" + sync + "}";
    }
}
