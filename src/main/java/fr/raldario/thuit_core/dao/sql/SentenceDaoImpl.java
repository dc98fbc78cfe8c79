package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.SentenceBeans;

import java.sql.SQLException;

/**
 * SQL access to the sentences of an appointment. AppointmentDaoImpl clears them by appointment
 * before saving the appointment's list again.
 */
public class SentenceDaoImpl extends AbstractDao<SentenceBeans> {

    public SentenceDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * pId is an appointment id. Every row with that appointment_id is removed, and the count of
     * deleted rows is returned.
     */
    public int delete(Environment pEnvironment, int pId) throws DaoException {
        try {
            DeleteBuilder<SentenceBeans, Integer> deleteBuilder = getDao(pEnvironment, SentenceBeans.class).deleteBuilder();
            deleteBuilder.where().eq("appointment_id", new SelectArg(pId));
            return deleteBuilder.delete();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

}
