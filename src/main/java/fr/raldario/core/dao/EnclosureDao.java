/*
 * Create, read, update and delete of enclosure beans; every call is given the Environment it acts
 * for.
 */
package fr.raldario.core.dao;

import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.dao.environment.Environment;

public interface EnclosureDao {

    EnclosureBeans find(Environment pEnvironment, String pId);

    EnclosureBeans create(Environment pEnvironment, EnclosureBeans pBean);

    EnclosureBeans update(Environment pEnvironment, EnclosureBeans pBean);

    int delete(Environment pEnvironment, EnclosureBeans pBean);
}
