/*
 * Create, read, update and delete of user beans, each given an Environment; connect alone takes no
 * id, so its result depends only on that environment.
 */
package fr.raldario.core.dao;

import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.dao.environment.Environment;

public interface UserDao {

    UserBeans find(Environment pEnvironment, String pId);

    UserBeans create(Environment pEnvironment, UserBeans pBean);

    UserBeans update(Environment pEnvironment, UserBeans pBean);

    int delete(Environment pEnvironment, UserBeans pBean);

    /**
     * The user whose credentials the environment holds.
     */
    UserBeans connect(Environment pEnvironment);
}
