/*
 * Stores in plain fields, set one by one, the values the Environment getters return, plus a
 * version, a language and the application parameters, which have only setters here. Nothing is
 * checked or given a default, so each getter returns null until its setter has run. The class is
 * abstract, so each application supplies its own subclass.
 */
package fr.raldario.core.dao.environment;

import fr.raldario.core.beans.ApplicationParamsBeans;
import fr.raldario.core.beans.UserBeans;

/**
 * Base of the applications' environments, filled at login and kept for the session.
 */
public abstract class AbstractEnvironment implements Environment {

    /**
     * Environment extends Serializable, and the user and params beans held here are Serializable
     * too, so the whole session can be serialized.
     */
    private static final long serialVersionUID = 1903225427117264316L;

    private UserBeans mUser;

    private String mPassword;

    private Long mRootApplication;

    /**
     * Protected, unlike most fields here, so subclasses can read the client directly.
     */
    protected String mClient;

    /**
     * The server's address; applications may hold a template in it (see their getUrl).
     */
    protected String mUrl;

    private String mApi;

    private int mVersion;

    private Long mLang;

    private ApplicationParamsBeans mParams;

    public AbstractEnvironment() {
    }

    @Override
    public UserBeans getUser() {
        return mUser;
    }

    /**
     * Keeps the reference and does not copy the bean, so later changes to the user bean show
     * through getUser.
     */
    public void setUser(UserBeans pUser) {
        mUser = pUser;
    }

    @Override
    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String pPassword) {
        mPassword = pPassword;
    }

    @Override
    public Long getRootApplication() {
        return mRootApplication;
    }

    public void setRootApplication(Long pRootApplication) {
        mRootApplication = pRootApplication;
    }

    @Override
    public String getClient() {
        return mClient;
    }

    public void setClient(String pClient) {
        mClient = pClient;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String pUrl) {
        mUrl = pUrl;
    }

    @Override
    public String getApi() {
        return mApi;
    }

    public void setApi(String pApi) {
        mApi = pApi;
    }

    public void setVersion(int pVersion) {
        mVersion = pVersion;
    }

    public void setLang(Long pLang) {
        mLang = pLang;
    }

    public void setParams(ApplicationParamsBeans pParams) {
        mParams = pParams;
    }
}
