package fr.raldario.core.dao;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.environment.Environment;

import java.util.List;

/**
 * Catalog entries, and the server ids of the entries the code relies on. The ids are boxed so
 * they compare with equals against the beans' Long ids.
 */
public interface CatalogDao {

    /**
     * Type of the bag catalog entries.
     */
    Long TYPE_BAG = -70100L;

    Long YES = -70001L;

    Long NO = -70002L;

    /**
     * A tour that is not finished (a tour's finishId).
     */
    Long IN_PROGRESS = -70201L;

    /**
     * How a tour ended: finished, given up or cancelled.
     */
    Long FINISH = -70202L;

    Long GIVE_UP = -70203L;

    Long CANCEL = -70204L;

    /**
     * Deposit types of a racing: collect, traction start and traction end.
     */
    Long DEPOSIT_COLLECTOR = -70301L;

    Long DEPOSIT_DRIVE_OUT = -70302L;

    Long DEPOSIT_DRIVE_IN = -70303L;

    CatalogBeans create(Environment pEnvironment, CatalogBeans pObject);

    CatalogBeans update(Environment pEnvironment, CatalogBeans pObject);

    int delete(Environment pEnvironment, CatalogBeans pObject);

    CatalogBeans find(Environment pEnvironment, String pId);

    List<CatalogBeans> findByType(Environment pEnvironment, long pType);
}
