package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.sql.UserKeyDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.StringUtils;
import fr.raldario.thuit_core.beans.DriverBeans;

import java.sql.SQLException;

/**
 * SQL access to the couriers. A driver's keys (racing filter among others) are rows of the userkey
 * table linked by the driver's server id: they are written with the driver and read back with it
 * through UserKeyDaoImpl.
 */
public class DriverDaoImpl extends AbstractDao<DriverBeans> {

    public DriverDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Offline login: the driver whose mnemonic is the environment user's and whose stored password
     * is the SHA-256 of the environment password, with its keys. Returns null when none matches.
     */
    public DriverBeans connect(Environment pEnvironment) throws DaoException {
        try {
            QueryBuilder<DriverBeans, Integer> builder = getDao(pEnvironment, DriverBeans.class).queryBuilder();
            Where<DriverBeans, Integer> where = builder.where();
            where.eq("mnemonic", new SelectArg(pEnvironment.getUser().getMnemonic()));
            where.and();
            where.eq("password", new SelectArg(StringUtils.sha256(pEnvironment.getPassword())));
            return new UserKeyDaoImpl(mContext).withKeys(pEnvironment, builder.queryForFirst());
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * The first driver with this server PK, with its keys, or null.
     */
    @Override
    public DriverBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
        return new UserKeyDaoImpl(mContext).withKeys(pEnvironment,
                super.findByServerPK(pEnvironment, pServerPK, DriverBeans.class));
    }

    @Override
    public DriverBeans save(Environment pEnvironment, DriverBeans pBean) throws DaoException {
        DriverBeans bean = super.save(pEnvironment, pBean);
        new UserKeyDaoImpl(mContext).saveByUser(pEnvironment, bean);
        return bean;
    }

    @Override
    public DriverBeans saveByServerPK(Environment pEnvironment, DriverBeans pBean) throws DaoException {
        DriverBeans bean = super.saveByServerPK(pEnvironment, pBean);
        new UserKeyDaoImpl(mContext).saveByUser(pEnvironment, bean);
        return bean;
    }
}
