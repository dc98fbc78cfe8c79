/*
 * Local storage for AesBeans rows: lookup by primary key, reading the first stored row, and an
 * upsert keyed on the server primary key that keeps some locally held fields.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.AesBeans;
import fr.raldario.thuit_core.dao.AesDao;

import java.sql.SQLException;

public class AesDaoImpl extends AbstractDao<AesBeans> implements AesDao {

    public AesDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public AesBeans find(Environment pEnvironment, String pPK) {
        return super.find(pEnvironment, pPK, AesBeans.class);
    }

    public AesBeans find(Environment pEnvironment) throws DaoException {
        try {
            QueryBuilder<AesBeans, Integer> builder = getDao(pEnvironment, AesBeans.class).queryBuilder();
            // Returns the first row in query order; on an empty table get(0) throws
            // IndexOutOfBoundsException, which the catch does not wrap in DaoException.
            return builder.query().get(0);
        } catch (SQLException ex) {
            throw new DaoException(ex);
        }
    }

    @Override
    public AesBeans saveByServerPK(Environment pEnvironment, AesBeans pBean) throws DaoException {
        // Every bean saved from the server is marked synchronized, whether it is created or
        // updated.
        pBean.setSync(true);
        AesBeans bean = null;
        AesBeans localBeans = findByServerPK(pEnvironment, pBean.getServerPK(), (Class) pBean.getClass());
        if (localBeans == null) {
            bean = create(pEnvironment, pBean);
        }
        else {
            // Copying the local id makes update overwrite the existing row, and the PDF and
            // uploaded flag are taken from the local row so the server data does not replace them.
            pBean.setId(localBeans.getId());
            pBean.setPdf(localBeans.getPdf());
            pBean.setUploaded(localBeans.isUploaded());
            bean = update(pEnvironment, pBean);
        }
        return bean;
    }
}
