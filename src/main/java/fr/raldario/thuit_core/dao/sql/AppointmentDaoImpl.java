/*
 * Reads and writes appointment rows through ORMLite query builders from the DAO base class, and
 * writes each appointment's child collections along with it. Query methods build a Where over
 * appointment columns, sometimes joined to the patient or result tables, and most pass their
 * results through fillAppointment, which reloads the patient and attaches the catalog analysis to
 * each analysis line. Write methods store the referring doctor (and, on create or server sync, the
 * patient) first, then the appointment row, then the children. Most child kinds are replaced by
 * deleting every row for the appointment id and saving the bean's current list. saveByServerPK
 * also derives the section, over flag, print status and status from the sample date, workId,
 * sampler and error message before storing.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.DateUtils;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.slc_med_core.dao.sql.CityDoctorDaoImpl;
import fr.raldario.slc_med_core.dao.sql.PatientDaoImpl;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AppointmentAttachmentBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.AppointmentPrescriptionBeans;
import fr.raldario.thuit_core.beans.BarCodeBeans;
import fr.raldario.thuit_core.beans.DmdivResultBeans;
import fr.raldario.thuit_core.beans.DrugBeans;
import fr.raldario.thuit_core.beans.SampleBeans;
import fr.raldario.thuit_core.beans.SentenceBeans;
import fr.raldario.thuit_core.dao.AppointmentDao;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Child DAOs are created on demand from the inherited mContext in each write, so no DAO state is
 * kept between calls.
 */
