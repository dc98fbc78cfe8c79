/*
 * Builds and migrates the SQLite schema for this module's ORMLite beans on top of the medical core
 * helper it extends. A static init creates the helper and names the database file after the
 * environment's client. getClasses extends the parent's bean list. Each
 * onUpgrageToN/onDowngradeToN override first delegates to the parent's step for the same version,
 * then adds or removes this module's tables and columns through createTable, dropTable, addColumn,
 * removeColumn and renameColumn. Later steps alter tables that earlier steps create, so the
 * versions depend on being applied in ascending order, and a private column probe lets a few steps
 * test for a column before acting.
 */
package fr.raldario.thuit_core.dao.sql.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.slc_med_core.dao.sql.util.MedCoreDatabaseHelper;
import fr.raldario.thuit_core.beans.AesBeans;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AnalysisResultBeans;
import fr.raldario.thuit_core.beans.AnalysisResultHeaderBeans;
import fr.raldario.thuit_core.beans.AppointmentAttachmentBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.AppointmentPrescriptionBeans;
import fr.raldario.thuit_core.beans.ArticleBeans;
import fr.raldario.thuit_core.beans.BarCodeBeans;
import fr.raldario.thuit_core.beans.BarCodeParamBeans;
import fr.raldario.thuit_core.beans.ContenerBeans;
import fr.raldario.thuit_core.beans.DeviceBeans;
import fr.raldario.thuit_core.beans.DiscountBeans;
import fr.raldario.thuit_core.beans.DmdivResultBeans;
import fr.raldario.thuit_core.beans.DriverBeans;
import fr.raldario.thuit_core.beans.DrugBeans;
import fr.raldario.thuit_core.beans.EstablishmentBarCodeParamBeans;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;
import fr.raldario.thuit_core.beans.OrderHeaderBeans;
import fr.raldario.thuit_core.beans.OrderLineBeans;
import fr.raldario.thuit_core.beans.PasserelleParamsBeans;
import fr.raldario.thuit_core.beans.PatientSamplerBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.beans.RacingDepositBeans;
import fr.raldario.thuit_core.beans.SampleBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.beans.SamplerEstablishmentBeans;
import fr.raldario.thuit_core.beans.SamplerPasserelleBeans;
import fr.raldario.thuit_core.beans.SentenceBeans;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;
import fr.raldario.thuit_core.beans.TourBagBeans;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.beans.TourContenerBeans;
import fr.raldario.thuit_core.beans.TourDepositBeans;
import fr.raldario.thuit_core.beans.VehicleBeans;

import java.util.Collection;

/**
 * Per-version steps come in upgrade/downgrade pairs covering 101 to 120. Any version without an
 * override here, such as 111 and 112, gets no changes from this class and runs only what it
 * inherits. A new schema change goes into a new pair: the upgrade adds the tables or columns, and
 * the downgrade removes the same ones.
 */
public class ThuitCoreDatabaseHelper extends MedCoreDatabaseHelper {

	/**
	 * Each call replaces the inherited instance field, so a second call builds a fresh helper
	 * instead of reusing the first. Only the application context reaches the helper, even when an
	 * activity is passed in. The file name is the client string plus ".sqlite": a client of "lab"
	 * opens "lab.sqlite", so each client gets its own database file on the device.
	 */
	public static void init(Context context, Environment environment) {
		// If getClient returns null, Java string concatenation still succeeds and the file is
		// named "null.sqlite". A null environment or context throws here before any helper exists.
		instance = new ThuitCoreDatabaseHelper(context.getApplicationContext(),
				environment, environment.getClient() + ".sqlite");
	}

	/**
	 * Protected, so outside callers reach an instance through init. The database name is supplied
	 * by the caller rather than computed here, which lets a subclass choose its own file.
	 */
	protected ThuitCoreDatabaseHelper(Context context, Environment environment,
			String databaseName) {
		// The parent receives DB_VERSION as the schema version of this database. Schema changes for
		// a new version go into a new onUpgrageToN and onDowngradeToN pair together with raising
		// DB_VERSION.
		super(context, environment, databaseName, DB_VERSION);
	}

	/**
	 * Appends this module's 36 bean classes to whatever collection the parent returns, modifying
	 * that same collection in place. The parent's collection must therefore accept add calls. A
	 * bean added to this module belongs in this list, in the upgrade step that creates its table,
	 * and in the matching downgrade that drops it.
	 */
	@Override
	public Collection<Class<?>> getClasses() {
		Collection<Class<?>> classes = super.getClasses();
		classes.add(AesBeans.class);
		classes.add(AnalysisBeans.class);
		classes.add(AnalysisResultBeans.class);
		classes.add(AnalysisResultHeaderBeans.class);
		classes.add(AppointmentBeans.class);
		classes.add(ArticleBeans.class);
		classes.add(BarCodeBeans.class);
		classes.add(ContenerBeans.class);
		classes.add(DiscountBeans.class);
		classes.add(DriverBeans.class);
		classes.add(DrugBeans.class);
		classes.add(EstablishmentSampleBeans.class);
		classes.add(OrderHeaderBeans.class);
		classes.add(OrderLineBeans.class);
		classes.add(PasserelleParamsBeans.class);
		classes.add(PatientSamplerBeans.class);
		classes.add(PrescriptionBeans.class);
		classes.add(RacingBeans.class);
		classes.add(RacingDepositBeans.class);
		classes.add(SampleBeans.class);
		classes.add(SamplerBeans.class);
		classes.add(SamplerEstablishmentBeans.class);
		classes.add(SamplerPasserelleBeans.class);
		classes.add(SentenceBeans.class);
		classes.add(ThuitParamsBeans.class);
		classes.add(TourBagBeans.class);
		classes.add(TourBeans.class);
		classes.add(TourContenerBeans.class);
		classes.add(TourDepositBeans.class);
		classes.add(VehicleBeans.class);
		classes.add(AppointmentAttachmentBeans.class);
		classes.add(EstablishmentBarCodeParamBeans.class);
		classes.add(DmdivResultBeans.class);
		classes.add(BarCodeParamBeans.class);
		classes.add(DeviceBeans.class);
		classes.add(AppointmentPrescriptionBeans.class);

		// Returns the very object received from super, now holding the parent's classes followed
		// by this module's.
		return classes;
	}

