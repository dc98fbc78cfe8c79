/*
 * Local storage for AnalysisResultBeans; find looks a row up by primary key, and the inherited
 * collection save methods are used by AnalysisResultHeaderDaoImpl to store result lines.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.thuit_core.beans.AnalysisResultBeans;
import fr.raldario.thuit_core.dao.AnalysisResultDao;

public class AnalysisResultDaoImpl extends AbstractDao<AnalysisResultBeans> implements AnalysisResultDao {

    public AnalysisResultDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public AnalysisResultBeans find(Environment pEnvironment, String pPK) {
        return super.find(pEnvironment, pPK, AnalysisResultBeans.class);
    }

}
