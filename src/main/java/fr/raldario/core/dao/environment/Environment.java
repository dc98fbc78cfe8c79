package fr.raldario.core.dao.environment;

import fr.raldario.core.beans.UserBeans;

import java.io.Serializable;

/**
 * What the DAOs need to reach the labo: who is connected, the credentials sent to the server, the
 * application, the client (which names the local database) and where the server is.
 */
public interface Environment extends Serializable {

    /**
     * The connected user; his mnemonic is the login sent to the server.
     */
    UserBeans getUser();

    /**
     * The password sent to the server, as typed at login.
     */
    String getPassword();

    Long getRootApplication();

    /**
     * The client (labo), which names the local database.
     */
    String getClient();

    /**
     * The path of the API on the server, e.g. "/cxf/6.0/".
     */
    String getApi();

    /**
     * The server's address, without the API path.
     */
    String getUrl();
}
