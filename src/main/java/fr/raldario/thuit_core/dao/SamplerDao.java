/*
 * Persistence contract for samplers within an environment: create, update and delete a bean, plus
 * two lookups whose single argument is named as a server PK.
 */
package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.thuit_core.beans.SamplerBeans;

/**
 * Préleveurs : accès par clé et par clé serveur.
 */
public interface SamplerDao {

    SamplerBeans find(Environment pEnvironment, String pServerPK);

    SamplerBeans create(Environment pEnvironment, SamplerBeans pBean);

    SamplerBeans update(Environment pEnvironment, SamplerBeans pBean);

    int delete(Environment pEnvironment, SamplerBeans pBean);

    SamplerBeans findByServerPK(Environment pEnvironment, String pServerPK);
}
