/*
 * Replaces the set of prescription links of one appointment in the local database and keeps the
 * linked prescriptions in step. save and saveByServerPK read the appointment's existing links,
 * delete them, and store each new prescription and link row. They then remove prescriptions that
 * dropped out, using countUse to check for remaining links. The two differ only in using
 * PrescriptionDaoImpl.save or PrescriptionDaoImpl.saveByServerPK, and delete removes a single link
 * row.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.utils.DatabaseHelper;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.AppointmentPrescriptionBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AppointmentPrescriptionDaoImpl {

    protected final Context mContext;

    public AppointmentPrescriptionDaoImpl(Context pContext) {
        mContext = pContext;
    }

    List<AppointmentPrescriptionBeans> save(Environment pEnvironment, Collection<AppointmentPrescriptionBeans> pBeans) throws DaoException {
        List<AppointmentPrescriptionBeans> prescriptionsList = new ArrayList<AppointmentPrescriptionBeans>(pBeans.size());
        // An empty collection does nothing and returns an empty list, so the appointment's
        // existing links are kept.
        if (!pBeans.isEmpty()) {
            try {
                QueryBuilder<AppointmentPrescriptionBeans, Integer> builder = getDao(pEnvironment).queryBuilder();
                // The appointment id comes from the first bean; all beans are expected to share
                // that appointment.
                builder.where().eq("appointment", pBeans.iterator().next().getAppointment().getId());
                // Existing links are captured before the delete so the cleanup below can compare
                // their prescriptions against the new set.
                List<AppointmentPrescriptionBeans> localBeans = builder.query();
                DeleteBuilder<AppointmentPrescriptionBeans, Integer> deleteBuilder = getDao(pEnvironment).deleteBuilder();
                deleteBuilder.where().eq("appointment", pBeans.iterator().next().getAppointment().getId());
                deleteBuilder.delete();
                for (AppointmentPrescriptionBeans bean : pBeans) {
                    if (bean.getPrescription() != null) {
                        // The prescription is saved before its link row so the link points at a
                        // stored prescription.
                        new PrescriptionDaoImpl(mContext).save(pEnvironment, bean.getPrescription());
                    }
                    getDao(pEnvironment).createOrUpdate(bean);
                    prescriptionsList.add(bean);
                }
                // A prescription linked before but absent from pBeans (compared by id) is deleted
                // through PrescriptionDaoImpl once no other appointment links it.
                for (AppointmentPrescriptionBeans localBean : localBeans) {
                    PrescriptionBeans localPrescription = localBean.getPrescription();
                    if (localPrescription != null) {
                        boolean found = false;
                        for (AppointmentPrescriptionBeans bean : pBeans) {
                            if (bean.getPrescription() != null && localPrescription.getId() == bean.getPrescription().getId()) {
                                found = true;
                                break;
                            }
                        }
                        // countUse runs after this appointment's links were rewritten, so it
                        // counts only links from other appointments. Example: prescription 7
                        // linked to appointments 1 and 2; saving appointment 1 without 7 counts 1
                        // and keeps 7, while doing so after appointment 2 dropped 7 counts 0 and
                        // deletes it.
                        if (!found && countUse(pEnvironment, localPrescription.getId()) == 0) {
                            new PrescriptionDaoImpl(mContext).delete(pEnvironment, localPrescription);
                        }
                    }
                }
            } catch (SQLException ex) {
                throw new DaoException(ex);
            }
        }
        return prescriptionsList;
    }

    /**
     * Same steps as save, except prescriptions are written through
     * PrescriptionDaoImpl.saveByServerPK.
     */
    List<AppointmentPrescriptionBeans> saveByServerPK(Environment pEnvironment, Collection<AppointmentPrescriptionBeans> pBeans) throws DaoException {
        List<AppointmentPrescriptionBeans> prescriptionsList = new ArrayList<AppointmentPrescriptionBeans>(pBeans.size());
        if (!pBeans.isEmpty()) {
            try {
                QueryBuilder<AppointmentPrescriptionBeans, Integer> builder = getDao(pEnvironment).queryBuilder();
                builder.where().eq("appointment", pBeans.iterator().next().getAppointment().getId());
                List<AppointmentPrescriptionBeans> localBeans = builder.query();
                DeleteBuilder<AppointmentPrescriptionBeans, Integer> deleteBuilder = getDao(pEnvironment).deleteBuilder();
                deleteBuilder.where().eq("appointment", pBeans.iterator().next().getAppointment().getId());
                deleteBuilder.delete();
                for (AppointmentPrescriptionBeans bean : pBeans) {
                    if (bean.getPrescription() != null) {
                        new PrescriptionDaoImpl(mContext).saveByServerPK(pEnvironment, bean.getPrescription());
                    }
                    getDao(pEnvironment).createOrUpdate(bean);
                    prescriptionsList.add(bean);
                }
                for (AppointmentPrescriptionBeans localBean : localBeans) {
                    PrescriptionBeans localPrescription = localBean.getPrescription();
                    if (localPrescription != null) {
                        boolean found = false;
                        for (AppointmentPrescriptionBeans bean : pBeans) {
                            if (bean.getPrescription() != null && localPrescription.getId() == bean.getPrescription().getId()) {
                                found = true;
                                break;
                            }
                        }
                        if (!found && countUse(pEnvironment, localPrescription.getId()) == 0) {
                            new PrescriptionDaoImpl(mContext).delete(pEnvironment, localPrescription);
                        }
                    }
                }
            } catch (SQLException ex) {
                throw new DaoException(ex);
            }
        }
        return prescriptionsList;
    }

    /**
     * Counts link rows whose prescription column equals pId, across all appointments; 0 means no
     * link refers to it.
     */
    public long countUse(Environment pEnvironment, int pId) {
        try {
            QueryBuilder<AppointmentPrescriptionBeans, Integer> builder = getDao(pEnvironment).queryBuilder();
            builder.where().eq("prescription", pId);
            return builder.countOf();
        } catch (SQLException ex) {
            throw new DaoException(ex);
        }
    }

    public int delete(Environment pEnvironment, AppointmentPrescriptionBeans pBeans) {
        try {
            // Deletes this one link row and returns the number of rows removed.
            return getDao(pEnvironment).delete(pBeans);
        } catch (SQLException ex) {
            throw new DaoException(ex);
        }
    }

    private Dao<AppointmentPrescriptionBeans, Integer> getDao (Environment pEnvironment) throws DaoException {
        try {
            // The DAO comes from the DatabaseHelper instance for this context and environment; SQL
            // errors become DaoException.
            return DatabaseHelper.getInstance(mContext, pEnvironment).getDao(AppointmentPrescriptionBeans.class);
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

}