	/**
	 * Version 120 extends sampler, driver, appointment, dmdivResult, barcode, tourBag,
	 * thuitparams, barCodeParam and prescription, then creates the appointment-prescription table
	 * as its last action.
	 */
	@Override
	public void onUpgrageTo120(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, java.sql.SQLException {
		// The parent's changes for a version always run before this class's changes for that
		// version. addColumn skips a column that is already present.
		super.onUpgrageTo120(db, connectionSource);

		// Each table string must match the table name the corresponding bean maps to. The SqlType
		// argument sets the column type, for example DATE for passwordInit and LONG for the
		// appointment ids.
		addColumn(db, "sampler", "passwordInit", SqlType.DATE);
		addColumn(db, "driver", "passwordInit", SqlType.DATE);
		addColumn(db, "appointment", "section", SqlType.INTEGER);
		addColumn(db, "appointment", "printStatus", SqlType.INTEGER);
		addColumn(db, "appointment", "patientModeId", SqlType.LONG);
		addColumn(db, "appointment", "preRequestId", SqlType.LONG);
		addColumn(db, "appointment", "km", SqlType.INTEGER);
		addColumn(db, "appointment", "allTaxeIncludedPrice", SqlType.INTEGER);
		addColumn(db, "appointment", "paymentMethodId", SqlType.LONG);
		addColumn(db, "appointment", "dateValidation", SqlType.DATE);
		addColumn(db, "appointment", "qrcodeOrigin", SqlType.STRING);
		addColumn(db, "dmdivResult", "productModel", SqlType.STRING);
		addColumn(db, "dmdivResult", "enclosure", SqlType.INTEGER);
		addColumn(db, "dmdivResult", "productExpirationDate", SqlType.DATE);
		addColumn(db, "dmdivResult", "productExternalPk", SqlType.STRING);
		// Table names differ in style, barcode here but barCodeParam below, so copy a table's name
		// from an existing call rather than deriving it from the bean class name.
		addColumn(db, "barcode", "brokenGlassExecuteId", SqlType.LONG);
		addColumn(db, "tourBag", "typeId", SqlType.LONG);
		addColumn(db, "thuitparams", "coursierActive", SqlType.BOOLEAN);
		addColumn(db, "thuitparams", "sectionInput", SqlType.INTEGER);
		addColumn(db, "sampler", "sendPadWaitingTime", SqlType.INTEGER);
		addColumn(db, "barCodeParam", "publicId", SqlType.LONG);
		addColumn(db, "barCodeParam", "unicity", SqlType.INTEGER);
		addColumn(db, "prescription", "multipleId", SqlType.INTEGER);
		addColumn(db, "prescription", "beginDate", SqlType.DATE);
		addColumn(db, "prescription", "endDate", SqlType.DATE);
		addColumn(db, "prescription", "multipleNumber", SqlType.INTEGER);
		addColumn(db, "prescription", "multipleAppointmentCount", SqlType.INTEGER);
		addColumn(db, "prescription", "multipleUsedId", SqlType.INTEGER);
		addColumn(db, "prescription", "originalAppointmentId", SqlType.INTEGER);
		addColumn(db, "prescription", "mainId", SqlType.INTEGER);
		addColumn(db, "prescription", "enclosureId", SqlType.INTEGER);
		addColumn(db, "prescription", "patientId", SqlType.INTEGER);
		addColumn(db, "prescription", "analysisIdList", SqlType.STRING);

		// ORMLite's createTable issues a plain CREATE TABLE, unlike createTableIfNotExists, so
		// this line throws if the appointment-prescription table is already present.
		TableUtils.createTable(connectionSource, AppointmentPrescriptionBeans.class);
	}
	
	/**
	 * Undoes version 120. The parent's downgrade runs first, then every column that step added is
	 * removed, and the table it created is dropped last.
	 */
	@Override
	public void onDowngradeTo120(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, java.sql.SQLException {
		super.onDowngradeTo120(db, connectionSource);
		removeColumn(db, "sampler", "passwordInit");
		removeColumn(db, "driver", "passwordInit");
		removeColumn(db, "appointment", "section");
		removeColumn(db, "appointment", "printStatus");
		removeColumn(db, "appointment", "patientModeId");
		removeColumn(db, "appointment", "preRequestId");
		removeColumn(db, "appointment", "km");
		removeColumn(db, "appointment", "allTaxeIncludedPrice");
		removeColumn(db, "appointment", "paymentMethodId");
		removeColumn(db, "appointment", "dateValidation");
		removeColumn(db, "appointment", "qrcodeOrigin");
		removeColumn(db, "dmdivResult", "productModel");
		removeColumn(db, "dmdivResult", "enclosure");
		removeColumn(db, "dmdivResult", "productExpirationDate");
		removeColumn(db, "dmdivResult", "productExternalPk");
		removeColumn(db, "barcode", "brokenGlassExecuteId");
		removeColumn(db, "tourBag", "typeId");
		removeColumn(db, "thuitparams", "coursierActive");
		removeColumn(db, "thuitparams", "sectionInput");
		removeColumn(db, "sampler", "sendPadWaitingTime");
		removeColumn(db, "barCodeParam", "publicId");
		removeColumn(db, "barCodeParam", "unicity");
		removeColumn(db, "prescription", "multipleId");
		removeColumn(db, "prescription", "beginDate");
		removeColumn(db, "prescription", "endDate");
		removeColumn(db, "prescription", "multipleNumber");
		removeColumn(db, "prescription", "multipleAppointmentCount");
		removeColumn(db, "prescription", "multipleUsedId");
		removeColumn(db, "prescription", "originalAppointmentId");
		removeColumn(db, "prescription", "mainId");
		removeColumn(db, "prescription", "enclosureId");
		removeColumn(db, "prescription", "patientId");
		removeColumn(db, "prescription", "analysisIdList");
		// The third argument is ORMLite's ignoreErrors flag, so a missing table raises no
		// exception and the downgrade still finishes on a database where the create never ran.
		TableUtils.dropTable(connectionSource, AppointmentPrescriptionBeans.class, true);
	}

	/**
	 * Version 119 adds ten columns across dmdivResult, device, thuitparams, appointment and
	 * prescription. device is only created at step 116 and dmdivResult at step 110, so this step
	 * needs both of those applied first.
	 */
	@Override
	public void onUpgrageTo119(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, java.sql.SQLException {
		super.onUpgrageTo119(db, connectionSource);

		addColumn(db, "dmdivResult", "resultType1", SqlType.INTEGER);
		addColumn(db, "dmdivResult", "analysisId", SqlType.LONG);
		addColumn(db, "device", "model", SqlType.STRING);
		addColumn(db, "thuitparams", "avalunLabpadEvolutionVersion", SqlType.STRING);
		addColumn(db, "thuitparams", "covidLoincs", SqlType.STRING);
		addColumn(db, "thuitparams", "ariadnext", SqlType.STRING);
		addColumn(db, "appointment", "ariadnextId", SqlType.LONG);
		addColumn(db, "appointment", "serialPhone", SqlType.STRING);
		addColumn(db, "prescription", "originalFileNameCopy", SqlType.STRING);
		addColumn(db, "appointment", "visible", SqlType.INTEGER);
	}

	/**
	 * Removes exactly the ten columns that step 119 adds, one removeColumn per addColumn, after
	 * the parent's own 119 downgrade.
	 */
	@Override
	public void onDowngradeTo119(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, java.sql.SQLException {
		super.onDowngradeTo119(db, connectionSource);

		removeColumn(db, "dmdivResult", "resultType1");
		removeColumn(db, "dmdivResult", "analysisId");
		removeColumn(db, "device", "model");
		removeColumn(db, "thuitparams", "avalunLabpadEvolutionVersion");
		removeColumn(db, "thuitparams", "covidLoincs");
		removeColumn(db, "thuitparams", "ariadnext");
		removeColumn(db, "appointment", "ariadnextId");
		removeColumn(db, "appointment", "serialPhone");
		removeColumn(db, "prescription", "originalFileNameCopy");
		removeColumn(db, "appointment", "visible");
	}

	/**
	 * Version 118 adds ten appointment columns and two driver columns. The driver table itself
	 * first appears at step 108.
	 */
	@Override
	public void onUpgrageTo118(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, java.sql.SQLException {
		super.onUpgrageTo118(db, connectionSource);

		addColumn(db, "appointment", "fastConsumerLaboratory", SqlType.STRING);
		addColumn(db, "appointment", "workId", SqlType.LONG);
		addColumn(db, "appointment", "fastTypeId", SqlType.LONG);
		addColumn(db, "appointment", "fastStatusId", SqlType.LONG);
		addColumn(db, "appointment", "covidCountryId", SqlType.LONG);
		addColumn(db, "appointment", "covidForeignCountryId", SqlType.LONG);
		addColumn(db, "appointment", "covidScreeningCampaignNumber", SqlType.STRING);
		addColumn(db, "appointment", "covidTemporaryZipCode", SqlType.STRING);
		addColumn(db, "appointment", "covidTemporaryDepartmentId", SqlType.LONG);
		addColumn(db, "appointment", "covidTemporaryCountryId", SqlType.LONG);
		addColumn(db, "driver", "adeli", SqlType.STRING);
		addColumn(db, "driver", "rpps", SqlType.STRING);
	}

	/**
	 * Mirrors step 118 column for column. As in every downgrade in this class, the parent's step
	 * for the same version runs before this class's removals.
	 */
	@Override
	public void onDowngradeTo118(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, java.sql.SQLException {
		super.onDowngradeTo118(db, connectionSource);

		removeColumn(db, "appointment", "fastConsumerLaboratory");
		removeColumn(db, "appointment", "workId");
		removeColumn(db, "appointment", "fastTypeId");
		removeColumn(db, "appointment", "fastStatusId");
		removeColumn(db, "appointment", "covidCountryId");
		removeColumn(db, "appointment", "covidForeignCountryId");
		removeColumn(db, "appointment", "covidScreeningCampaignNumber");
		removeColumn(db, "appointment", "covidTemporaryZipCode");
		removeColumn(db, "appointment", "covidTemporaryDepartmentId");
		removeColumn(db, "appointment", "covidTemporaryCountryId");
		removeColumn(db, "driver", "adeli");
		removeColumn(db, "driver", "rpps");
	}

	/**
	 * Version 117 adds 17 columns spread over analysis, establishmentSample, appointment,
	 * prescription and sampler. No table is created or dropped here.
	 */
	@Override
	public void onUpgrageTo117(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, java.sql.SQLException {
		super.onUpgrageTo117(db, connectionSource);

		addColumn(db, "analysis", "rdvAssignId", SqlType.LONG);
		addColumn(db, "establishmentSample", "patientCreateModeId", SqlType.LONG);
		addColumn(db, "establishmentSample", "laboratoryPerformerId", SqlType.LONG);
		addColumn(db, "appointment", "patientHeight", SqlType.INTEGER);
		addColumn(db, "appointment", "pregnancyDate", SqlType.DATE);
		addColumn(db, "appointment", "referringDoctor", SqlType.LONG);
		addColumn(db, "appointment", "referringDoctorName", SqlType.STRING);
		addColumn(db, "appointment", "referringDoctorFirstName", SqlType.STRING);
		addColumn(db, "appointment", "healthProfessionnalId", SqlType.LONG);
		addColumn(db, "appointment", "covidContactId", SqlType.LONG);
		addColumn(db, "appointment", "covidHouseTypologyId", SqlType.LONG);
		addColumn(db, "appointment", "covidFirstSymptomOnsetId", SqlType.LONG);
		addColumn(db, "prescription", "prescribingDoctorName", SqlType.STRING);
		addColumn(db, "prescription", "prescribingDoctorFirstName", SqlType.STRING);
		addColumn(db, "prescription", "prescriptionDate", SqlType.DATE);
		addColumn(db, "sampler", "adeli", SqlType.STRING);
		addColumn(db, "sampler", "rpps", SqlType.STRING);
	}

	/**
	 * Removes the 17 columns from step 117 in the same order the upgrade added them.
	 */
	@Override
	public void onDowngradeTo117(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, java.sql.SQLException {
		super.onDowngradeTo117(db, connectionSource);

		removeColumn(db, "analysis", "rdvAssignId");
		removeColumn(db, "establishmentSample", "patientCreateModeId");
		removeColumn(db, "establishmentSample", "laboratoryPerformerId");
		removeColumn(db, "appointment", "patientHeight");
		removeColumn(db, "appointment", "pregnancyDate");
		removeColumn(db, "appointment", "referringDoctor");
		removeColumn(db, "appointment", "referringDoctorName");
		removeColumn(db, "appointment", "referringDoctorFirstName");
		removeColumn(db, "appointment", "healthProfessionnalId");
		removeColumn(db, "appointment", "covidContactId");
		removeColumn(db, "appointment", "covidHouseTypologyId");
		removeColumn(db, "appointment", "covidFirstSymptomOnsetId");
		removeColumn(db, "prescription", "prescribingDoctorName");
		removeColumn(db, "prescription", "prescribingDoctorFirstName");
		removeColumn(db, "prescription", "prescriptionDate");
		removeColumn(db, "sampler", "adeli");
		removeColumn(db, "sampler", "rpps");
	}

	/**
	 * Creates the device table before any column work. It then adds columns to dmdivResult,
	 * appointment, drug and thuitparams. Step 119 later adds a model column to device, so that
	 * step depends on this one.
	 */
	@Override
	public void onUpgrageTo116(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, java.sql.SQLException {
		super.onUpgrageTo116(db, connectionSource);

		TableUtils.createTable(connectionSource, DeviceBeans.class);

		addColumn(db, "dmdivResult", "version", SqlType.STRING);
		addColumn(db, "dmdivResult", "dmdivAnalysisSecondaryCode", SqlType.STRING);
		addColumn(db, "dmdivResult", "appointmentOid", SqlType.STRING);
		// The two renames move resultValue1 to resultValue1_tmp and straight back, so the column
		// keeps its name afterwards. Both calls hand DmdivResultBeans.class to renameColumn, so
		// any effect beyond the name comes from what renameColumn does with that bean class.
		renameColumn(db, connectionSource, DmdivResultBeans.class, "dmdivResult", "resultValue1", "resultValue1_tmp");
		renameColumn(db, connectionSource, DmdivResultBeans.class, "dmdivResult", "resultValue1_tmp", "resultValue1");

		// Four appointment columns recording creating and modifying versions, added as STRING.
		addColumn(db, "appointment", "smartphoneVersionCreate", SqlType.STRING);
		addColumn(db, "appointment", "wsVersionCreate", SqlType.STRING);
		addColumn(db, "appointment", "smartphoneVersionModify", SqlType.STRING);
		addColumn(db, "appointment", "wsVersionModify", SqlType.STRING);

		addColumn(db, "drug", "diapasonActivationId", SqlType.LONG);
		addColumn(db, "drug", "doseNew", SqlType.STRING);
		addColumn(db, "drug", "comment", SqlType.STRING);

		addColumn(db, "thuitparams", "avalunLabpadDataPatient", SqlType.BOOLEAN);
		addColumn(db, "thuitparams", "avalunLabpadVersion", SqlType.STRING);
		addColumn(db, "thuitparams", "qrcodeLaboratoryContent", SqlType.STRING);
	}

	/**
	 * Drops the device table first, with ignoreErrors set, then removes the dmdivResult,
	 * appointment, drug and thuitparams columns. The resultValue1 round trip from the upgrade
	 * leaves the name unchanged, so it has no counterpart here.
	 */
	@Override
	public void onDowngradeTo116(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, java.sql.SQLException {
		super.onDowngradeTo116(db, connectionSource);
		TableUtils.dropTable(connectionSource, DeviceBeans.class, true);
		removeColumn(db, "dmdivResult", "version");
		removeColumn(db, "dmdivResult", "dmdivAnalysisSecondaryCode");
		removeColumn(db, "dmdivResult", "appointmentOid");

		removeColumn(db, "appointment", "smartphoneVersionCreate");
		removeColumn(db, "appointment", "wsVersionCreate");
		removeColumn(db, "appointment", "smartphoneVersionModify");
		removeColumn(db, "appointment", "wsVersionModify");

		removeColumn(db, "drug", "diapasonActivationId");
		removeColumn(db, "drug", "doseNew");
		removeColumn(db, "drug", "comment");

		removeColumn(db, "thuitparams", "avalunLabpadDataPatient");
		removeColumn(db, "thuitparams", "avalunLabpadVersion");
		removeColumn(db, "thuitparams", "qrcodeLaboratoryContent");
	}

	/**
	 * Version 115 adds one thuitparams column and four prescription columns, then moves the
	 * prescription filename column through renameColumn.
	 */
	@Override
	public void onUpgrageTo115(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, java.sql.SQLException {
		super.onUpgrageTo115(db, connectionSource);

		addColumn(db, "thuitparams", "patientCreate", SqlType.INTEGER);
		addColumn(db, "prescription", "originalFileName", SqlType.STRING);
		addColumn(db, "prescription", "documentTypeId", SqlType.LONG);
		addColumn(db, "prescription", "formatId", SqlType.LONG);
		addColumn(db, "prescription", "label", SqlType.STRING);
		// The rename is done through renameColumn with the bean class rather than an addColumn.
		// The upgrade adds originalFileName above and renames fileName here, so prescription
		// keeps its filename data under the name currentFileName.
		renameColumn(db, connectionSource, PrescriptionBeans.class, "prescription", "fileName", "currentFileName");
	}

	/**
	 * Removes the five columns added at 115. It then renames currentFileName back to fileName only
	 * when the probe finds it, so a database where the upgrade's rename never happened is left as
	 * it is instead of failing on ALTER TABLE.
	 */
	@Override
	public void onDowngradeTo115(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, java.sql.SQLException {
		super.onDowngradeTo115(db, connectionSource);

		removeColumn(db, "thuitparams", "patientCreate");
		removeColumn(db, "prescription", "originalFileName");
		removeColumn(db, "prescription", "documentTypeId");
		removeColumn(db, "prescription", "formatId");
		removeColumn(db, "prescription", "label");
		if (existsColumnInTable(db, "prescription", "currentFileName")) {
			// This goes through SQLite's own ALTER TABLE RENAME COLUMN statement directly rather
			// than renameColumn. It therefore needs the device's SQLite to accept that statement.
			db.execSQL("ALTER TABLE prescription RENAME COLUMN currentFileName TO fileName");
		}
	}

	/**
	 * Version 114 adds two drug columns and one dmdivResult column. dmdivResult comes from step
	 * 110.
	 */
	@Override
	public void onUpgrageTo114(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, java.sql.SQLException {
		super.onUpgrageTo114(db, connectionSource);

		addColumn(db, "drug", "treatmentStatusId", SqlType.LONG);
		addColumn(db, "drug", "cibleId", SqlType.LONG);
		addColumn(db, "dmdivResult", "batchNumber", SqlType.STRING);
	}

	/**
	 * Removes the three columns added at 114, after the parent's own 114 downgrade.
	 */
	@Override
	public void onDowngradeTo114(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, java.sql.SQLException {
		super.onDowngradeTo114(db, connectionSource);

		removeColumn(db, "drug", "treatmentStatusId");
		removeColumn(db, "drug", "cibleId");
		removeColumn(db, "dmdivResult", "batchNumber");
	}

	/**
	 * Adds an INTEGER action column to 34 tables. These match the 34 bean classes of getClasses
	 * other than DeviceBeans and AppointmentPrescriptionBeans, whose tables are only created
	 * later, at 116 and 120. The tables created at 108 and 110 must therefore exist before this
	 * step runs.
	 */
	@Override
	public void onUpgrageTo113(SQLiteDatabase db,ConnectionSource connectionSource) throws android.database.SQLException, java.sql.SQLException {
		super.onUpgrageTo113(db, connectionSource);

		addColumn(db, "aes", "action", SqlType.INTEGER);
		addColumn(db, "analysis", "action", SqlType.INTEGER);
		addColumn(db, "analysisResult", "action", SqlType.INTEGER);
		addColumn(db, "analysisResultHeader", "action", SqlType.INTEGER);
		addColumn(db, "appointment", "action", SqlType.INTEGER);
		addColumn(db, "article", "action", SqlType.INTEGER);
		addColumn(db, "barcode", "action", SqlType.INTEGER);
		addColumn(db, "contener", "action", SqlType.INTEGER);
		addColumn(db, "discount", "action", SqlType.INTEGER);
		addColumn(db, "driver", "action", SqlType.INTEGER);
		addColumn(db, "drug", "action", SqlType.INTEGER);
		addColumn(db, "establishmentSample", "action", SqlType.INTEGER);
		addColumn(db, "orderHeader", "action", SqlType.INTEGER);
		addColumn(db, "orderLine", "action", SqlType.INTEGER);
		addColumn(db, "passerelleparams", "action", SqlType.INTEGER);
		addColumn(db, "patientSampler", "action", SqlType.INTEGER);
		addColumn(db, "prescription", "action", SqlType.INTEGER);
		addColumn(db, "racing", "action", SqlType.INTEGER);
		addColumn(db, "racingDeposit", "action", SqlType.INTEGER);
		addColumn(db, "sample", "action", SqlType.INTEGER);
		addColumn(db, "sampler", "action", SqlType.INTEGER);
		addColumn(db, "samplerEstablishment", "action", SqlType.INTEGER);
		addColumn(db, "samplerPasserelle", "action", SqlType.INTEGER);
		addColumn(db, "sentence", "action", SqlType.INTEGER);
		addColumn(db, "thuitparams", "action", SqlType.INTEGER);
		addColumn(db, "tourBag", "action", SqlType.INTEGER);
		addColumn(db, "tour", "action", SqlType.INTEGER);
		addColumn(db, "tourContener", "action", SqlType.INTEGER);
		addColumn(db, "tourDeposit", "action", SqlType.INTEGER);
		addColumn(db, "vehicle", "action", SqlType.INTEGER);
		addColumn(db, "appointmentAttachment", "action", SqlType.INTEGER);
		addColumn(db, "establishmentBarCodeParam", "action", SqlType.INTEGER);
		addColumn(db, "dmdivResult", "action", SqlType.INTEGER);
		addColumn(db, "barCodeParam", "action", SqlType.INTEGER);
	}
	

	/**
	 * Removes action from the same 34 tables, in the same order as the upgrade.
	 */
	@Override
	public void onDowngradeTo113(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, java.sql.SQLException {
		super.onDowngradeTo113(db, connectionSource);

		removeColumn(db, "aes", "action");
		removeColumn(db, "analysis", "action");
		removeColumn(db, "analysisResult", "action");
		removeColumn(db, "analysisResultHeader", "action");
		removeColumn(db, "appointment", "action");
		removeColumn(db, "article", "action");
		removeColumn(db, "barcode", "action");
		removeColumn(db, "contener", "action");
		removeColumn(db, "discount", "action");
		removeColumn(db, "driver", "action");
		removeColumn(db, "drug", "action");
		removeColumn(db, "establishmentSample", "action");
		removeColumn(db, "orderHeader", "action");
		removeColumn(db, "orderLine", "action");
		removeColumn(db, "passerelleparams", "action");
		removeColumn(db, "patientSampler", "action");
		removeColumn(db, "prescription", "action");
		removeColumn(db, "racing", "action");
		removeColumn(db, "racingDeposit", "action");
		removeColumn(db, "sample", "action");
		removeColumn(db, "sampler", "action");
		removeColumn(db, "samplerEstablishment", "action");
		removeColumn(db, "samplerPasserelle", "action");
		removeColumn(db, "sentence", "action");
		removeColumn(db, "thuitparams", "action");
		removeColumn(db, "tourBag", "action");
		removeColumn(db, "tour", "action");
		removeColumn(db, "tourContener", "action");
		removeColumn(db, "tourDeposit", "action");
		removeColumn(db, "vehicle", "action");
		removeColumn(db, "appointmentAttachment", "action");
		removeColumn(db, "establishmentBarCodeParam", "action");
		removeColumn(db, "dmdivResult", "action");
		removeColumn(db, "barCodeParam", "action");
	}
	

	/**
	 * Creates four tables first, then adds columns to thuitparams, analysis, sample and
	 * appointment. Steps 113, 114, 116, 119 and 120 add columns to dmdivResult, and steps 113 and
	 * 120 to barCodeParam, so all of them need this step applied before them.
	 */
	@Override
	public void onUpgrageTo110(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, java.sql.SQLException {
		super.onUpgrageTo110(db, connectionSource);

		TableUtils.createTable(connectionSource, AppointmentAttachmentBeans.class);

		TableUtils.createTable(connectionSource, EstablishmentBarCodeParamBeans.class);

		TableUtils.createTable(connectionSource, DmdivResultBeans.class);

		TableUtils.createTable(connectionSource, BarCodeParamBeans.class);

		addColumn(db, "thuitparams", "appointmentControl", SqlType.INTEGER);

		addColumn(db, "analysis", "comment", SqlType.STRING);

		// Four sample columns: two DATE values and two LONG ids.
		addColumn(db, "sample", "collectionDate", SqlType.DATE);
		addColumn(db, "sample", "conservationModeId", SqlType.LONG);
		addColumn(db, "sample", "percutageId", SqlType.LONG);
		addColumn(db, "sample", "percutageDate", SqlType.DATE);

		addColumn(db, "appointment", "foodConsumptionId", SqlType.LONG);
	}

	/**
	 * Drops the four tables created at 110 with ignoreErrors set, then removes the columns that
	 * step added to tables that already existed.
	 */
	@Override
	public void onDowngradeTo110(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, java.sql.SQLException {
		super.onDowngradeTo110(db, connectionSource);

		TableUtils.dropTable(connectionSource, AppointmentAttachmentBeans.class, true);
		TableUtils.dropTable(connectionSource, EstablishmentBarCodeParamBeans.class, true);
		TableUtils.dropTable(connectionSource, DmdivResultBeans.class, true);
		TableUtils.dropTable(connectionSource, BarCodeParamBeans.class, true);

		removeColumn(db, "thuitparams", "appointmentControl");

		removeColumn(db, "analysis", "comment");
		removeColumn(db, "sample", "collectionDate");
		removeColumn(db, "sample", "conservationModeId");
		removeColumn(db, "sample", "percutageId");
		removeColumn(db, "sample", "percutageDate");

		removeColumn(db, "appointment", "foodConsumptionId");
	}

	/**
	 * Version 109 adds a thuitparams column and a sampler column, then creates the
	 * passerelleparams table.
	 */
	@Override
	public void onUpgrageTo109(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, java.sql.SQLException {
		super.onUpgrageTo109(db, connectionSource);

		addColumn(db, "thuitparams", "ipeBarcodeLaboratoryContent", SqlType.STRING);
		addColumn(db, "sampler", "patientFilterControlPK", SqlType.STRING);
		// The table is created after the two columns. Its action column is added later, at step
		// 113.
		TableUtils.createTable(connectionSource, PasserelleParamsBeans.class);
	}

	/**
	 * Reverses 109: the two columns are removed and the passerelleparams table is dropped with
	 * ignoreErrors set.
	 */
	@Override
	public void onDowngradeTo109(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, java.sql.SQLException {
		super.onDowngradeTo109(db, connectionSource);
		removeColumn(db, "thuitparams", "ipeBarcodeLaboratoryContent");
		removeColumn(db, "sampler", "patientFilterControlPK");
		TableUtils.dropTable(connectionSource, PasserelleParamsBeans.class, true);
	}

	/**
	 * The largest creation step: it creates seventeen tables and adds six columns to sampler,
	 * appointment, establishmentSample and thuitparams. Tables such as driver and tourBag first
	 * appear here, and steps 113, 118 and 120 later add columns to them.
	 */
	@Override
	public void onUpgrageTo108(SQLiteDatabase db,
			ConnectionSource connectionSource)
			throws android.database.SQLException, java.sql.SQLException {
		super.onUpgrageTo108(db, connectionSource);
		TableUtils.createTable(connectionSource, OrderHeaderBeans.class);
		TableUtils.createTable(connectionSource, OrderLineBeans.class);
		TableUtils.createTable(connectionSource, ArticleBeans.class);
		addColumn(db, "sampler", "town", SqlType.STRING);
		addColumn(db, "appointment", "transmissionResultEstablishmentId",
				SqlType.LONG);
		addColumn(db, "establishmentSample", "depositRacingId", SqlType.LONG);
		TableUtils.createTable(connectionSource, SamplerEstablishmentBeans.class);
		TableUtils.createTable(connectionSource, PatientSamplerBeans.class);
		TableUtils.createTable(connectionSource, AesBeans.class);
		TableUtils.createTable(connectionSource, DiscountBeans.class);
		TableUtils.createTable(connectionSource, SamplerPasserelleBeans.class);
		addColumn(db, "thuitparams", "appointmentDocumentTypeIds",
				SqlType.STRING);
		addColumn(db, "thuitparams", "loginDelay", SqlType.INTEGER);
		addColumn(db, "thuitparams", "loginQuantityMax", SqlType.INTEGER);

		// The nine tables created in this group hold containers, drivers, racings and their
		// deposits, tour bags, tours and their containers and deposits, and vehicles.
		TableUtils.createTable(connectionSource, ContenerBeans.class);
		TableUtils.createTable(connectionSource, DriverBeans.class);
		TableUtils.createTable(connectionSource, RacingBeans.class);
		TableUtils.createTable(connectionSource, RacingDepositBeans.class);
		TableUtils.createTable(connectionSource, TourBagBeans.class);
		TableUtils.createTable(connectionSource, TourBeans.class);
		TableUtils.createTable(connectionSource, TourContenerBeans.class);
		TableUtils.createTable(connectionSource, TourDepositBeans.class);
		TableUtils.createTable(connectionSource, VehicleBeans.class);

	}

	/**
	 * Drops the seventeen tables and removes the six columns added at 108, following the upgrade's
	 * order. Every drop passes ignoreErrors, so a table that is already gone does not stop the
	 * rest.
	 */
	@Override
	public void onDowngradeTo108(SQLiteDatabase db,
			ConnectionSource connectionSource)
			throws android.database.SQLException, java.sql.SQLException {
		super.onDowngradeTo108(db, connectionSource);
		TableUtils.dropTable(connectionSource, OrderHeaderBeans.class, true);
		TableUtils.dropTable(connectionSource, OrderLineBeans.class, true);
		TableUtils.dropTable(connectionSource, ArticleBeans.class, true);
		removeColumn(db, "sampler", "town");
		removeColumn(db, "appointment", "transmissionResultEstablishmentId");
		removeColumn(db, "establishmentSample", "depositRacingId");
		TableUtils.dropTable(connectionSource, SamplerEstablishmentBeans.class, true);
		TableUtils.dropTable(connectionSource, PatientSamplerBeans.class, true);
		TableUtils.dropTable(connectionSource, AesBeans.class, true);
		TableUtils.dropTable(connectionSource, DiscountBeans.class, true);
		TableUtils.dropTable(connectionSource, SamplerPasserelleBeans.class, true);
		removeColumn(db, "thuitparams", "appointmentDocumentTypeIds");
		removeColumn(db, "thuitparams", "loginDelay");
		removeColumn(db, "thuitparams", "loginQuantityMax");

		TableUtils.dropTable(connectionSource, ContenerBeans.class, true);

		TableUtils.dropTable(connectionSource, DriverBeans.class, true);
		TableUtils.dropTable(connectionSource, RacingBeans.class, true);
		TableUtils.dropTable(connectionSource, RacingDepositBeans.class, true);
		TableUtils.dropTable(connectionSource, TourBagBeans.class, true);
		TableUtils.dropTable(connectionSource, TourBeans.class, true);
		TableUtils.dropTable(connectionSource, TourContenerBeans.class, true);
		TableUtils.dropTable(connectionSource, TourDepositBeans.class, true);
		TableUtils.dropTable(connectionSource, VehicleBeans.class, true);

	}

	/**
	 * Version 107 only re-applies the qrcodePatientLbrtr column from step 106. Unlike step 106, it
	 * does not probe with existsColumnInTable first.
	 */
	@Override
	public void onUpgrageTo107(SQLiteDatabase db,
			ConnectionSource connectionSource)
			throws android.database.SQLException, java.sql.SQLException {
		super.onUpgrageTo107(db, connectionSource);

		// Tentative d'ajout : l'échec (colonne déjà présente) est ignoré
		try {
			// Version 106 adds this same column when it is absent, so on a database that went
			// through 106 addColumn skips it. The catch absorbs any failure and the step goes on.
			addColumn(db, "thuitparams", "qrcodePatientLbrtr", SqlType.BOOLEAN);
		} catch (Exception e) {
		}

	}

	@Override
	public void onDowngradeTo107(SQLiteDatabase db,
			ConnectionSource connectionSource)
			throws android.database.SQLException, java.sql.SQLException {
		super.onDowngradeTo107(db, connectionSource);

		// Tentative d'ajout : l'échec (colonne déjà présente) est ignoré
		try {
			addColumn(db, "thuitparams", "qrcodePatientLbrtr", SqlType.BOOLEAN);
		} catch (Exception e) {
		}


	}

	/**
	 * Probes the thuitparams layout and adds qrcodePatientLbrtr only when the column is absent.
	 * For example, a thuitparams table without the column gives index -1, the probe returns false,
	 * and the column is added. If the column is already there, the step changes nothing beyond the
	 * parent's work.
	 */
	@Override
	public void onUpgrageTo106(SQLiteDatabase db,
			ConnectionSource connectionSource)
			throws android.database.SQLException, java.sql.SQLException {
		super.onUpgrageTo106(db, connectionSource);

		if (!existsColumnInTable(db, "thuitparams", "qrcodePatientLbrtr")) {
			addColumn(db, "thuitparams", "qrcodePatientLbrtr", SqlType.BOOLEAN);
		}
	}

	/**
	 * Removes the column only when the probe finds it. If thuitparams itself is missing, the probe
	 * returns false and no removal is attempted.
	 */
	@Override
	public void onDowngradeTo106(SQLiteDatabase db,
			ConnectionSource connectionSource)
			throws android.database.SQLException, java.sql.SQLException {
		super.onDowngradeTo106(db, connectionSource);

		if (existsColumnInTable(db, "thuitparams", "qrcodePatientLbrtr")) {
			removeColumn(db, "thuitparams", "qrcodePatientLbrtr");
		}
	}

	/**
	 * Version 105 adds only the document type id list column to thuitparams.
	 */
	@Override
	public void onUpgrageTo105(SQLiteDatabase db,
			ConnectionSource connectionSource)
			throws android.database.SQLException, java.sql.SQLException {
		super.onUpgrageTo105(db, connectionSource);
		// Step 108 adds the same column again; addColumn skips it there.
		addColumn(db, "thuitparams", "appointmentDocumentTypeIds",
				SqlType.STRING);
	}

	@Override
	public void onDowngradeTo105(SQLiteDatabase db,
			ConnectionSource connectionSource)
			throws android.database.SQLException, java.sql.SQLException {
		super.onDowngradeTo105(db, connectionSource);
		removeColumn(db, "thuitparams", "appointmentDocumentTypeIds");
	}

	/**
	 * Versions 101 to 104 bring no schema changes of their own from this class. These overrides
	 * only forward to the parent's step for the same version.
	 */
	@Override
	public void onUpgrageTo104(SQLiteDatabase db,
			ConnectionSource connectionSource)
			throws android.database.SQLException, java.sql.SQLException {
		super.onUpgrageTo104(db, connectionSource);
	}

	@Override
	public void onDowngradeTo104(SQLiteDatabase db,
			ConnectionSource connectionSource)
			throws android.database.SQLException, java.sql.SQLException {
		super.onDowngradeTo104(db, connectionSource);
	}

	@Override
	public void onUpgrageTo103(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, java.sql.SQLException {
		super.onUpgrageTo103(db, connectionSource);
	}

	@Override
	public void onDowngradeTo103(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, java.sql.SQLException {
		super.onDowngradeTo103(db, connectionSource);
	}

	@Override
	public void onUpgrageTo102(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, java.sql.SQLException {
		super.onUpgrageTo102(db, connectionSource);
	}

	@Override
	public void onDowngradeTo102(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, java.sql.SQLException {
		super.onDowngradeTo102(db, connectionSource);
	}

	@Override
	public void onUpgrageTo101(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, java.sql.SQLException {
		super.onUpgrageTo101(db, connectionSource);
	}

	@Override
	public void onDowngradeTo101(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, java.sql.SQLException {
		super.onDowngradeTo101(db, connectionSource);
	}

	// ======================================================
	// ========== AUTRES METHODES UTILES PAR LES MAJ
	// ============================================================

	private boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {
		// Answers whether a table has a column by reading the layout of an empty result. The query
		// returns no rows, but its cursor still carries every column name, and getColumnIndex
		// gives -1 for a name that is not among them. Any failure, such as a missing table, yields
		// false instead of an exception, so callers cannot tell a missing table from a missing
		// column.
		Cursor cursor = null;
		// The table name is joined into the SQL text directly, so it must be a plain table name
		// like those passed by the migration steps above. The cursor starts as null so the finally
		// block can tell whether the query opened one at all.
		try {
			// Query no rows, only the column layout
			cursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);
			// getColumnIndex() gives us the index (0 to ...) of the column -
			// otherwise we get a -1
			if (cursor.getColumnIndex(columnToCheck) != -1)
				return true;
			else
				return false;

		} catch (Exception Exp) {
			// Something went wrong. Missing the database? The table?
			return false;
		} finally {
			// Runs on every path, including both returns and the catch, so each probe closes
			// whatever cursor it opened.
			if (cursor != null)
				cursor.close();
		}
	}
}
