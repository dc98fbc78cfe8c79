package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.beans.RacingDepositBeans;

import java.sql.SQLException;
import java.util.List;

/**
 * SQL access to the planned stops of the racings. They are written and read with their racing
 * (racing_id column); the enterprise of a stop is read back from the entreprise table by its
 * server PK (depositPK column).
 */
public class RacingDepositDaoImpl extends AbstractDao<RacingDepositBeans> {

    public RacingDepositDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public RacingDepositBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
        return super.findByServerPK(pEnvironment, pServerPK, RacingDepositBeans.class);
    }

    /**
     * The traction stops planned with pDeposit: the drive-out and drive-in stops of the other
     * racings at the same enterprise, earliest first.
     */
    public List<RacingDepositBeans> findTraction(Environment pEnvironment, RacingDepositBeans pDeposit) throws DaoException {
        try {
            QueryBuilder<RacingDepositBeans, Integer> builder = getDao(pEnvironment, RacingDepositBeans.class).queryBuilder();
            Where<RacingDepositBeans, Integer> where = builder.where();
            where.eq("depositPK", new SelectArg(pDeposit.getDeposit().getServerPK()));
            where.and();
            where.in("typeId", new SelectArg(CatalogDao.DEPOSIT_DRIVE_OUT), new SelectArg(CatalogDao.DEPOSIT_DRIVE_IN));
            where.and();
            where.ne("racingId", new SelectArg(pDeposit.getRacingId()));
            builder.orderBy("scheduleTime", true);
            return builder.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * The stops of a local racing, in their order in the racing.
     */
    List<RacingDepositBeans> findByRacing(Environment pEnvironment, RacingBeans pRacing) throws DaoException {
        try {
            QueryBuilder<RacingDepositBeans, Integer> builder = getDao(pEnvironment, RacingDepositBeans.class).queryBuilder();
            builder.where().eq("racing_id", new SelectArg(pRacing.getId()));
            builder.orderBy("orderInt", true);
            return builder.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Replaces the stored stops of a racing coming from the server (already saved, so with its
     * local id) by its deposit list, each saved by server PK, so flagged synced. Each stop's
     * enterprise is saved first by server PK, since the stop reads it back from there.
     */
    void saveByRacing(Environment pEnvironment, RacingBeans pRacing) throws DaoException {
        try {
            DeleteBuilder<RacingDepositBeans, Integer> deleteBuilder = getDao(pEnvironment, RacingDepositBeans.class).deleteBuilder();
            deleteBuilder.where().eq("racing_id", new SelectArg(pRacing.getId()));
            deleteBuilder.delete();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
        EnterpriseDaoImpl enterpriseDao = new EnterpriseDaoImpl(mContext);
        for (RacingDepositBeans deposit : pRacing.getDepositList()) {
            if (deposit.getDeposit() != null && deposit.getDeposit().getServerPK() != null) {
                enterpriseDao.saveByServerPK(pEnvironment, deposit.getDeposit());
            }
            deposit.setRacing(pRacing);
            if (deposit.getRacingId() == null) {
                deposit.setRacingId(pRacing.getServerId());
            }
            saveByServerPK(pEnvironment, deposit);
        }
    }
}
