package fr.raldario.core.beans;

import com.j256.ormlite.field.DatabaseField;

/**
 * Parameters every application gets from the server. The application's own params bean extends
 * it and names the table.
 */
public abstract class ApplicationParamsBeans extends AbstractBeans {

    private static final long serialVersionUID = -1726339155230512014L;

    /**
     * Minutes the login stays locked after too many failures; 0 means no lock.
     */
    @DatabaseField
    protected Integer loginDelay;

    /**
     * Failed logins allowed before the lock; 0 means no lock.
     */
    @DatabaseField
    protected Integer loginQuantityMax;

    public int getLoginDelay() {
        return loginDelay == null ? 0 : loginDelay;
    }

    public void setLoginDelay(Integer loginDelay) {
        this.loginDelay = loginDelay;
    }

    public int getLoginQuantityMax() {
        return loginQuantityMax == null ? 0 : loginQuantityMax;
    }

    public void setLoginQuantityMax(Integer loginQuantityMax) {
        this.loginQuantityMax = loginQuantityMax;
    }
}
