/*
 * Local storage for analysis result headers and their result lines. The listing find and count
 * overloads share one private where builder, so both apply the same filter; find adds descending
 * resultDate order and optional paging. findOlder selects the rows the listing filter excludes by
 * date or by dateO. save and saveByServerPK write a header, then its lines with back-references
 * set, and updateReadAll flags every header as read.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.AnalysisResultBeans;
import fr.raldario.thuit_core.beans.AnalysisResultHeaderBeans;
import fr.raldario.thuit_core.dao.AnalysisResultHeaderDao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class AnalysisResultHeaderDaoImpl extends AbstractDao<AnalysisResultHeaderBeans> implements AnalysisResultHeaderDao {

    public AnalysisResultHeaderDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public AnalysisResultHeaderBeans find(Environment pEnvironment, String pPK) {
        return super.find(pEnvironment, pPK, AnalysisResultHeaderBeans.class);
    }

    public List<AnalysisResultHeaderBeans> find(Environment pEnvironment, String pSamplerId, String pEstablishmentSampleId, Boolean pRead, Long pOffset, Long pLimit) throws DaoException {
        // Passing null for the patient id skips the patient filter.
        return find(pEnvironment, pSamplerId, null, pEstablishmentSampleId, pRead, pOffset, pLimit);
    }

    public List<AnalysisResultHeaderBeans> find(Environment pEnvironment, String pSamplerId, String pPatientId, String pEstablishmentSampleId, Boolean pRead, Long pOffset, Long pLimit) throws DaoException {
        try {
            return where(pEnvironment, pSamplerId, pPatientId, pEstablishmentSampleId, pRead, pOffset, pLimit).query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    public long count(Environment pEnvironment, String pSamplerId, String pEstablishmentSampleId, Boolean pRead) throws DaoException {
        return count(pEnvironment, pSamplerId, null, pEstablishmentSampleId, pRead);
    }

    public long count(Environment pEnvironment, String pSamplerId, String pPatientId, String pEstablishmentSampleId, Boolean pRead) throws DaoException {
        try {
            // Offset and limit are null here, so the count covers every matching row.
            return where(pEnvironment, pSamplerId, pPatientId, pEstablishmentSampleId, pRead, null, null).countOf();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    private Where<AnalysisResultHeaderBeans, Integer> where(Environment pEnvironment, String pSamplerId, String pPatientId, String pEstablishmentSampleId, Boolean pRead, Long pOffset, Long pLimit) throws DaoException {
        try {
            QueryBuilder<AnalysisResultHeaderBeans, Integer> builder = getDao(pEnvironment, AnalysisResultHeaderBeans.class).queryBuilder();
            // ORMLite combines clauses left to right, giving (samplerId = s OR
            // establishmentSampleId = e) AND dateO IS NULL, followed by AND patientId = p and AND
            // read = false when those filters apply.
            Where<AnalysisResultHeaderBeans, Integer> where = builder.where();
            where.eq("samplerId", pSamplerId);
            if (pEstablishmentSampleId != null) {
                where.or();
                where.eq("establishmentSampleId", pEstablishmentSampleId);
            }
            where.and();
            where.isNull("dateO");
            if (pPatientId != null) {
                where.and();
                where.eq("patientId", pPatientId);
            }
            // pRead is unboxed, so it must not be null; true keeps read and unread headers, false
            // keeps only unread ones.
            if (!pRead) {
                where.and();
                where.eq("read", false);
            }
            builder.orderBy("resultDate", false);
            // Paging is applied only when both values are given; with either one null, all
            // matching rows come back.
            if ((pOffset != null) && (pLimit != null)) {
                builder.offset(pOffset);
                builder.limit(pLimit);
            }
            // Returns the Where rather than the builder; its query() and countOf() run against the
            // builder it belongs to, ordering and paging included.
            return where;

        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    public List<AnalysisResultHeaderBeans> findOlder(Environment pEnvironment, Date pDate) throws DaoException {
        try {
            QueryBuilder<AnalysisResultHeaderBeans, Integer> builder = getDao(pEnvironment, AnalysisResultHeaderBeans.class).queryBuilder();
            // Matches headers with resultDate before pDate or with dateO set; the listing query
            // excludes the second group.
            Where where = builder.where();
            where.lt("resultDate", pDate);
            where.or();
            where.isNotNull("dateO");
            return where.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    @Override
    public AnalysisResultHeaderBeans save(Environment pEnvironment, AnalysisResultHeaderBeans pBean) throws DaoException {
        AnalysisResultHeaderBeans bean = super.save(pEnvironment, pBean);
        // The header is saved first, and each line then gets a reference to the saved header
        // before the lines are stored together.
        for (AnalysisResultBeans result : bean.getResultLines()) {
            result.setHeader(bean);
        }
        new AnalysisResultDaoImpl(mContext).save(pEnvironment, bean.getResultLines());
        return bean;
    }

    @Override
    public AnalysisResultHeaderBeans saveByServerPK(Environment pEnvironment, AnalysisResultHeaderBeans pBean) throws DaoException {
        AnalysisResultHeaderBeans bean = super.saveByServerPK(pEnvironment, pBean);
        for (AnalysisResultBeans result : bean.getResultLines()) {
            result.setHeader(bean);
        }
        new AnalysisResultDaoImpl(mContext).saveByServerPK(pEnvironment, bean.getResultLines());
        return bean;
    }

    /**
     * No where clause is set, so every header row is marked read; returns the number of rows
     * updated.
     */
    public int updateReadAll(Environment pEnvironment) throws DaoException {
        UpdateBuilder<AnalysisResultHeaderBeans, Integer> updateBuilder = getDao(pEnvironment, AnalysisResultHeaderBeans.class).updateBuilder();
        try {
            updateBuilder.updateColumnValue("read", true);
            return updateBuilder.update();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }
}
