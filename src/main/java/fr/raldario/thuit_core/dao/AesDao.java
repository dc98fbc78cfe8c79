package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.thuit_core.beans.AesBeans;

/**
 * Documents AES (table aes) : lecture par clé locale.
 */
public interface AesDao {

    AesBeans find(Environment pEnvironment, String pPK);
}
