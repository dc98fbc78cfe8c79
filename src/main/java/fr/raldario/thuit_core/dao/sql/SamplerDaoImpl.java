package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.dao.SamplerDao;

/**
 * SQL access to the samplers.
 */
public class SamplerDaoImpl extends AbstractDao<SamplerBeans> implements SamplerDao {

    public SamplerDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public SamplerBeans find(Environment pEnvironment, String pPK) {
        return super.find(pEnvironment, pPK, SamplerBeans.class);
    }

    @Override
    public SamplerBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
        return super.findByServerPK(pEnvironment, pServerPK, SamplerBeans.class);
    }

    /**
     * Saves a sampler coming from the server, which carries no password: the password of the
     * local row with the same server PK is kept. Without a local row the bean is saved as is.
     */
    public SamplerBeans saveByServerPKNoPassword(Environment pEnvironment, SamplerBeans pBean) throws DaoException {
        SamplerBeans localBeans = findByServerPK(pEnvironment, pBean.getServerPK());
        if (localBeans != null) {
            pBean.setPassword(localBeans.getPassword());
        }
        return saveByServerPK(pEnvironment, pBean);
    }
}
