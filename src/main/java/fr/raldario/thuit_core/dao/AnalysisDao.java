/*
 * Lookup contract for an appointment's analyses: one record fetched by key.
 */
package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.thuit_core.beans.AnalysisBeans;

/**
 * Analyses d'un rendez-vous.
 */
public interface AnalysisDao {

    AnalysisBeans find(Environment pEnvironment, String pPK);
}
