/*
 * Sets up this module's SQLite schema on top of the shared DatabaseHelper. getClasses appends this
 * module's seven bean classes to the parent's table list. A pair of hooks per schema version adds
 * or removes the tables, columns and index this module needs at that version. Every hook first
 * calls the parent method of the same name, so the parent's change for a version runs before this
 * module's, on the same db and connectionSource. Each downgrade hook that exists undoes the tables
 * and columns its upgrade counterpart added. Column and index work goes through the raw
 * SQLiteDatabase, while whole bean tables are created and dropped with ORMLite's TableUtils.
 */
package fr.raldario.slc_med_core.dao.sql.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.utils.DatabaseHelper;
import fr.raldario.slc_med_core.beans.BiologicalAnalysisControlBeans;
import fr.raldario.slc_med_core.beans.BiologicalAnalysisTubeBeans;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.beans.CityDoctorBeans;
import fr.raldario.slc_med_core.beans.MedicationBeans;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.beans.TubeBeans;

import java.util.Collection;

/**
 * Gestion des montées et descentes de version de la base.
 */
public class MedCoreDatabaseHelper extends DatabaseHelper {

    /**
     * Constructeur.
     *
     * @param context
     *            le context
     * @param environment
     *            l'environment
     * @param databaseName
     *            le nom de la base
     * @param version
     *            la version
     */
    protected MedCoreDatabaseHelper(Context context, Environment environment, String databaseName, int version) {
        // Only subclasses or classes in this package can call this protected constructor; it
        // passes all four arguments straight to the parent constructor without checking them.
        super(context, environment, databaseName, version);
    }

    /**
     * Extends the parent's table list in place with this module's beans and returns that same
     * collection.
     */
    @Override
    public Collection<Class<?>> getClasses() {
        Collection<Class<?>> classes = super.getClasses();
        classes.add(PatientBeans.class);
        classes.add(BiologyAnalysisBeans.class);
        classes.add(MedicationBeans.class);
        classes.add(BiologicalAnalysisTubeBeans.class);
        classes.add(TubeBeans.class);
        classes.add(BiologicalAnalysisControlBeans.class);
        classes.add(CityDoctorBeans.class);
        return classes;
    }

    /**
     * The 122 step runs the parent's step, then gives recreateTable both the PatientBeans class
     * and the literal table name "patient". Both values must be kept in step if the patient table
     * is ever renamed.
     */
    @Override
    public void onUpgrageTo122(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo122(db, connectionSource);
        recreateTable(db, connectionSource, PatientBeans.class, "patient");
    }

    @Override
    public void onUpgrageTo121(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo121(db, connectionSource);
        // Dropping first means an existing index of this name is replaced by one on
        // patient(externalPk), whatever it was built on before. IF EXISTS and IF NOT EXISTS keep
        // both statements from failing when the index is absent or when this step runs a second
        // time.
        db.execSQL("DROP INDEX IF EXISTS patient_externalPk_idx");
        db.execSQL("CREATE INDEX IF NOT EXISTS patient_externalPk_idx ON patient (externalPk)");
    }

    @Override
    public void onUpgrageTo120(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo120(db, connectionSource);
        // Six biologyAnalysis columns and three patient columns are added here. onDowngradeTo120
        // removes exactly these nine, so any new column in this step needs a matching removeColumn
        // there.
        addColumn(db, "biologyAnalysis", "resultId", SqlType.LONG);
        addColumn(db, "biologyAnalysis", "sendSidepId", SqlType.LONG);
        addColumn(db, "biologyAnalysis", "inputModeResultId", SqlType.LONG);
        addColumn(db, "biologyAnalysis", "minimumWaitingTime", SqlType.INTEGER);
        addColumn(db, "biologyAnalysis", "labelUpper", SqlType.STRING);
        addColumn(db, "biologyAnalysis", "synonymousUpper", SqlType.STRING);

        addColumn(db, "patient", "birthFirstNameAll", SqlType.STRING);
        addColumn(db, "patient", "upperBirthFirstNameAll", SqlType.STRING);
        addColumn(db, "patient", "insNir", SqlType.STRING);
    }

    @Override
    public void onDowngradeTo120(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo120(db, connectionSource);
        // The removals follow the same table and column order as onUpgrageTo120, which makes it
        // easy to check the two lists against each other.
        removeColumn(db, "biologyAnalysis", "resultId");
        removeColumn(db, "biologyAnalysis", "sendSidepId");
        removeColumn(db, "biologyAnalysis", "inputModeResultId");
        removeColumn(db, "biologyAnalysis", "minimumWaitingTime");
        removeColumn(db, "biologyAnalysis", "labelUpper");
        removeColumn(db, "biologyAnalysis", "synonymousUpper");

        removeColumn(db, "patient", "birthFirstNameAll");
        removeColumn(db, "patient", "upperBirthFirstNameAll");
        removeColumn(db, "patient", "insNir");
    }

