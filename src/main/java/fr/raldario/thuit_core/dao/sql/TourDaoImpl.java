package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.DriverBeans;
import fr.raldario.thuit_core.beans.TourBagBeans;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.beans.TourContenerBeans;
import fr.raldario.thuit_core.beans.TourDepositBeans;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * SQL access to the tours. A tour is read and written whole: its deposits, conteners and bags are
 * rows of their own tables linked by the tour's local id (column tour_id), and saving a tour makes
 * the stored rows match its lists. The driver is read back
 * from the driver table by its server PK.
 * <p>
 * An active tour is one still in progress: no end date and finishId CatalogDao.IN_PROGRESS.
 */
public class TourDaoImpl extends AbstractDao<TourBeans> {

    public TourDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public TourBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
        return fill(pEnvironment, super.findByServerPK(pEnvironment, pServerPK, TourBeans.class));
    }

    /**
     * The tour the driver has in progress (the latest one started when there are several), or
     * null.
     */
    public TourBeans findActiveByUser(Environment pEnvironment, String pDriverPK) throws DaoException {
        try {
            QueryBuilder<TourBeans, Integer> builder = getDao(pEnvironment, TourBeans.class).queryBuilder();
            Where<TourBeans, Integer> where = builder.where();
            where.eq("driverPK", new SelectArg(pDriverPK));
            where.and();
            where.isNull("endDate");
            where.and();
            where.eq("finishId", new SelectArg(CatalogDao.IN_PROGRESS));
            builder.orderBy("beginDate", false);
            return fill(pEnvironment, builder.queryForFirst());
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * The tour in progress on the racing pRacingPK driven by another courier than pDriverPK (the
     * one he meets at a traction stop), or null.
     */
    public TourBeans findActive(Environment pEnvironment, String pRacingPK, String pDriverPK) throws DaoException {
        try {
            QueryBuilder<TourBeans, Integer> builder = getDao(pEnvironment, TourBeans.class).queryBuilder();
            Where<TourBeans, Integer> where = builder.where();
            where.eq("racingPK", new SelectArg(pRacingPK));
            where.and();
            where.isNull("endDate");
            where.and();
            where.eq("finishId", new SelectArg(CatalogDao.IN_PROGRESS));
            where.and();
            where.ne("driverPK", new SelectArg(pDriverPK));
            builder.orderBy("beginDate", false);
            return fill(pEnvironment, builder.queryForFirst());
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * The driver's tours not yet synchronized with the server, oldest first.
     */
    public List<TourBeans> findUnsynchronized(Environment pEnvironment, String pDriverPK) throws DaoException {
        try {
            QueryBuilder<TourBeans, Integer> builder = getDao(pEnvironment, TourBeans.class).queryBuilder();
            Where<TourBeans, Integer> where = builder.where();
            where.eq("driverPK", new SelectArg(pDriverPK));
            where.and();
            where.eq("sync", new SelectArg(false));
            builder.orderBy("beginDate", true);
            List<TourBeans> tours = builder.query();
            for (TourBeans tour : tours) {
                fill(pEnvironment, tour);
            }
            return tours;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Saves the tour, then replaces its stored deposits, conteners and bags by its lists, as they
     * are (sync flags included).
     */
    @Override
    public TourBeans save(Environment pEnvironment, TourBeans pBean) throws DaoException {
        TourBeans tour = super.save(pEnvironment, pBean);
        saveChildren(pEnvironment, tour, false);
        return tour;
    }

    /**
     * Stores the server's copy of a tour: the row with its server PK or uuid is replaced and
     * flagged synced, and so are its deposits, conteners and bags. Its driver is stored first when
     * unknown here (a courier met through a traction); another courier already stored is
     * refreshed, keeping his local password and keys, while the session's driver is left as his
     * login stored him.
     */
    @Override
    public TourBeans saveByServerPK(Environment pEnvironment, TourBeans pBean) throws DaoException {
        saveDriver(pEnvironment, pBean.getDriver());
        TourBeans tour = super.saveByServerPK(pEnvironment, pBean);
        saveChildren(pEnvironment, tour, true);
        return tour;
    }

    private void saveDriver(Environment pEnvironment, DriverBeans pDriver) throws DaoException {
        if (pDriver == null || pDriver.getServerPK() == null) {
            return;
        }
        DriverDaoImpl driverDao = new DriverDaoImpl(mContext);
        DriverBeans localDriver = driverDao.findByServerPK(pEnvironment, pDriver.getServerPK());
        if (localDriver == null) {
            driverDao.saveByServerPK(pEnvironment, pDriver);
        } else if (pEnvironment.getUser() == null
                || !pDriver.getServerPK().equals(pEnvironment.getUser().getServerPK())) {
            pDriver.setPassword(localDriver.getPassword());
            pDriver.setKeys(localDriver.getKeys());
            driverDao.saveByServerPK(pEnvironment, pDriver);
        }
    }

    /**
     * Writes the lists of the (saved) tour, each child pointing to it, then deletes the stored
     * children of the tour that are no longer in its lists. pSync is for a copy coming from the
     * server: each child is flagged synced and replaces the stored row with its server PK or uuid.
     */
    private void saveChildren(Environment pEnvironment, TourBeans pTour, boolean pSync) throws DaoException {
        saveChildren(pEnvironment, pTour, TourDepositBeans.class, pTour.getDepositList(), pSync);
        saveChildren(pEnvironment, pTour, TourContenerBeans.class, pTour.getContenerList(), pSync);
        saveChildren(pEnvironment, pTour, TourBagBeans.class, pTour.getBagList(), pSync);
    }

    private <T extends AbstractBeans> void saveChildren(Environment pEnvironment, TourBeans pTour, Class<T> pClass,
            List<T> pChildren, boolean pSync) throws DaoException {
        try {
            Dao<T, Integer> dao = getDao(pEnvironment, pClass);
            List<SelectArg> ids = new ArrayList<>();
            for (T child : pChildren) {
                setTour(child, pTour);
                if (pSync) {
                    child.setSync(true);
                    T old = findStored(dao, child);
                    child.setId(old == null ? 0 : old.getId());
                }
                dao.createOrUpdate(child);
                ids.add(new SelectArg(child.getId()));
            }
            DeleteBuilder<T, Integer> deleteBuilder = dao.deleteBuilder();
            Where<T, Integer> where = deleteBuilder.where();
            where.eq("tour_id", new SelectArg(pTour.getId()));
            if (!ids.isEmpty()) {
                where.and();
                where.notIn("id", ids);
            }
            deleteBuilder.delete();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * The stored row with the server PK, or else the uuid, of pChild; null when it has neither or
     * none matches.
     */
    private <T extends AbstractBeans> T findStored(Dao<T, Integer> pDao, T pChild) throws SQLException {
        if (pChild.getServerPK() != null) {
            T old = pDao.queryBuilder().where().eq("serverPK", new SelectArg(pChild.getServerPK())).queryForFirst();
            if (old != null) {
                return old;
            }
        }
        if (pChild.getUuid() != null) {
            return pDao.queryBuilder().where().eq("uuid", new SelectArg(pChild.getUuid())).queryForFirst();
        }
        return null;
    }

    private void setTour(AbstractBeans pChild, TourBeans pTour) {
        if (pChild instanceof TourDepositBeans) {
            ((TourDepositBeans) pChild).setTour(pTour);
        } else if (pChild instanceof TourContenerBeans) {
            ((TourContenerBeans) pChild).setTour(pTour);
        } else if (pChild instanceof TourBagBeans) {
            ((TourBagBeans) pChild).setTour(pTour);
        }
    }

    /**
     * Reads the deposits, conteners and bags of a stored tour into it, in the order they were
     * saved. Returns the same instance, or null for null.
     */
    private TourBeans fill(Environment pEnvironment, TourBeans pTour) throws DaoException {
        if (pTour == null) {
            return null;
        }
        pTour.setDepositList(findChildren(pEnvironment, pTour, TourDepositBeans.class));
        pTour.setContenerList(findChildren(pEnvironment, pTour, TourContenerBeans.class));
        pTour.setBagList(findChildren(pEnvironment, pTour, TourBagBeans.class));
        return pTour;
    }

    private <T> List<T> findChildren(Environment pEnvironment, TourBeans pTour, Class<T> pClass) throws DaoException {
        try {
            QueryBuilder<T, Integer> builder = getDao(pEnvironment, pClass).queryBuilder();
            builder.where().eq("tour_id", new SelectArg(pTour.getId()));
            builder.orderBy("id", true);
            return builder.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }
}
