/*
 * Lookup contract for sampling appointments: fetches one appointment by key within the given
 * environment.
 */
package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;

/**
 * Rendez-vous de prélèvement.
 */
public interface AppointmentDao {

    AppointmentBeans find(Environment pEnvironment, String pPK);
}
