/*
 * Lookup contract for analysis result headers, returning the record stored under a key for an
 * environment.
 */
package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.thuit_core.beans.AnalysisResultHeaderBeans;

/**
 * En-têtes de résultat d'analyse.
 */
public interface AnalysisResultHeaderDao {

    AnalysisResultHeaderBeans find(Environment pEnvironment, String pPK);
}
