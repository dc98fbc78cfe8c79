/*
 * Lookup contract for analysis result lines: one record fetched by key per environment.
 */
package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.thuit_core.beans.AnalysisResultBeans;

/**
 * Lignes de résultat d'analyse.
 */
public interface AnalysisResultDao {

    AnalysisResultBeans find(Environment pEnvironment, String pPK);
}