public class AppointmentDaoImpl
		extends AbstractDao<AppointmentBeans>
		implements AppointmentDao {

	public AppointmentDaoImpl(Context context) {
		super(context);
	}

	/**
	 * Returns every appointment row unfiltered and unfilled, so patients stay as loaded and
	 * analysis lines have no catalog entry attached.
	 */
	public List<AppointmentBeans> find(Environment environment) throws DaoException {
		try {
			Dao<AppointmentBeans, Integer> dao = getDao(environment, AppointmentBeans.class);
			QueryBuilder<AppointmentBeans, Integer> queryBuilder = dao.queryBuilder();

			return queryBuilder.query();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Lists the sampler's open appointments with no day limit, oldest validation first. Each
	 * result is filled with patient and catalog analysis data.
	 */
	public List<AppointmentBeans> findBySampler(Environment environment, String samplerPK, String serverId, AppointmentFilter filter)
			throws DaoException {
		try {
			Dao<AppointmentBeans, Integer> dao = getDao(environment, AppointmentBeans.class);
			QueryBuilder<AppointmentBeans, Integer> queryBuilder = dao.queryBuilder();
			Where<AppointmentBeans, Integer> where = queryBuilder.where();

			// The base clause must be pushed before findWhereFilter runs, because the filter's
			// no-argument and() joins its condition to the clause already on the Where stack.
			findBySamplerWhereBuilder(where, samplerPK, serverId);

			findWhereFilter(where, filter);

			List<AppointmentBeans> fullList = queryBuilder.orderBy("dateValidation", true)
					.query();

			return fillAppointment(environment, fullList);
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Builds one AND clause: the appointment belongs to samplerPK or has no sampler, and dateO is
	 * null. With a serverId it also requires the establishment to match, or no establishment and a
	 * matching sampler. For example, with samplerPK "P" and serverId "S1", a row with no sampler
	 * and establishment "S1" is kept, while a row with neither sampler nor establishment is
	 * dropped because the second alternative needs samplerPK = "P".
	 */
	private void findBySamplerWhereBuilder(Where<AppointmentBeans, Integer> where, String samplerPK, String serverId) throws SQLException {
		if (serverId == null) {
			where.and(
					where.or(
							where.eq("samplerPK", samplerPK),
							where.isNull("samplerPK")
					),
					where.isNull("dateO")
			);
		} else {
			where.and(
					where.or(
							where.eq("samplerPK", samplerPK),
							where.isNull("samplerPK")
					),
					where.or(
							where.eq("establishmentSampleId", serverId),
							where.and(
									where.isNull("establishmentSampleId"),
									where.eq("samplerPK", samplerPK)
							)
					),
					where.isNull("dateO")
			);
		}
	}

	/**
	 * Same selection as the undated overload, narrowed to one day and sorted by planned date
	 * ascending instead of validation date.
	 */
	public List<AppointmentBeans> findBySampler(
			Environment environment,
			String samplerPK,
			String serverId,
			Date date,
			AppointmentFilter filter
	) throws DaoException {
		try {
			// Both bounds are compared inclusively with ge and le, so times equal to either bound
			// count as part of the day.
			Date startOfDay = DateUtils.startOfDay(date);
			Date endOfDay = DateUtils.endOfDay(date);

			Dao<AppointmentBeans, Integer> dao = getDao(environment, AppointmentBeans.class);
			QueryBuilder<AppointmentBeans, Integer> queryBuilder = dao.queryBuilder();
			Where<AppointmentBeans, Integer> where = queryBuilder.where();

			findBySamplerWhereBuilder(where, samplerPK, serverId, startOfDay, endOfDay);

			findWhereFilter(where, filter);

			List<AppointmentBeans> fullList = queryBuilder.orderBy("date", true)
					.query();

			return fillAppointment(environment, fullList);
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Adds a day test to the sampler clause. The sample date is used when present, otherwise the
	 * planned date. For example, a row planned for the requested day but sampled the day before is
	 * excluded, because once dateSample is set only the dateSample branch can match.
	 */
	private void findBySamplerWhereBuilder(Where<AppointmentBeans, Integer> where, String samplerPK, String serverId, Date startOfDay, Date endOfDay) throws SQLException {
		if (serverId == null) {
			where.and(
					where.or(
							where.eq("samplerPK", samplerPK),
							where.isNull("samplerPK")
					),
					where.or(
							where.and(
									where.isNull("dateSample"),
									where.ge("date", startOfDay),
									where.le("date", endOfDay)
							),
							where.and(
									where.isNotNull("dateSample"),
									where.ge("dateSample", startOfDay),
									where.le("dateSample", endOfDay)
							)
					),
					where.isNull("dateO")
			);
		} else {
			where.and(
					where.or(
							where.eq("samplerPK", samplerPK),
							where.isNull("samplerPK")
					),
					where.or(
							where.eq("establishmentSampleId", serverId),
							where.and(
									where.isNull("establishmentSampleId"),
									where.eq("samplerPK", samplerPK)
							)
					),
					where.or(
							where.and(
									where.isNull("dateSample"),
									where.ge("date", startOfDay),
									where.le("date", endOfDay)
							),
							where.and(
									where.isNotNull("dateSample"),
									where.ge("dateSample", startOfDay),
									where.le("dateSample", endOfDay)
							)
					),
					where.isNull("dateO")
			);
		}
	}

	/**
	 * A null filter adds nothing. Each set field appends one more ANDed condition, so the caller's
	 * clause must already be on the Where.
	 */
	private void findWhereFilter(Where<AppointmentBeans, Integer> where, AppointmentFilter filter) throws SQLException {
		if (filter != null) {
			// collected is three-valued: null adds no condition, true keeps rows with a collector,
			// and false keeps rows without one.
			if (filter.collected != null) {
				if (filter.collected) {
					where.and();
					where.isNotNull("collectorId");
				} else {
					where.and();
					where.isNull("collectorId");
				}
			}

			// An empty or null set adds no restriction rather than matching nothing.
			if (filter.sections != null && !filter.sections.isEmpty()) {
				where.and();
				where.in("section", filter.sections);
			}

			if (filter.status != null && !filter.status.isEmpty()) {
				where.and();
				where.in("status", filter.status);
			}

			if (filter.printStatus != null && !filter.printStatus.isEmpty()) {
				where.and();
				where.in("printStatus", filter.printStatus);
			}
		}
	}

	/**
	 * Returns the most recent completed SAMPLE-section appointment with a sample date for this
	 * establishment and patient, ordered by planned date descending. Returns null when none
	 * exists; the result is not filled.
	 */
	public AppointmentBeans findLast(Environment environment, String patientPk, String serverId) throws DaoException {
		try {
			Dao<AppointmentBeans, Integer> dao = getDao(environment, AppointmentBeans.class);
			QueryBuilder<AppointmentBeans, Integer> queryBuilder = dao.queryBuilder();
			Where<AppointmentBeans, Integer> where = queryBuilder.where();
			where.isNotNull("dateSample");
			where.and();
			where.eq("establishmentSampleId", serverId);
			where.and();
			where.eq("over", true);
			where.and();
			where.eq("section", AppointmentBeans.Section.SAMPLE);
			queryBuilder.orderBy("date", false);

			QueryBuilder<PatientBeans, Integer> patientQueryBuilder = getDao(environment, PatientBeans.class).queryBuilder();
			patientQueryBuilder.where()
						.eq("internalPK", patientPk);
			// The join limits appointments to those whose patient foreign key points at the
			// patient row with this internalPK.
			queryBuilder.join(patientQueryBuilder);

			return queryBuilder.queryForFirst();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Lists the patient's sampled appointments, newest sample first. Appointments with no analysis
	 * lines are dropped before filling.
	 */
	public List<AppointmentBeans> findByPatient(Environment environment, String patientPk) throws DaoException {
		try {
			Dao<AppointmentBeans, Integer> dao = getDao(environment, AppointmentBeans.class);
			QueryBuilder<AppointmentBeans, Integer> queryBuilder = dao.queryBuilder();
			Where<AppointmentBeans, Integer> where = queryBuilder.where();
			where.isNotNull("dateSample");
			queryBuilder.orderBy("dateSample", false);

			QueryBuilder<PatientBeans, Integer> patientQueryBuilder = getDao(environment, PatientBeans.class).queryBuilder();
			patientQueryBuilder.where()
						.eq("internalPK", patientPk);
			queryBuilder.join(patientQueryBuilder);

			List<AppointmentBeans> fullList = queryBuilder.query();
			// Removal goes through the iterator because removing from the list inside a for-each
			// loop would throw ConcurrentModificationException.
			for (Iterator<AppointmentBeans> i = fullList.iterator(); i.hasNext(); ) {
				final AppointmentBeans appointment = i.next();
				if (appointment.getAnalysisList().isEmpty()) {
					i.remove();
				}
			}

			return fillAppointment(environment, fullList);
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * The limit is applied in SQL before appointments without analyses are removed, so fewer rows
	 * than asked can come back. For example, with limit 10 and three empty rows among them, seven
	 * are returned.
	 */
	public List<AppointmentBeans> findLast(Environment environment, String samplerPk, int limit) throws DaoException {
		try {
			Dao<AppointmentBeans, Integer> dao = getDao(environment, AppointmentBeans.class);
			QueryBuilder<AppointmentBeans, Integer> queryBuilder = dao.queryBuilder();
			Where<AppointmentBeans, Integer> where = queryBuilder.where();
			where.eq("samplerPK", samplerPk);
			where.and();
			where.isNotNull("dateSample");
			queryBuilder.orderBy("dateSample", false);
			queryBuilder.limit((long) limit);

			List<AppointmentBeans> fullList = queryBuilder.query();
			for (Iterator<AppointmentBeans> i = fullList.iterator(); i.hasNext(); ) {
				final AppointmentBeans appointment = i.next();
				if (appointment.getAnalysisList().isEmpty()) {
					i.remove();
				}
			}

			return fillAppointment(environment, fullList);
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	@Override
	public AppointmentBeans find(Environment environment, String internalPk) {
		AppointmentBeans appointment = super.find(environment, internalPk, AppointmentBeans.class);

		try {
			if (appointment != null) {
				fillAppointment(environment, appointment);
			}
		} catch (SQLException e) {
			throw new DaoException(e);
		}

		return appointment;
	}

	@Override
	public AppointmentBeans findByServerPK(Environment environment, String serverPk) throws DaoException {
		try {
			Dao<AppointmentBeans, Integer> dao = getDao(environment, AppointmentBeans.class);
			QueryBuilder<AppointmentBeans, Integer> queryBuilder = dao.queryBuilder();
			Where<AppointmentBeans, Integer> where = queryBuilder.where();
			where.eq("serverPK", serverPk);

			return queryBuilder.queryForFirst();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Selects appointments still to upload: status not SYNCHRONIZED, sync flag false, and section
	 * one of the five listed. Results are ordered by planned date ascending and filled.
	 */
	public List<AppointmentBeans> findNotSync(Environment environment) throws DaoException {
		try {
			Dao<AppointmentBeans, Integer> dao = getDao(environment, AppointmentBeans.class);
			QueryBuilder<AppointmentBeans, Integer> queryBuilder = dao.queryBuilder();
			Where<AppointmentBeans, Integer> where = queryBuilder.where();
			where.ne("status", AppointmentBeans.Status.SYNCHRONIZED);
			where.and();
			where.in("section",
			         AppointmentBeans.Section.SAMPLE,
			         AppointmentBeans.Section.INF_PAT,
			         AppointmentBeans.Section.PRE_REQUEST,
			         AppointmentBeans.Section.TODO_SAMPLER,
					 AppointmentBeans.Section.TODO_ESTABLISHMENT
			);
			where.and();
			where.eq("sync", false);
			queryBuilder.orderBy("date", true);

			return fillAppointment(environment, queryBuilder.query());
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * The cutoff is midnight at the start of the given date in the device's default time zone. For
	 * example, a call at 14:30 uses 00:00 of that day, so an appointment planned the previous
	 * evening with no sample date matches as long as its workId equals CatalogDao.NO.
	 */
	public List<AppointmentBeans> findOlder(Environment environment, Date date) throws DaoException {
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			Dao<AppointmentBeans, Integer> dao = getDao(environment, AppointmentBeans.class);
			QueryBuilder<AppointmentBeans, Integer> queryBuilder = dao.queryBuilder();
			Where<AppointmentBeans, Integer> where = queryBuilder.where();
			where.and(
					where.and(
							where.lt("date", cal.getTime()),
							where.or(
									where.isNull("dateSample"),
									where.lt("dateSample", cal.getTime())
							)
					),
					where.eq("workId", CatalogDao.NO)
			);
			queryBuilder.orderBy("dateSample", true);

			Log.wtf("sql", queryBuilder.prepareStatementString());

			List<AppointmentBeans> list = queryBuilder.query();
			// Filling works in place, so the same list is returned.
			fillAppointment(environment, list);
			return list;
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	public List<AppointmentBeans> findTodo(Environment environment) throws DaoException {
		try {
			Dao<AppointmentBeans, Integer> dao = getDao(environment, AppointmentBeans.class);
			QueryBuilder<AppointmentBeans, Integer> queryBuilder = dao.queryBuilder();
			Where<AppointmentBeans, Integer> where = queryBuilder.where();
			where.in("section",
					 AppointmentBeans.Section.TODO_SAMPLER,
					 AppointmentBeans.Section.TODO_ESTABLISHMENT);

			return queryBuilder.query();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Finds the appointment that owns a result with this device id and product key, through a join
	 * on the result table. Returns the filled appointment, or null when no result matches.
	 */
	public AppointmentBeans findByDmdivResult(Environment environment, Long dmdivId, String productExternalPk)
		throws DaoException {
		try {
			Dao<AppointmentBeans, Integer> dao = getDao(environment, AppointmentBeans.class);
			QueryBuilder<AppointmentBeans, Integer> appointmentQueryBuilder = dao.queryBuilder();

			QueryBuilder<DmdivResultBeans, Integer> dmdivQueryBuilder = getDao(environment, DmdivResultBeans.class).queryBuilder();
			Where<DmdivResultBeans, Integer> where = dmdivQueryBuilder.where();
			where.eq("dmdivId", dmdivId);
			where.and();
			where.eq("productExternalPk", productExternalPk);

			appointmentQueryBuilder.join(dmdivQueryBuilder);

			AppointmentBeans appointment = appointmentQueryBuilder.queryForFirst();

			if (appointment != null) {
				return fillAppointment(environment, appointment);
			}

			return null;
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Looks up an appointment by its stored qrcodeOrigin value and fills it when found.
	 */
	public AppointmentBeans findByFastcovidHash(Environment environment, String hash) throws DaoException {
		try {
			Dao<AppointmentBeans, Integer> dao = getDao(environment, AppointmentBeans.class);
			QueryBuilder<AppointmentBeans, Integer> appointmentQueryBuilder = dao.queryBuilder();

			Where<AppointmentBeans, Integer> where = appointmentQueryBuilder.where();
			where.eq("qrcodeOrigin", hash);

			AppointmentBeans appointment = appointmentQueryBuilder.queryForFirst();

			if (appointment != null) {
				return fillAppointment(environment, appointment);
			}

			return null;
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Counts the sampler's appointments per day in five sections, newest day first. Raw SQL is
	 * used because rows are grouped on a computed day: the sample date, or dateFait when no sample
	 * date is set.
	 */
	public Map<Date, Integer> countByDate(Environment environment, String samplerPk, String serverId) throws DaoException {
		try {
			Dao<AppointmentBeans, Integer> dao = getDao(environment, AppointmentBeans.class);

			GenericRawResults<String[]> rawResults = null;

			if (serverId == null) {
				// Sections are bound as ordinal strings because the raw query bypasses ORMLite's
				// enum mapping, so matching requires the section column to hold ordinals.
				// Reordering the Section constants changes these values.
				rawResults = dao.queryRaw("" +
										"SELECT ifnull(DATE(dateSample), DATE( dateFait )) as d, COUNT(*) as c " +
										"FROM appointment " +
										"WHERE (samplerPK = ? OR samplerPK IS NULL)" +
										"AND section IN(?,?,?,?,?) " +
										"GROUP BY d " +
										"ORDER BY d DESC",
								samplerPk,
								Integer.toString(AppointmentBeans.Section.WAITING_SAMPLE.ordinal()),
								Integer.toString(AppointmentBeans.Section.TODO_SAMPLER.ordinal()),
								Integer.toString(AppointmentBeans.Section.TODO_ESTABLISHMENT.ordinal()),
								Integer.toString(AppointmentBeans.Section.PRE_REQUEST.ordinal()),
								Integer.toString(AppointmentBeans.Section.SAMPLE.ordinal())
				);
			} else {
				rawResults = dao.queryRaw("" +
									   		"SELECT ifnull(DATE(dateSample), DATE( dateFait )) as d, COUNT(*) as c " +
									        "FROM appointment " +
									        "WHERE (samplerPK = ? OR samplerPK IS NULL)" +
									        "AND establishmentSampleId = ? " +
									        "AND section IN(?,?,?,?,?) " +
									        "GROUP BY d " +
									        "ORDER BY d DESC",
								samplerPk,
								serverId,
									   		Integer.toString(AppointmentBeans.Section.WAITING_SAMPLE.ordinal()),
									        Integer.toString(AppointmentBeans.Section.TODO_SAMPLER.ordinal()),
											Integer.toString(AppointmentBeans.Section.TODO_ESTABLISHMENT.ordinal()),
											Integer.toString(AppointmentBeans.Section.PRE_REQUEST.ordinal()),
											Integer.toString(AppointmentBeans.Section.SAMPLE.ordinal())
				);
			}

			// LinkedHashMap keeps the SQL order, so iteration runs from the newest day to the
			// oldest.
			Map<Date, Integer> countByDay = new LinkedHashMap<>();

			// Parses SQLite DATE() output into a Date at midnight in the default time zone.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

			for (String[] row : rawResults.getResults()) {
				// Rows whose day is null (both dates missing) are skipped. A row that fails to
				// parse is logged and skipped without losing the other days.
				if (row[0] != null && row[1] != null) {
					try {
						countByDay.put(
								df.parse(row[0]),
								Integer.valueOf(row[1])
						);
					} catch (ParseException | NumberFormatException e) {
						Log.e("Parse", "", e);
					}
				}
			}

			return countByDay;
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	@Override
	public AppointmentBeans save(Environment environment, AppointmentBeans appointment) throws DaoException {
		try {
			if (appointment.getReferringDoctor() != null && appointment.getReferringDoctor().getServerId() != null) {
				new CityDoctorDaoImpl(mContext).saveByServerPK(environment, appointment.getReferringDoctor());
			}

			// The row is written before the children are linked, so getId() holds the
			// appointment's row id when copied into them.
			super.save(environment, appointment);

			for (AppointmentPrescriptionBeans prescription: appointment.getPrescriptionList()) {
				prescription.setAppointment(appointment);
			}
			new AppointmentPrescriptionDaoImpl(mContext).save(environment, appointment.getPrescriptionList());

			savePartners(environment, appointment);

			for (AppointmentAttachmentBeans attachment : appointment.getAttachmentList()) {
				attachment.getFact().setFatherInternalId(appointment.getId());
				attachment.getFact().setEntityInternalPk(appointment.getPatient().getId());
				attachment.setAppointment(appointment);
			}
			new AppointmentAttachmentDaoImpl(mContext).save(environment, appointment.getAttachmentList());

			return appointment;
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	@Override
	public AppointmentBeans create(Environment environment, AppointmentBeans appointment) {
		try {
			if (appointment.getPatient() != null && appointment.getPatient().getId() == 0) {
				new PatientDaoImpl(mContext).create(environment, appointment.getPatient());
			}

			if (appointment.getReferringDoctor() != null && appointment.getReferringDoctor().getServerId() != null) {
				new CityDoctorDaoImpl(mContext).saveByServerPK(environment, appointment.getReferringDoctor());
			}

			super.create(environment, appointment);

			for (AppointmentPrescriptionBeans prescription: appointment.getPrescriptionList()) {
				prescription.setAppointment(appointment);
			}
			new AppointmentPrescriptionDaoImpl(mContext).save(environment, appointment.getPrescriptionList());

			savePartners(environment, appointment);

			for (AppointmentAttachmentBeans attachment : appointment.getAttachmentList()) {
				attachment.getFact().setFatherInternalId(appointment.getId());
				attachment.getFact().setEntityInternalPk(appointment.getPatient().getId());
				attachment.setAppointment(appointment);
			}
			new AppointmentAttachmentDaoImpl(mContext).save(environment, appointment.getAttachmentList());

			return appointment;
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	@Override
	public AppointmentBeans update(Environment environment, AppointmentBeans appointment) {
		try {
			if (appointment.getReferringDoctor() != null && appointment.getReferringDoctor().getServerId() != null) {
				new CityDoctorDaoImpl(mContext).saveByServerPK(environment, appointment.getReferringDoctor());
			}

			super.update(environment, appointment);

			for (AppointmentPrescriptionBeans prescription: appointment.getPrescriptionList()) {
				prescription.setAppointment(appointment);
			}
			new AppointmentPrescriptionDaoImpl(mContext).save(environment, appointment.getPrescriptionList());

			savePartners(environment, appointment);

			for (AppointmentAttachmentBeans attachment : appointment.getAttachmentList()) {
				attachment.getFact().setFatherInternalId(appointment.getId());
				attachment.getFact().setEntityInternalPk(appointment.getPatient().getId());
				attachment.setAppointment(appointment);
			}
			new AppointmentAttachmentDaoImpl(mContext).save(environment, appointment.getAttachmentList());

			return appointment;
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * For each of six child kinds, deletes every stored row for the appointment id and then saves
	 * the bean's list, so the bean's list becomes the whole stored set. For example, three stored
	 * drugs and one drug on the bean leave one row. An empty list clears that kind. Prescriptions
	 * and attachments are saved without this deletion.
	 */
	private void savePartners(Environment environment, AppointmentBeans appointment) throws SQLException {
		AnalysisDaoImpl analysisDao = new AnalysisDaoImpl(mContext);
		analysisDao.delete(environment, appointment.getId());
		for (AnalysisBeans analysis: appointment.getAnalysisList()) {
			analysis.setAppointment(appointment);
		}
		analysisDao.save(environment, appointment.getAnalysisList());

		DrugDaoImpl drugDao = new DrugDaoImpl(mContext);
		drugDao.delete(environment, appointment.getId());
		for (DrugBeans drug : appointment.getDrugList()) {
			drug.setAppointment(appointment);
		}
		drugDao.save(environment, appointment.getDrugList());

		SampleDaoImpl sampleDao = new SampleDaoImpl(mContext);
		sampleDao.delete(environment, appointment.getId());
		for (SampleBeans sample : appointment.getSampleList()) {
			sample.setAppointment(appointment);
		}
		sampleDao.save(environment, appointment.getSampleList());

		BarCodeDaoImpl barCodeDao = new BarCodeDaoImpl(mContext);
		barCodeDao.delete(environment, appointment.getId());
		for (BarCodeBeans barCode : appointment.getBarcodeList()) {
			barCode.setAppointment(appointment);
		}
		barCodeDao.save(environment, appointment.getBarcodeList());

		SentenceDaoImpl sentenceDao = new SentenceDaoImpl(mContext);
		sentenceDao.delete(environment, appointment.getId());
		for (SentenceBeans sentence : appointment.getSentenceList()) {
			sentence.setAppointment(appointment);
		}
		sentenceDao.save(environment, appointment.getSentenceList());

		DmdivResultDaoImpl dmdivResultDao = new DmdivResultDaoImpl(mContext);
		dmdivResultDao.delete(environment, appointment.getId());
		for (DmdivResultBeans dmdivResult : appointment.getDmdivResultList()) {
			dmdivResult.setAppointment(appointment);
		}
		dmdivResultDao.save(environment, appointment.getDmdivResultList());
	}

	@Override
	public AppointmentBeans saveByServerPK(Environment environment, AppointmentBeans appointment) throws DaoException {
		if (appointment.getPatient() != null) {
			new PatientDaoImpl(mContext).saveByServerPK(environment, appointment.getPatient());
		}

		if (appointment.getReferringDoctor() != null && appointment.getReferringDoctor().getServerId() != null) {
			new CityDoctorDaoImpl(mContext).saveByServerPK(environment, appointment.getReferringDoctor());
		}

		if (appointment.getDateSample() != null && appointment.getWorkId().equals(CatalogDao.NO)) {
			appointment.setOver(true);
			appointment.setSection(AppointmentBeans.Section.SAMPLE);

			// Printable as soon as one result's analysis is flagged for SIDEP sending
			if (!appointment.getPrintStatus().equals(AppointmentBeans.PrintStatus.PRINTED)) {
				// Each result costs one catalog lookup by analysis id. Results whose analysis is
				// missing from the catalog are skipped, and the first flagged one stops the loop.
				for (DmdivResultBeans dmdivResult : appointment.getDmdivResultList()) {
					BiologyAnalysisBeans biologyAnalysis = new BiologyAnalysisDaoImpl(mContext)
							.findByServerPK(environment, dmdivResult.getAnalysisId().toString());

					if (biologyAnalysis != null && biologyAnalysis.getSendSidepId().equals(CatalogDao.YES)) {
						appointment.setPrintStatus(AppointmentBeans.PrintStatus.PRINTABLE);
						break;
					}
				}
			}
		} else if (appointment.getDateSample() != null && appointment.getWorkId().equals(CatalogDao.YES)) {
			appointment.setOver(true);
			appointment.setSection(AppointmentBeans.Section.PRE_REQUEST);
		} else if (appointment.getDateSample() == null && appointment.getWorkId().equals(CatalogDao.YES)) {
			appointment.setSection(AppointmentBeans.Section.INF_PAT);
		} else if (appointment.getSamplerPK() == null) {
			appointment.setSection(AppointmentBeans.Section.TODO_ESTABLISHMENT);
		} else {
			appointment.setSection(AppointmentBeans.Section.TODO_SAMPLER);
		}

		// An error message takes precedence and gives ERROR. A sampled appointment with its sync
		// flag set becomes SYNCHRONIZED; otherwise the incoming status is kept.
		if (appointment.getErrorMessage() != null) {
			appointment.setStatus(AppointmentBeans.Status.ERROR);
		} else if (appointment.getDateSample() != null && appointment.isSync()) {
			appointment.setStatus(AppointmentBeans.Status.SYNCHRONIZED);
		}

		// Children are linked to the instance returned by the base call, not the one passed in.
		appointment = super.saveByServerPK(environment, appointment);

		for (AppointmentPrescriptionBeans prescription: appointment.getPrescriptionList()) {
			prescription.setAppointment(appointment);
		}
		// Prescriptions are saved by server key without first deleting existing rows, unlike the
		// child kinds below.
		new AppointmentPrescriptionDaoImpl(mContext).saveByServerPK(environment, appointment.getPrescriptionList());

		// Uses the same delete-then-save replacement as savePartners, but each child DAO saves by
		// server key.
		AnalysisDaoImpl analysisDao = new AnalysisDaoImpl(mContext);
		analysisDao.delete(environment, appointment.getId());
		for (AnalysisBeans analysis: appointment.getAnalysisList()) {
			analysis.setAppointment(appointment);
		}
		analysisDao.saveByServerPK(environment, appointment.getAnalysisList());

		DrugDaoImpl drugDao = new DrugDaoImpl(mContext);
		drugDao.delete(environment, appointment.getId());
		for (DrugBeans drug : appointment.getDrugList()) {
			drug.setAppointment(appointment);
		}
		drugDao.saveByServerPK(environment, appointment.getDrugList());

		SampleDaoImpl sampleDao = new SampleDaoImpl(mContext);
		sampleDao.delete(environment, appointment.getId());
		for (SampleBeans sample : appointment.getSampleList()) {
			sample.setAppointment(appointment);
		}
		sampleDao.saveByServerPK(environment, appointment.getSampleList());

		BarCodeDaoImpl barCodeDao = new BarCodeDaoImpl(mContext);
		barCodeDao.delete(environment, appointment.getId());
		for (BarCodeBeans barCode : appointment.getBarcodeList()) {
			barCode.setAppointment(appointment);
		}
		barCodeDao.saveByServerPK(environment, appointment.getBarcodeList());

		SentenceDaoImpl sentenceDao = new SentenceDaoImpl(mContext);
		sentenceDao.delete(environment, appointment.getId());
		for (SentenceBeans sentence : appointment.getSentenceList()) {
			sentence.setAppointment(appointment);
		}
		sentenceDao.saveByServerPK(environment, appointment.getSentenceList());

		DmdivResultDaoImpl dmdivResultDao = new DmdivResultDaoImpl(mContext);
		dmdivResultDao.delete(environment, appointment.getId());
		for (DmdivResultBeans dmdivResult : appointment.getDmdivResultList()) {
			dmdivResult.setAppointment(appointment);
		}
		dmdivResultDao.saveByServerPK(environment, appointment.getDmdivResultList());

		for (AppointmentAttachmentBeans attachment : appointment.getAttachmentList()) {
			attachment.getFact().setFatherInternalId(appointment.getId());
			attachment.getFact().setEntityInternalPk(appointment.getPatient().getId());
			attachment.setAppointment(appointment);
		}
		new AppointmentAttachmentDaoImpl(mContext).saveByServerPK(environment, appointment.getAttachmentList());

		return appointment;
	}

	/**
	 * Items are processed in list order. The returned list holds the instances passed in, not
	 * those returned by each single-item call.
	 */
	public List<AppointmentBeans> saveByServerPK(Environment environment, List<AppointmentBeans> appointments) throws DaoException {
		for (AppointmentBeans appointment: appointments) {
			saveByServerPK(environment, appointment);
		}

		return appointments;
	}

	/**
	 * Reloads the patient's columns from the patient table, then replaces each analysis line's
	 * catalog entry with a lookup on its analysisPK. This costs one query per analysis line.
	 */
	private AppointmentBeans fillAppointment(Environment environment, AppointmentBeans appointment) throws DaoException, SQLException {
		getDao(environment, PatientBeans.class).refresh(appointment.getPatient());

		for (AnalysisBeans analysis : appointment.getAnalysisList()) {
			analysis.setAnalysis(new BiologyAnalysisDaoImpl(mContext).findByServerPK(environment, analysis.getAnalysisPK()));
		}

		return appointment;
	}

	/**
	 * Fills each appointment in place and returns the same list.
	 */
	private List<AppointmentBeans> fillAppointment(Environment environment, List<AppointmentBeans> appointments) throws DaoException, SQLException {
		for (AppointmentBeans appointment : appointments) {
			fillAppointment(environment, appointment);
		}

		return appointments;
	}

	/**
	 * Counts the patient's sampled appointments. Unlike findByPatient it does not exclude
	 * appointments without analyses, so it can exceed that list's size.
	 */
	public long countByPatient(Environment environment, String patientPk) throws DaoException {
		try {
			Dao<AppointmentBeans, Integer> dao = getDao(environment, AppointmentBeans.class);
			QueryBuilder<AppointmentBeans, Integer> queryBuilder = dao.queryBuilder();
			Where<AppointmentBeans, Integer> where = queryBuilder.where();
			where.isNotNull("dateSample");

			QueryBuilder<PatientBeans, Integer> patientQueryBuilder = getDao(environment, PatientBeans.class).queryBuilder();
			patientQueryBuilder.where()
					.eq("internalPK", patientPk);
			queryBuilder.join(patientQueryBuilder);

			return queryBuilder.countOf();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Returns the number of rows deleted as reported by the base class.
	 */
	public int deleteAll(Environment environment) throws DaoException {
		return deleteAll(environment, AppointmentBeans.class);
	}

	/**
	 * Filter for the sampler queries. Empty collections and a null collected value add no
	 * condition, so a new instance filters nothing.
	 */
	public static class AppointmentFilter {
		public Collection<AppointmentBeans.Section> sections = new HashSet<>();
		public Collection<AppointmentBeans.Status> status = new HashSet<>();
		public Collection<AppointmentBeans.PrintStatus> printStatus = new HashSet<>();
		public Boolean collected;
	}
}