    @Override
    public void onUpgrageTo118(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo118(db, connectionSource);
        // This adds a single string column, and onDowngradeTo118 removes that same column and
        // nothing else.
        addColumn(db, "biologyAnalysis", "loincCode", SqlType.STRING);
    }

    @Override
    public void onDowngradeTo118(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo118(db, connectionSource);
        removeColumn(db, "biologyAnalysis", "loincCode");
    }

    @Override
    public void onUpgrageTo117(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo117(db, connectionSource);
        // TableUtils.createTable issues a plain CREATE TABLE, so this step throws if either table
        // already exists. The two tables are built before the patient columns are added.
        TableUtils.createTable(connectionSource, BiologicalAnalysisControlBeans.class);
        TableUtils.createTable(connectionSource, CityDoctorBeans.class);
        addColumn(db, "patient", "referringDoctor", SqlType.LONG);
        addColumn(db, "patient", "birthPlace", SqlType.STRING);
    }

    @Override
    public void onDowngradeTo117(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo117(db, connectionSource);
        // ignoreErrors is false here, so dropTable throws if a table is missing. The downgrades to
        // 110 and 103 pass true instead and carry on.
        TableUtils.dropTable(connectionSource, BiologicalAnalysisControlBeans.class, false);
        TableUtils.dropTable(connectionSource, CityDoctorBeans.class, false);
        removeColumn(db, "patient", "referringDoctor");
        removeColumn(db, "patient", "birthPlace");
    }

    @Override
    public void onUpgrageTo116(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo116(db, connectionSource);
        // orderInt goes onto tables that are created in the 110 step (tube) and the 103 step
        // (medication). This step therefore relies on those earlier steps having run.
        addColumn(db, "tube", "orderInt", SqlType.INTEGER);
        addColumn(db, "medication", "orderInt", SqlType.INTEGER);
    }

    @Override
    public void onDowngradeTo116(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo116(db, connectionSource);
        removeColumn(db, "tube", "orderInt");
        removeColumn(db, "medication", "orderInt");
    }

    @Override
    public void onUpgrageTo113(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo113(db, connectionSource);
        // The same INTEGER action column is added to five tables. onDowngradeTo113 removes it from
        // the same five, in the same order.
        addColumn(db, "patient", "action", SqlType.INTEGER);
        addColumn(db, "biologyAnalysis", "action", SqlType.INTEGER);
        addColumn(db, "medication", "action", SqlType.INTEGER);
        addColumn(db, "biologicalAnalysisTube", "action", SqlType.INTEGER);
        addColumn(db, "tube", "action", SqlType.INTEGER);
    }

    @Override
    public void onDowngradeTo113(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo113(db, connectionSource);
        removeColumn(db, "patient", "action");
        removeColumn(db, "biologyAnalysis", "action");
        removeColumn(db, "medication", "action");
        removeColumn(db, "biologicalAnalysisTube", "action");
        removeColumn(db, "tube", "action");
    }

    @Override
    public void onUpgrageTo111(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo111(db, connectionSource);
        // lifeDay is added to the tube table, which is created in onUpgrageTo110.
        addColumn(db, "tube", "lifeDay", SqlType.INTEGER);
    }

    @Override
    public void onDowngradeTo111(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo111(db, connectionSource);
        removeColumn(db, "tube", "lifeDay");
    }

    @Override
    public void onUpgrageTo110(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo110(db, connectionSource);
        // This step creates both tube-related tables and then adds eight biologyAnalysis columns.
        // price is declared as SqlType.BIG_DECIMAL; the other seven are LONG or STRING.
        TableUtils.createTable(connectionSource, BiologicalAnalysisTubeBeans.class);
        TableUtils.createTable(connectionSource, TubeBeans.class);
        addColumn(db, "biologyAnalysis", "titlePK", SqlType.LONG);
        addColumn(db, "biologyAnalysis", "subTitlePK", SqlType.LONG);
        addColumn(db, "biologyAnalysis", "preAnalyticAlert", SqlType.STRING);
        addColumn(db, "biologyAnalysis", "groupingPK", SqlType.LONG);
        addColumn(db, "biologyAnalysis", "valueChoice", SqlType.STRING);
        addColumn(db, "biologyAnalysis", "documentaryUrl", SqlType.STRING);
        addColumn(db, "biologyAnalysis", "platform", SqlType.STRING);
        addColumn(db, "biologyAnalysis", "price", SqlType.BIG_DECIMAL);
    }

