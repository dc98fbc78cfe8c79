package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.DriverBeans;
import fr.raldario.thuit_core.beans.RacingBeans;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * SQL access to the racings. A racing is read and written with its planned stops
 * (RacingDepositDaoImpl).
 */
public class RacingDaoImpl extends AbstractDao<RacingBeans> {

    /**
     * Form field of the driver's keys that hold the racings kept in his racing filter.
     */
    public static final Long FORM_FIELD_RACING_FILTER = -71301L;

    public RacingDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * The racings of an entity type, by name, with their stops.
     */
    public List<RacingBeans> findByType(Environment pEnvironment, Long pType) throws DaoException {
        try {
            QueryBuilder<RacingBeans, Integer> builder = getDao(pEnvironment, RacingBeans.class).queryBuilder();
            builder.where().eq("typeId", new SelectArg(pType));
            builder.orderBy("name", true);
            return fill(pEnvironment, builder.query());
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * The courier racings kept by the driver in his racing filter: the racings named by his keys
     * of form field -71301. With no such key every courier racing is kept; a single key without
     * data id means none is.
     */
    public List<RacingBeans> findByDriver(Environment pEnvironment, String pDriverPK) throws DaoException {
        List<UserKeyBeans> racingKeys = new ArrayList<>();
        DriverBeans driver = new DriverDaoImpl(mContext).findByServerPK(pEnvironment, pDriverPK);
        if (driver != null) {
            for (UserKeyBeans key : driver.getKeys()) {
                if (FORM_FIELD_RACING_FILTER.equals(key.getFormFieldId())) {
                    racingKeys.add(key);
                }
            }
        }
        if (racingKeys.isEmpty()) {
            return findByType(pEnvironment, RacingBeans.ENTITY_TYPE_RACING_COURIER);
        }
        List<SelectArg> racingPKs = new ArrayList<>();
        for (UserKeyBeans key : racingKeys) {
            if (key.getDataId() != null) {
                racingPKs.add(new SelectArg(key.getDataId().toString()));
            }
        }
        if (racingPKs.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            QueryBuilder<RacingBeans, Integer> builder = getDao(pEnvironment, RacingBeans.class).queryBuilder();
            Where<RacingBeans, Integer> where = builder.where();
            where.eq("typeId", new SelectArg(RacingBeans.ENTITY_TYPE_RACING_COURIER));
            where.and();
            where.in("serverPK", racingPKs);
            builder.orderBy("name", true);
            return fill(pEnvironment, builder.query());
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * The racing with this server PK and its stops, or null.
     */
    @Override
    public RacingBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
        RacingBeans racing = super.findByServerPK(pEnvironment, pServerPK, RacingBeans.class);
        if (racing != null) {
            racing.setDepositList(new RacingDepositDaoImpl(mContext).findByRacing(pEnvironment, racing));
        }
        return racing;
    }

    /**
     * Saves a racing coming from the server, then replaces its stored stops by the ones it
     * carries.
     */
    @Override
    public RacingBeans saveByServerPK(Environment pEnvironment, RacingBeans pBean) throws DaoException {
        RacingBeans racing = super.saveByServerPK(pEnvironment, pBean);
        new RacingDepositDaoImpl(mContext).saveByRacing(pEnvironment, racing);
        return racing;
    }

    private List<RacingBeans> fill(Environment pEnvironment, List<RacingBeans> pRacings) throws DaoException {
        RacingDepositDaoImpl depositDao = new RacingDepositDaoImpl(mContext);
        for (RacingBeans racing : pRacings) {
            racing.setDepositList(depositDao.findByRacing(pEnvironment, racing));
        }
        return pRacings;
    }
}
