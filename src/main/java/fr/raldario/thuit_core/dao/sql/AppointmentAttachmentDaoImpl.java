/*
 * Replaces the set of attachment links of one appointment in the local database and keeps the
 * linked facts in step. save and saveByServerPK read the appointment's existing links, delete
 * them, save each new fact and link, then delete facts that were linked before but are absent from
 * the new set. The two differ only in saving facts through FactDaoImpl.save or
 * FactDaoImpl.saveByServerPK. The DAO for each call comes from DatabaseHelper for the given
 * environment.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.FactDaoImpl;
import fr.raldario.core.dao.sql.utils.DatabaseHelper;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.AppointmentAttachmentBeans;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class AppointmentAttachmentDaoImpl {

    protected final Context mContext;

    AppointmentAttachmentDaoImpl(Context pContext) {
        mContext = pContext;
    }

    /**
     * An empty collection does nothing and returns an empty list, so the existing links stay in
     * place.
     */
    List<AppointmentAttachmentBeans> save(Environment pEnvironment, Collection<AppointmentAttachmentBeans> pBeans) throws DaoException {
        List<AppointmentAttachmentBeans> beansList = new ArrayList<AppointmentAttachmentBeans>(pBeans.size());
        if (!pBeans.isEmpty()) {
            try {
                QueryBuilder<AppointmentAttachmentBeans, Integer> builder = getDao(pEnvironment).queryBuilder();
                // The appointment id is taken from the first bean, so every bean in the collection
                // is expected to belong to that one appointment.
                builder.where().eq("appointment", pBeans.iterator().next().getAppointment().getId());
                // The current links are read before the delete so the cleanup loop below can still
                // see which facts they referenced.
                List<AppointmentAttachmentBeans> localBeans = builder.query();
                DeleteBuilder<AppointmentAttachmentBeans, Integer> deleteBuilder = getDao(pEnvironment).deleteBuilder();
                deleteBuilder.where().eq("appointment", pBeans.iterator().next().getAppointment().getId());
                deleteBuilder.delete();
                for (AppointmentAttachmentBeans bean : pBeans) {
                    if (bean.getFact() != null) {
                        // The fact is saved before its link row so the link refers to a stored
                        // fact.
                        new FactDaoImpl(mContext).save(pEnvironment, bean.getFact());
                    }
                    getDao(pEnvironment).createOrUpdate(bean);
                    beansList.add(bean);
                }
                // A fact that was linked before and whose id matches no fact in pBeans is deleted
                // outright. Example: old facts 3 and 5 and new facts 5 and 8 give links rewritten
                // to 5 and 8, and fact 3 is deleted.
                for (AppointmentAttachmentBeans localBean : localBeans) {
                    FactBeans localFact = localBean.getFact();
                    if (localFact != null) {
                        boolean found = false;
                        for (AppointmentAttachmentBeans bean : pBeans) {
                            if (bean.getFact() != null && localFact.getId() == bean.getFact().getId()) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            new FactDaoImpl(mContext).delete(pEnvironment, localFact);
                        }
                    }
                }
            } catch (SQLException ex) {
                throw new DaoException(ex);
            }
        }
        return beansList;
    }

    /**
     * Same steps as save, but facts are written through FactDaoImpl.saveByServerPK.
     */
    List<AppointmentAttachmentBeans> saveByServerPK(Environment pEnvironment, Collection<AppointmentAttachmentBeans> pBeans) throws DaoException {
        List<AppointmentAttachmentBeans> beansList = new ArrayList<AppointmentAttachmentBeans>(pBeans.size());
        if (!pBeans.isEmpty()) {
            try {
                QueryBuilder<AppointmentAttachmentBeans, Integer> builder = getDao(pEnvironment).queryBuilder();
                builder.where().eq("appointment", pBeans.iterator().next().getAppointment().getId());
                List<AppointmentAttachmentBeans> localBeans = builder.query();
                DeleteBuilder<AppointmentAttachmentBeans, Integer> deleteBuilder = getDao(pEnvironment).deleteBuilder();
                deleteBuilder.where().eq("appointment", pBeans.iterator().next().getAppointment().getId());
                deleteBuilder.delete();
                for (AppointmentAttachmentBeans bean : pBeans) {
                    if (bean.getFact() != null) {
                        new FactDaoImpl(mContext).saveByServerPK(pEnvironment, bean.getFact());
                    }
                    getDao(pEnvironment).createOrUpdate(bean);
                    beansList.add(bean);
                }
                for (AppointmentAttachmentBeans localBean : localBeans) {
                    FactBeans localFact = localBean.getFact();
                    if (localFact != null) {
                        boolean found = false;
                        for (AppointmentAttachmentBeans bean : pBeans) {
                            if (bean.getFact() != null && localFact.getId() == bean.getFact().getId()) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            new FactDaoImpl(mContext).delete(pEnvironment, localFact);
                        }
                    }
                }
            } catch (SQLException ex) {
                throw new DaoException(ex);
            }
        }
        return beansList;
    }

    AppointmentAttachmentBeans find(Environment pEnvironment, int appointmentId, int factId) {
        try {
            QueryBuilder<AppointmentAttachmentBeans, Integer> builder = getDao(pEnvironment).queryBuilder();
            Where<AppointmentAttachmentBeans, Integer> where = builder.where();
            where.eq("appointment", appointmentId);
            where.and();
            where.eq("fact", factId);
            // Returns the first link matching both the appointment id and the fact id, or null
            // when none exists.
            return builder.queryForFirst();
        } catch (SQLException ex) {
            throw new DaoException(ex);
        }
    }

    private Dao<AppointmentAttachmentBeans, Integer> getDao (Environment pEnvironment) throws DaoException {
        try {
            // SQL errors while obtaining the DAO are rethrown as DaoException.
            return DatabaseHelper.getInstance(mContext, pEnvironment).getDao(AppointmentAttachmentBeans.class);
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

}