    @Override
    public void onDowngradeTo110(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo110(db, connectionSource);
        // Passing true makes TableUtils ignore errors such as a missing table. This downgrade
        // therefore still reaches the eight column removals even if the tables were never created.
        TableUtils.dropTable(connectionSource, BiologicalAnalysisTubeBeans.class, true);
        TableUtils.dropTable(connectionSource, TubeBeans.class, true);
        removeColumn(db, "biologyAnalysis", "titlePK");
        removeColumn(db, "biologyAnalysis", "subTitlePK");
        removeColumn(db, "biologyAnalysis", "preAnalyticAlert");
        removeColumn(db, "biologyAnalysis", "groupingPK");
        removeColumn(db, "biologyAnalysis", "valueChoice");
        removeColumn(db, "biologyAnalysis", "documentaryUrl");
        removeColumn(db, "biologyAnalysis", "platform");
        removeColumn(db, "biologyAnalysis", "price");
    }

    @Override
    public void onUpgrageTo109(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        // This hook only delegates: it adds nothing at 109, so the parent's step is all that runs
        // for this version.
        super.onUpgrageTo109(db, connectionSource);
    }

    @Override
    public void onDowngradeTo109(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        // The 109 downgrade also only delegates to the parent, matching its upgrade counterpart.
        super.onDowngradeTo109(db, connectionSource);
    }

    @Override
    public void onUpgrageTo108(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo108(db, connectionSource);
        addColumn(db, "biologyAnalysis", "resultDelay", SqlType.STRING);
    }

    @Override
    public void onDowngradeTo108(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo108(db, connectionSource);
        removeColumn(db, "biologyAnalysis", "resultDelay");
    }

    @Override
    public void onUpgrageTo107(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        // Steps 104 through 107 are pure pass-throughs in both directions. To add a module change
        // at one of these versions, put it after the super call, as the other hooks do.
        super.onUpgrageTo107(db, connectionSource);
    }

    @Override
    public void onDowngradeTo107(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo107(db, connectionSource);
    }

    @Override
    public void onUpgrageTo106(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo106(db, connectionSource);
    }

    @Override
    public void onDowngradeTo106(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo106(db, connectionSource);
    }

    @Override
    public void onUpgrageTo105(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo105(db, connectionSource);
    }

    @Override
    public void onDowngradeTo105(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo105(db, connectionSource);
    }

    @Override
    public void onUpgrageTo104(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo104(db, connectionSource);
    }

    @Override
    public void onDowngradeTo104(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo104(db, connectionSource);
    }

    @Override
    public void onUpgrageTo103(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo103(db, connectionSource);
        // The medication table is created first. The parent's per-table 103 helper then runs on
        // patient and then on biologyAnalysis, with only the table name changing between the two
        // calls.
        TableUtils.createTable(connectionSource, MedicationBeans.class);

        onUpgrageAbstractTo103(db, "patient");
        onUpgrageAbstractTo103(db, "biologyAnalysis");
    }

    @Override
    public void onDowngradeTo103(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo103(db, connectionSource);
        // ignoreErrors is true, so the medication drop does not stop the downgrade. The per-table
        // 103 rollback then runs on the same two tables, in the same order as the upgrade.
        TableUtils.dropTable(connectionSource, MedicationBeans.class, true);

        onDowngradeAbstractTo103(db, "patient");
        onDowngradeAbstractTo103(db, "biologyAnalysis");
    }

    @Override
    public void onUpgrageTo102(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo102(db, connectionSource);
        // birthdayString is a STRING column on patient, and onDowngradeTo102 removes it.
        addColumn(db, "patient", "birthdayString", SqlType.STRING);
    }

    @Override
    public void onDowngradeTo102(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo102(db, connectionSource);
        removeColumn(db, "patient", "birthdayString");
    }

    @Override
    public void onUpgrageTo101(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo101(db, connectionSource);
        // Two patient columns are added: upperFirstName as STRING and merge as BOOLEAN.
        addColumn(db, "patient", "upperFirstName", SqlType.STRING);
        addColumn(db, "patient", "merge", SqlType.BOOLEAN);

        // The new biologyAnalysis column is added before the rename. The downgrade uses the same
        // order: it removes colorCodedTube_id first and then renames the column back.
        addColumn(db, "biologyAnalysis", "colorCodedTube_id", SqlType.STRING);
        // renameColumn receives the bean class, the table and both names. For example,
        // paidAnalysisPk becomes refundPK here.
        renameColumn(db, connectionSource, BiologyAnalysisBeans.class, "biologyAnalysis", "paidAnalysisPk", "refundPK");
    }

    @Override
    public void onDowngradeTo101(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo101(db, connectionSource);
        removeColumn(db, "patient", "upperFirstName");
        removeColumn(db, "patient", "merge");

        removeColumn(db, "biologyAnalysis", "colorCodedTube_id");
        // This is the same renameColumn call with the two names swapped. Running the 101 upgrade
        // and then this downgrade leaves the column named paidAnalysisPk again.
        renameColumn(db, connectionSource, BiologyAnalysisBeans.class, "biologyAnalysis", "refundPK", "paidAnalysisPk");
    }
}
