/*
 * Local storage for AnalysisBeans: lookup by primary key and bulk removal of all analyses tied to
 * one appointment.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.dao.AnalysisDao;

import java.sql.SQLException;

public class AnalysisDaoImpl extends AbstractDao<AnalysisBeans> implements AnalysisDao {

    public AnalysisDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public AnalysisBeans find(Environment pEnvironment, String pPK) {
        return super.find(pEnvironment, pPK, AnalysisBeans.class);
    }

    public int delete(Environment pEnvironment, int pId) throws DaoException {
        try {
            DeleteBuilder<AnalysisBeans, Integer> deleteBuilder = getDao(pEnvironment, AnalysisBeans.class).deleteBuilder();
            // Deletes every row whose appointment_id column equals pId and returns the number of
            // rows removed, 0 when none match; SQL errors surface as DaoException.
            deleteBuilder.where().eq("appointment_id", pId);
            return deleteBuilder.delete();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

}
