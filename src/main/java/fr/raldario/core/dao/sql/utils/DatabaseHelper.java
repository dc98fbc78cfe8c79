/*
 * Manages the app's local SQLite database through ORMLite. One shared helper per process opens a
 * file named after the environment's client, builds a table for every bean class on first install,
 * and moves an existing file between schema versions one step at a time. onUpgrade calls an
 * onUpgrageToN method for each listed version above the stored one, in ascending order;
 * onDowngrade calls onDowngradeToN methods in descending order. The steps are built from
 * addColumn, removeColumn and renameColumn, which inspect the live schema first and skip work
 * already done, and from ORMLite table creation and dropping. When a step throws a SQL error, both
 * callbacks fall back to reset, which drops and recreates every table in getClasses and loses
 * their rows.
 */
package fr.raldario.core.dao.sql.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.AttributeBeans;
import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.CatalogTranslateBeans;
import fr.raldario.core.beans.ColorBeans;
import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.EntityCommentBeans;
import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.beans.FieldMonoValueBeans;
import fr.raldario.core.beans.FieldTextBeans;
import fr.raldario.core.beans.FormBeans;
import fr.raldario.core.beans.FormCatalogBeans;
import fr.raldario.core.beans.FormCatalogTranslateBeans;
import fr.raldario.core.beans.FormFieldBeans;
import fr.raldario.core.beans.FormFieldTranslateBeans;
import fr.raldario.core.beans.LandBeans;
import fr.raldario.core.beans.MenuBeans;
import fr.raldario.core.beans.StaffBeans;
import fr.raldario.core.beans.Synchronize;
import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.beans.VideoBeans;
import fr.raldario.core.beans.VideoSeenBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Schema version passed to the platform helper. If it is higher than the version stored in the
     * file, onUpgrade runs; if it is lower, onDowngrade runs. onUpgrade checks literal version
     * numbers up to 122, so raising this value also needs a new guard there.
     */
    protected static final int DB_VERSION = 122;
    private static final String TAG = "fr.raldario";
    /**
     * Shared helper set by init. It stays null until the first init or getInstance call.
     */
    protected static DatabaseHelper instance;
    private final Context mContext;

    private static Environment mEnvironment;

    /**
     * Builds the helper on the first call only. Later calls return the same instance and ignore
     * their arguments, so switching to another environment needs an explicit init.
     */
    public static DatabaseHelper getInstance(final Context context, final Environment environment) {
        if (instance == null) {
            init(context, environment);
        }
        return instance;
    }

    /**
     * Always replaces the shared instance. The file name comes from the environment's client, for
     * example client "demo" gives "demo.sqlite". The application context is used so the long-lived
     * static instance does not hold on to the caller's context.
     */
    public static void init(final Context context, final Environment environment) {
        instance = new DatabaseHelper(context.getApplicationContext(), environment, environment.getClient() + ".sqlite", DB_VERSION);
    }

    /**
     * Passes a null cursor factory, so the platform's default cursors are used. dbVersion decides
     * whether onCreate, onUpgrade or onDowngrade runs the next time the database is opened.
     */
    protected DatabaseHelper(final Context context, final Environment environment, final String dbName, final int dbVersion) {
        super(context, dbName, null, dbVersion);
        mContext = context;
        // Static, so each construction overwrites the environment returned by getEnvironment and
        // used by the upgrade logging.
        mEnvironment = environment;
    }

    /**
     * Returns the application context that init passed in, not the context given by the original
     * caller.
     */
    public Context getContext() {
        return mContext;
    }

    public static Environment getEnvironment() {
        return mEnvironment;
    }

    /**
     * Lists every bean class that has a table. onCreate and reset both work from this set, so a
     * new bean must be added here as well as in an upgrade step. A HashSet has no fixed iteration
     * order, so tables are created in no particular sequence, and a class added twice is kept
     * once.
     */
    public Collection<Class<?>> getClasses() {
        Collection<Class<?>> classes = new HashSet<>();
        classes.add(CatalogBeans.class);
        classes.add(CatalogTranslateBeans.class);
        classes.add(UserBeans.class);
        classes.add(EnterpriseBeans.class);
        classes.add(ColorBeans.class);
        classes.add(Synchronize.class);
        classes.add(FactBeans.class);
        classes.add(EnclosureBeans.class);
        classes.add(UserKeyBeans.class);
        classes.add(EntityCommentBeans.class);
        classes.add(MenuBeans.class);
        classes.add(VideoBeans.class);
        classes.add(VideoSeenBeans.class);
        classes.add(FormBeans.class);
        classes.add(FormFieldBeans.class);
        classes.add(AttributeBeans.class);
        classes.add(FieldMonoValueBeans.class);
        classes.add(FieldTextBeans.class);
        classes.add(FormCatalogBeans.class);
        classes.add(FormFieldTranslateBeans.class);
        classes.add(FormCatalogTranslateBeans.class);
        classes.add(LandBeans.class);
        classes.add(StaffBeans.class);
        return classes;
    }

    @Override
    public void onCreate(final SQLiteDatabase database, final ConnectionSource connectionSource) {
        // Declared outside the loop so the catch can name the table that failed. It is still null
        // if getClasses fails before the first class, and the message then carries an empty name.
        Class<?> classe = null;
        try {
            Log.d(TAG, "Creating table");
            for (Class<?> aClass : getClasses()) {
                classe = aClass;
                Log.d(TAG, "Creating table " + classe.getName());
                // Each table is built from the bean's current definition. createTable fails if the
                // table already exists, but onCreate only runs on a fresh file.
                TableUtils.createTable(connectionSource, classe);
            }
        } catch (android.database.SQLException | SQLException e) {
            Log.e(TAG, "Can't create database" +
                    " (error on table " + (classe != null ? classe.getName() : "") + ")", e);
            // onCreate cannot throw a checked exception, so the error is wrapped. The platform
            // runs onCreate inside a transaction, so this rollback undoes the partial schema and
            // the next open calls onCreate again.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final ConnectionSource connectionSource, final int oldVersion, final int newVersion) {
        Log.i(TAG, String.format("oldVersion %d, newVersion %d", oldVersion, newVersion));
        try {
            // Each guard compares only oldVersion, and the guards run in ascending order. A file
            // at 117 runs the steps for 118 through 122; a file at 122 runs none. newVersion is
            // only logged.
            if (oldVersion < 101) {
                onUpgrageTo101(database, connectionSource);
            }
            if (oldVersion < 102) {
                onUpgrageTo102(database, connectionSource);
            }
            if (oldVersion < 103) {
                onUpgrageTo103(database, connectionSource);
            }

            if (oldVersion < 104) {
                onUpgrageTo104(database, connectionSource);
            }
            if (oldVersion < 107) {
                onUpgrageTo107(database, connectionSource);
            }
            if (oldVersion < 108) {
                onUpgrageTo108(database, connectionSource);
            }
            if (oldVersion < 109) {
                onUpgrageTo109(database, connectionSource);
            }
            if (oldVersion < 110) {
                onUpgrageTo110(database, connectionSource);
            }
            if (oldVersion < 111) {
                onUpgrageTo111(database, connectionSource);
            }

            if (oldVersion < 112) {
                onUpgrageTo112(database, connectionSource);
            }

            if (oldVersion < 113) {
                onUpgrageTo113(database, connectionSource);
            }

            if (oldVersion < 114) {
                onUpgrageTo114(database, connectionSource);
            }

            if (oldVersion < 115) {
                onUpgrageTo115(database, connectionSource);
            }

            if (oldVersion < 116) {
                onUpgrageTo116(database, connectionSource);
            }

            if (oldVersion < 117) {
                onUpgrageTo117(database, connectionSource);
            }

            if (oldVersion < 118) {
                onUpgrageTo118(database, connectionSource);
            }

            if (oldVersion < 119) {
                onUpgrageTo119(database, connectionSource);
            }

            if (oldVersion < 120) {
                onUpgrageTo120(database, connectionSource);
            }

            if (oldVersion < 121) {
                onUpgrageTo121(database, connectionSource);
            }

            if (oldVersion < 122) {
                onUpgrageTo122(database, connectionSource);
            }


            // Reached only when every step returned without throwing.
            Log.i(TAG, "MAJ bdd réussi");

        } catch (android.database.SQLException | SQLException e) {
            // Only the two SQL exception types are caught. Any other exception propagates out of
            // onUpgrade.
            Log.e("update", "Error onUpgrade ", e);
            Logger.log(LogLevel.ERROR, mContext, mEnvironment, e.getLocalizedMessage(), this.getClass(), "onUpgrade");
            // The error is recorded as non-fatal. reset then rebuilds every table empty, so a
            // failed step costs the local data instead of leaving a half-migrated schema. If reset
            // itself fails, its RuntimeException leaves onUpgrade.
            FirebaseCrashlytics.getInstance().recordException(e);
            // XXX A tester !!
            reset();
        }
    }

    @Override
    public void onDowngrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        Log.i(TAG, String.format("oldVersion %d, newVersion %d", oldVersion, newVersion));
        try {
            // Guards run in descending order, so the steps from oldVersion down to newVersion run.
            // This callback receives no connection source, and the inherited one would open the
            // database again while the platform is opening it, so the steps get one over database.
            final ConnectionSource connectionSource = new AndroidConnectionSource(database);
            if (oldVersion > 122 && newVersion <= 122) {
                onDowngradeTo122(database, connectionSource);
            }

            if (oldVersion > 121 && newVersion <= 121) {
                onDowngradeTo121(database, connectionSource);
            }
            if (oldVersion > 120 && newVersion <= 120) {
                onDowngradeTo120(database, connectionSource);
            }
            if (oldVersion > 119 && newVersion <= 119) {
                onDowngradeTo119(database, connectionSource);
            }
            if (oldVersion > 118 && newVersion <= 118) {
                onDowngradeTo118(database, connectionSource);
            }
            if (oldVersion > 117 && newVersion <= 117) {
                onDowngradeTo117(database, connectionSource);
            }
            if (oldVersion > 116 && newVersion <= 116) {
                onDowngradeTo116(database, connectionSource);
            }

            if (oldVersion > 115 && newVersion <= 115) {
                onDowngradeTo115(database, connectionSource);
            }

            if (oldVersion > 114 && newVersion <= 114) {
                onDowngradeTo114(database, connectionSource);
            }

            if (oldVersion > 113 && newVersion <= 113) {
                onDowngradeTo113(database, connectionSource);
            }

            if (oldVersion > 112 && newVersion <= 112) {
                onDowngradeTo112(database, connectionSource);
            }

            if (oldVersion > 111 && newVersion <= 111) {
                onDowngradeTo111(database, connectionSource);
            }

            if (oldVersion > 110 && newVersion <= 110) {
                onDowngradeTo110(database, connectionSource);
            }
            if (oldVersion > 109 && newVersion <= 109) {
                onDowngradeTo109(database, connectionSource);
            }
            if (oldVersion > 108 && newVersion <= 108) {
                onDowngradeTo108(database, connectionSource);
            }
            if (oldVersion > 107 && newVersion <= 107) {
                onDowngradeTo107(database, connectionSource);
            }

            if (oldVersion > 104 && newVersion <= 104) {
                onDowngradeTo104(database, connectionSource);
            }

            if (oldVersion > 103 && newVersion <= 103) {
                onDowngradeTo103(database, connectionSource);
            }

            if (oldVersion > 102 && newVersion <= 102) {
                onDowngradeTo102(database, connectionSource);
            }

            if (oldVersion > 101 && newVersion <= 101) {
                onDowngradeTo101(database, connectionSource);
            }

            // Reached only when every downgrade step returned without throwing.
            Log.i(TAG, "MAJ bdd réussi");

        } catch (android.database.SQLException | SQLException e) {
            Log.e(TAG, "Error onUpgrade ", e);
            // As in onUpgrade, the error is recorded and reset then rebuilds every table empty.
            // This path makes no Logger call.
            FirebaseCrashlytics.getInstance().recordException(e);
            // XXX A tester !!
            reset();
        }
    }

    /**
     * Makes no schema change; onUpgrade still calls it for files below 122.
     */
    public void onUpgrageTo122(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
    }

    /**
     * Makes no schema change; onDowngrade still calls it when leaving a version above 122.
     */
    public void onDowngradeTo122(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
    }

    public void onUpgrageTo121(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
    }

    public void onDowngradeTo121(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
    }

    /**
     * Adds three columns. Rows already in these tables get NULL in them, since ADD COLUMN is
     * issued without a default.
     */
    public void onUpgrageTo120(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
        addColumn(database, "user", "passwordInit", SqlType.DATE);
        addColumn(database, "formField", "input", SqlType.BOOLEAN);
        addColumn(database, "fact", "auteur", SqlType.STRING);
    }

    /**
     * Undoes onUpgrageTo120 column by column. removeColumn skips any column that is already gone.
     */
    public void onDowngradeTo120(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
        removeColumn(database, "user", "passwordInit");
        removeColumn(database, "formField", "input");
        removeColumn(database, "fact", "auteur");
    }

    /**
     * Adds one column to enclosure and one to fact. Existing rows read NULL in both.
     */
    public void onUpgrageTo119(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
        addColumn(database, "enclosure", "originalFileNameCopy", SqlType.STRING);
        addColumn(database, "fact", "visible", SqlType.INTEGER);
    }

    /**
     * Undoes onUpgrageTo119. Each removal is skipped if the column is absent.
     */
    public void onDowngradeTo119(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
        removeColumn(database, "enclosure", "originalFileNameCopy");
        removeColumn(database, "fact", "visible");
    }

    /**
     * Builds the LandBeans table from the bean's current definition. createTable fails if the
     * table already exists, and that failure reaches onUpgrade's catch and triggers reset.
     */
    public void onUpgrageTo118(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
        TableUtils.createTable(connectionSource, LandBeans.class);
    }

    public void onDowngradeTo118(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
        // Passing true to dropTable ignores errors such as a missing table, so this step also
        // works on a file that never had the table.
        TableUtils.dropTable(connectionSource, LandBeans.class, true);
    }

    /**
     * Each call touches a different table or column, so the order of the calls does not affect the
     * result.
     */
    public void onUpgrageTo117(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
        addColumn(database, "formField", "inputObligatory", SqlType.LONG);
        TableUtils.createTable(connectionSource, StaffBeans.class);
        addColumn(database, "user", "adeli", SqlType.STRING);
        addColumn(database, "user", "rpps", SqlType.STRING);
    }

    /**
     * Undoes onUpgrageTo117, including dropping the StaffBeans table and any rows it holds.
     */
    public void onDowngradeTo117(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
        removeColumn(database, "formField", "inputObligatory");
        TableUtils.dropTable(connectionSource, StaffBeans.class, true);
        removeColumn(database, "user", "adeli");
        removeColumn(database, "user", "rpps");
    }

    /**
     * Makes no schema change; onUpgrade still calls it for files below 116.
     */
    public void onUpgrageTo116(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
    }

    public void onDowngradeTo116(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
    }

    /**
     * Adds two text columns. addColumn declares STRING as TEXT.
     */
    public void onUpgrageTo115(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
        addColumn(database, "enclosure", "originalFileName", SqlType.STRING);
        addColumn(database, "catalog", "enclosure", SqlType.STRING);
    }

    /**
     * Undoes onUpgrageTo115. Each removal is skipped if the column is absent.
     */
    public void onDowngradeTo115(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
        removeColumn(database, "enclosure", "originalFileName");
        removeColumn(database, "catalog", "enclosure");
    }

    /**
     * Makes no schema change; onUpgrade still calls it for files below 114.
     */
    public void onUpgrageTo114(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
    }

    public void onDowngradeTo114(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
    }

    /**
     * Adds an INTEGER action column to eighteen tables, then renames enclosure.fileName to
     * currentFileName through renameColumn, which rebuilds the enclosure table from
     * EnclosureBeans.
     */
    public void onUpgrageTo113(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
        addColumn(database, "catalog", "action", SqlType.INTEGER);
        addColumn(database, "catalogTranslate", "action", SqlType.INTEGER);
        addColumn(database, "user", "action", SqlType.INTEGER);
        addColumn(database, "entreprise", "action", SqlType.INTEGER);
        addColumn(database, "color", "action", SqlType.INTEGER);
        addColumn(database, "fact", "action", SqlType.INTEGER);
        addColumn(database, "enclosure", "action", SqlType.INTEGER);
        addColumn(database, "userkey", "action", SqlType.INTEGER);
        addColumn(database, "entityComment", "action", SqlType.INTEGER);
        addColumn(database, "menu", "action", SqlType.INTEGER);
        addColumn(database, "video", "action", SqlType.INTEGER);
        addColumn(database, "videoSeen", "action", SqlType.INTEGER);
        addColumn(database, "form", "action", SqlType.INTEGER);
        addColumn(database, "formField", "action", SqlType.INTEGER);
        addColumn(database, "attribute", "action", SqlType.INTEGER);
        addColumn(database, "formCatalog", "action", SqlType.INTEGER);
        addColumn(database, "formFieldTranslate", "action", SqlType.INTEGER);
        addColumn(database, "formCatalogTranslate", "action", SqlType.INTEGER);
        // Runs after enclosure gets its action column. renameColumn copies only the columns the
        // old and rebuilt tables share, so the order keeps action values if EnclosureBeans
        // declares that column. Nothing happens if fileName is missing or currentFileName is
        // already there.
        renameColumn(database, connectionSource, EnclosureBeans.class, "enclosure", "fileName", "currentFileName");
    }

    /**
     * Undoes onUpgrageTo113: drops the action columns from the same eighteen tables, then renames
     * the enclosure column back.
     */
    public void onDowngradeTo113(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
        removeColumn(database, "catalog", "action");
        removeColumn(database, "catalogTranslate", "action");
        removeColumn(database, "user", "action");
        removeColumn(database, "entreprise", "action");
        removeColumn(database, "color", "action");
        removeColumn(database, "fact", "action");
        removeColumn(database, "enclosure", "action");
        removeColumn(database, "userkey", "action");
        removeColumn(database, "entityComment", "action");
        removeColumn(database, "menu", "action");
        removeColumn(database, "video", "action");
        removeColumn(database, "videoSeen", "action");
        removeColumn(database, "form", "action");
        removeColumn(database, "formField", "action");
        removeColumn(database, "attribute", "action");
        removeColumn(database, "formCatalog", "action");
        removeColumn(database, "formFieldTranslate", "action");
        removeColumn(database, "formCatalogTranslate", "action");
        // Makes the rename back a no-op when currentFileName is absent. ALTER TABLE RENAME COLUMN
        // itself needs SQLite 3.25 or later.
        if (existsColumnInTable(database, "enclosure", "currentFileName")) {
            database.execSQL("ALTER TABLE enclosure RENAME COLUMN currentFileName TO fileName");
        }
    }


    /**
     * Creates the eight form-related tables from their current beans, then adds columns to menu,
     * catalog, catalogTranslate and enclosure. A table that already exists makes createTable fail
     * before any column is added.
     */
    public void onUpgrageTo112(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
        TableUtils.createTable(connectionSource, FormBeans.class);
        TableUtils.createTable(connectionSource, FormFieldBeans.class);
        TableUtils.createTable(connectionSource, AttributeBeans.class);
        TableUtils.createTable(connectionSource, FieldMonoValueBeans.class);
        TableUtils.createTable(connectionSource, FieldTextBeans.class);
        TableUtils.createTable(connectionSource, FormCatalogBeans.class);
        TableUtils.createTable(connectionSource, FormFieldTranslateBeans.class);
        TableUtils.createTable(connectionSource, FormCatalogTranslateBeans.class);

        addColumn(database, "menu", "mnemonic", SqlType.STRING);

        addColumn(database, "catalog", "ordr", SqlType.INTEGER);

        addColumn(database, "catalogTranslate", "ordr", SqlType.INTEGER);

        addColumn(database, "enclosure", "documentTypeId", SqlType.LONG);
        addColumn(database, "enclosure", "formatId", SqlType.LONG);
        addColumn(database, "enclosure", "label", SqlType.STRING);
    }

    /**
     * Undoes onUpgrageTo112. The eight form tables are dropped with their rows, and missing tables
     * are ignored.
     */
    public void onDowngradeTo112(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
        TableUtils.dropTable(connectionSource, FormBeans.class, true);
        TableUtils.dropTable(connectionSource, FormFieldBeans.class, true);
        TableUtils.dropTable(connectionSource, AttributeBeans.class, true);
        TableUtils.dropTable(connectionSource, FieldMonoValueBeans.class, true);
        TableUtils.dropTable(connectionSource, FieldTextBeans.class, true);
        TableUtils.dropTable(connectionSource, FormCatalogBeans.class, true);
        TableUtils.dropTable(connectionSource, FormFieldTranslateBeans.class, true);
        TableUtils.dropTable(connectionSource, FormCatalogTranslateBeans.class, true);

        removeColumn(database, "menu", "mnemonic");

        removeColumn(database, "catalog", "ordr");

        removeColumn(database, "catalogTranslate", "ordr");

        removeColumn(database, "enclosure", "documentTypeId");
        removeColumn(database, "enclosure", "formatId");
        removeColumn(database, "enclosure", "label");
    }

    /**
     * Makes no schema change; onUpgrade still calls it for files below 111.
     */
    public void onUpgrageTo111(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {

    }

    public void onDowngradeTo111(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {

    }

    /**
     * Creates the catalog translation table. The table is built from the current bean, so it
     * already has any columns that later steps add to catalogTranslate, and those addColumn calls
     * then skip.
     */
    public void onUpgrageTo110(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
        TableUtils.createTable(connectionSource, CatalogTranslateBeans.class);
    }

    /**
     * Drops the catalog translation table and its rows, ignoring a missing table.
     */
    public void onDowngradeTo110(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
        TableUtils.dropTable(connectionSource, CatalogTranslateBeans.class, true);
    }

    /**
     * Makes no schema change; onUpgrade still calls it for files below 109.
     */
    public void onUpgrageTo109(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {

    }

    public void onDowngradeTo109(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {

    }

    /**
     * Adds four userkey columns, creates the two video tables from their current beans, and adds
     * town to user. Every addColumn skips a column that already exists.
     */
    public void onUpgrageTo108(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
        if (!existsColumnInTable(database, "userkey", "dataId")) {
            addColumn(database, "userkey", "dataId", SqlType.LONG);
        }
        if (!existsColumnInTable(database, "userkey", "dataDate")) {
            addColumn(database, "userkey", "dataDate", SqlType.DATE);
        }
        addColumn(database, "userkey", "dataStr", SqlType.STRING);
        addColumn(database, "userkey", "formFieldId", SqlType.LONG);

        TableUtils.createTable(connectionSource, VideoBeans.class);
        TableUtils.createTable(connectionSource, VideoSeenBeans.class);
        addColumn(database, "user", "town", SqlType.STRING);
    }

    /**
     * Undoes onUpgrageTo108, including the video tables and their rows.
     */
    public void onDowngradeTo108(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
        removeColumn(database, "userkey", "dataId");
        removeColumn(database, "userkey", "dataDate");
        removeColumn(database, "userkey", "dataStr");
        removeColumn(database, "userkey", "formFieldId");
        TableUtils.dropTable(connectionSource, VideoBeans.class, true);
        TableUtils.dropTable(connectionSource, VideoSeenBeans.class, true);
        removeColumn(database, "user", "town");
    }

    /**
     * Makes no schema change; onUpgrade still calls it for files below 107.
     */
    public void onUpgrageTo107(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {

    }

    public void onDowngradeTo107(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {

    }

    public void onUpgrageTo105(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {

    }

    public void onUpgrageTo106(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {

    }

    public void onDowngradeTo106(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {

    }

    public void onDowngradeTo105(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {

    }

    /**
     * Makes no schema change; onUpgrade still calls it for files below 104.
     */
    public void onUpgrageTo104(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {

    }

    public void onDowngradeTo104(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {

    }

    /**
     * Ne pas modifier une ancienne bdd, on crée une nouvelle fonction à la bdd n+1
     */
    public void onUpgrageTo103(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
        // Creation des nouvelles versions
        TableUtils.createTable(connectionSource, EnclosureBeans.class);
        TableUtils.createTable(connectionSource, UserKeyBeans.class);

        // Evolution
        addColumn(database, "fact", "fatherId", SqlType.STRING);
        // Columns declared STRING here are written as TEXT by addColumn.
        addColumn(database, "fact", "fatherInternalId", SqlType.STRING);
        addColumn(database, "fact", "entityInternalPk", SqlType.STRING);
        addColumn(database, "fact", "authorPk", SqlType.STRING);
        addColumn(database, "user", "roleCode", SqlType.STRING);
        addColumn(database, "catalog", "upperLabel", SqlType.STRING);
        addColumn(database, "catalog", "defaultValue", SqlType.STRING);
        TableUtils.createTable(connectionSource, EntityCommentBeans.class);
        TableUtils.createTable(connectionSource, MenuBeans.class);
        addColumn(database, "entreprise", "label1", SqlType.STRING);

        // Pas besoin de bloc
        addColumn(database, "user", "firstName", SqlType.STRING);
        addColumn(database, "user", "adr1", SqlType.STRING);
        addColumn(database, "user", "adr2", SqlType.STRING);
        addColumn(database, "user", "phone", SqlType.STRING);
        addColumn(database, "user", "phonePortable", SqlType.STRING);
        addColumn(database, "user", "mail", SqlType.STRING);
        // LONG_STRING is also written as TEXT by addColumn.
        addColumn(database, "user", "fonctionId", SqlType.LONG_STRING);
        addColumn(database, "user", "sex", SqlType.STRING);
        addColumn(database, "user", "birthday", SqlType.DATE);
        addColumn(database, "user", "prefixId", SqlType.LONG_STRING);
        addColumn(database, "user", "maritalStatusId", SqlType.LONG_STRING);
        addColumn(database, "user", "nationality", SqlType.STRING);
        addColumn(database, "user", "rootApplicationId", SqlType.STRING);
        addColumn(database, "user", "externalId", SqlType.STRING);
        addColumn(database, "user", "postCode", SqlType.STRING);
        addColumn(database, "user", "postCodeBirthPlace", SqlType.STRING);
        addColumn(database, "user", "phonePersonal", SqlType.STRING);
        addColumn(database, "user", "mailPersonal", SqlType.STRING);
        addColumn(database, "user", "maritalStatusBeginDate", SqlType.DATE);
        addColumn(database, "user", "fax", SqlType.STRING);
        addColumn(database, "user", "birthTown", SqlType.STRING);
        addColumn(database, "user", "nationalNumber", SqlType.STRING);
        addColumn(database, "user", "qualificationLine1", SqlType.STRING);
        addColumn(database, "user", "qualificationLine2", SqlType.STRING);
        addColumn(database, "user", "qualificationLine3", SqlType.STRING);
        addColumn(database, "user", "qualificationLine4", SqlType.STRING);

        // Only these five tables get the shared columns here. The tables created earlier in this
        // step take whatever columns their current bean defines.
        onUpgrageAbstractTo103(database, "catalog");
        onUpgrageAbstractTo103(database, "user");
        onUpgrageAbstractTo103(database, "entreprise");
        onUpgrageAbstractTo103(database, "color");
        onUpgrageAbstractTo103(database, "fact");
    }

    /**
     * Downgrade de la version 103
     */
    public void onDowngradeTo103(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
        // Drops the tables onUpgrageTo103 created, ignoring any that are missing. The rows in them
        // are lost.
        TableUtils.dropTable(connectionSource, EnclosureBeans.class, true);
        TableUtils.dropTable(connectionSource, UserKeyBeans.class, true);

        // Evolution
        removeColumn(database, "fact", "fatherId");
        removeColumn(database, "fact", "fatherInternalId");
        removeColumn(database, "fact", "entityInternalPk");
        removeColumn(database, "fact", "authorPk");
        removeColumn(database, "user", "roleCode");
        removeColumn(database, "catalog", "upperLabel");
        removeColumn(database, "catalog", "defaultValue");
        TableUtils.dropTable(connectionSource, EntityCommentBeans.class, true);
        TableUtils.dropTable(connectionSource, MenuBeans.class, true);
        removeColumn(database, "entreprise", "label1");

        // Pas besoin de bloc
        removeColumn(database, "user", "firstName");
        removeColumn(database, "user", "adr1");
        removeColumn(database, "user", "adr2");
        removeColumn(database, "user", "phone");
        removeColumn(database, "user", "phonePortable");
        removeColumn(database, "user", "mail");
        removeColumn(database, "user", "fonctionId");
        removeColumn(database, "user", "sex");
        removeColumn(database, "user", "birthday");
        removeColumn(database, "user", "prefixId");
        removeColumn(database, "user", "maritalStatusId");
        removeColumn(database, "user", "nationality");
        removeColumn(database, "user", "rootApplicationId");
        removeColumn(database, "user", "externalId");
        removeColumn(database, "user", "postCode");
        removeColumn(database, "user", "postCodeBirthPlace");
        removeColumn(database, "user", "phonePersonal");
        removeColumn(database, "user", "mailPersonal");
        removeColumn(database, "user", "maritalStatusBeginDate");
        removeColumn(database, "user", "fax");
        removeColumn(database, "user", "birthTown");
        removeColumn(database, "user", "nationalNumber");
        removeColumn(database, "user", "qualificationLine1");
        removeColumn(database, "user", "qualificationLine2");
        removeColumn(database, "user", "qualificationLine3");
        removeColumn(database, "user", "qualificationLine4");

        // Removes the seven shared columns from the same five tables that onUpgrageTo103 extended.
        onDowngradeAbstractTo103(database, "catalog");
        onDowngradeAbstractTo103(database, "user");
        onDowngradeAbstractTo103(database, "entreprise");
        onDowngradeAbstractTo103(database, "color");
        onDowngradeAbstractTo103(database, "fact");
    }

    /**
     * Adds the same seven columns to whichever table is named. Each one is skipped if it already
     * exists, so a table built from a bean that already has them is left unchanged.
     */
    protected final void onUpgrageAbstractTo103(SQLiteDatabase database, final String tableName) {
        addColumn(database, tableName, "dateC", SqlType.DATE);
        addColumn(database, tableName, "dateM", SqlType.DATE);
        addColumn(database, tableName, "userC", SqlType.STRING);
        addColumn(database, tableName, "userM", SqlType.STRING);
        addColumn(database, tableName, "modify", SqlType.BOOLEAN);
        addColumn(database, tableName, "del", SqlType.BOOLEAN);
        addColumn(database, tableName, "uuid", SqlType.STRING);
    }

    /**
     * Removes the seven shared columns from the named table. Each removal is skipped when the
     * column is absent.
     */
    protected final void onDowngradeAbstractTo103(SQLiteDatabase database, final String tableName) {
        removeColumn(database, tableName, "dateC");
        removeColumn(database, tableName, "dateM");
        removeColumn(database, tableName, "userC");
        removeColumn(database, tableName, "userM");
        removeColumn(database, tableName, "modify");
        removeColumn(database, tableName, "del");
        removeColumn(database, tableName, "uuid");
    }

    /**
     * Adds two text columns, then logs the end of this step.
     */
    public void onUpgrageTo102(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
        addColumn(database, "catalog", "orderNumber", SqlType.STRING);
        addColumn(database, "entreprise", "finess", SqlType.STRING);
        Log.i(TAG, "MAJ bdd 102 réussi");
    }

    /**
     * Undoes onUpgrageTo102, then logs the end of this step.
     */
    public void onDowngradeTo102(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
        removeColumn(database, "catalog", "orderNumber");
        removeColumn(database, "entreprise", "finess");
        Log.i(TAG, "Down bdd 102 réussi");
    }

    /**
     * Creates the fact table from its current bean and adds five columns to catalog, user,
     * entreprise and color.
     */
    public void onUpgrageTo101(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
        TableUtils.createTable(connectionSource, FactBeans.class);
        addColumn(database, "catalog", "shortLabel", SqlType.STRING);
        addColumn(database, "user", "merge", SqlType.BOOLEAN);
        addColumn(database, "entreprise", "natureId", SqlType.LONG);
        addColumn(database, "entreprise", "merge", SqlType.BOOLEAN);
        addColumn(database, "color", "orderNumber", SqlType.STRING);
        // Deletes every row of the Synchronize table but keeps the table and its schema.
        TableUtils.clearTable(connectionSource, Synchronize.class);
    }

    /**
     * Undoes onUpgrageTo101: drops the fact table with its rows, removes the five columns and
     * empties Synchronize again.
     */
    public void onDowngradeTo101(SQLiteDatabase database, ConnectionSource connectionSource) throws android.database.SQLException, SQLException {
        TableUtils.dropTable(connectionSource, FactBeans.class, true);
        removeColumn(database, "catalog", "shortLabel");
        removeColumn(database, "user", "merge");
        removeColumn(database, "entreprise", "natureId");
        removeColumn(database, "entreprise", "merge");
        removeColumn(database, "color", "orderNumber");
        TableUtils.clearTable(connectionSource, Synchronize.class);
    }

    public final void addColumn(SQLiteDatabase database, final String tableName, final String columnName, final SqlType type) {
        // Skips columns that already exist, so a step can be replayed without error. The type is
        // written as the SqlType enum name, e.g. "ALTER TABLE 'fact' ADD COLUMN visible INTEGER",
        // and string types as TEXT: STRING would give the column numeric affinity, and "0612"
        // would be stored as 612. A missing table makes the check false and the ALTER then throws.
        if (!existsColumnInTable(database, tableName, columnName)) {
            database.execSQL(String.format(ALTER_TABLE_ADD_COLUMN, tableName, columnName,
                    type == SqlType.STRING || type == SqlType.LONG_STRING ? "TEXT" : type));
        }
    }

    /**
     * Drops the column only when existsColumnInTable finds it. Calling this twice, or on a missing
     * table, does nothing.
     */
    @Deprecated /* Les anciennes versions de SQLite ne supportent pas DROP COLUMN */
    public final void removeColumn(SQLiteDatabase database, final String tableName, final String columnName) {
        if (existsColumnInTable(database, tableName, columnName)) {
            // For example, this builds "ALTER TABLE 'user' DROP COLUMN town".
            database.execSQL(String.format(ALTER_TABLE_DROP_COLUMN, tableName, columnName));
        }
    }

    /**
     * SQLite ne permet pas de renommer une colonne : la table est renommée, recréée à partir du beans,
     * puis les données de l'ancienne table sont recopiées en lisant oldColumnName dans newColumnName.
     */
    public final void renameColumn(final SQLiteDatabase database, final ConnectionSource connectionSource, final Class<? extends AbstractBeans> beansClass, final String tableName, final String oldColumnName, final String newColumnName) throws android.database.SQLException, SQLException {
        // Runs only when the old column exists and the new one does not. A rename that already
        // finished, or a table that never had oldColumnName, is left unchanged.
        if (existsColumnInTable(database, tableName, oldColumnName) && !existsColumnInTable(database, tableName, newColumnName)) {
            // Suffix for the temporary copy, for example "enclosure" becomes "enclosure_old". The
            // rename fails if a table with that name already exists.
            final String OLD = "_old";
            // The table is renamed first so the freshly built table can take the original name.
            database.execSQL(String.format(ALTER_TABLE_RENAME, tableName, tableName + OLD));
            List<String> statements = TableUtils.getCreateTableStatements(connectionSource, beansClass);
            // Only the first statement of ORMLite's list is executed; any statements after it in
            // the list are not.
            database.execSQL(statements.get(0));
            // The columns of the freshly built table that tableName_old has too, the renamed one
            // under its new name: columns a later step adds take their defaults.
            List<String> oldColumns = getTableColumns(database, tableName + OLD);
            oldColumns.add(newColumnName);
            List<String> columns = getTableColumns(database, tableName);
            columns.retainAll(oldColumns);
            String insertColumns = TextUtils.join(",", columns);
            // The list holds newColumnName; swapping that name back gives the SELECT list for the
            // old table. For example "id,currentFileName,label" becomes "id,fileName,label".
            // String.replace works on substrings, so no other column name may contain
            // newColumnName.
            String selectColumns = insertColumns.replace(newColumnName, oldColumnName);
            // For example: "INSERT INTO enclosure (id,currentFileName,label) SELECT
            // id,fileName,label FROM enclosure_old".
            database.execSQL(String.format(INSERT_FROM_SELECT, tableName, insertColumns, selectColumns, tableName + OLD));
            // The copy is dropped only after the INSERT succeeds. A failure before this point
            // leaves tableName_old in the file.
            database.execSQL(String.format(DROP_TABLE, tableName + OLD));
        }
    }

    /**
     * Rebuilds tableName from the bean's current definition and keeps its rows. Unlike
     * renameColumn, it runs without any check. Every column the table has now is copied by name,
     * so each must also exist in the new table or the INSERT fails. Columns that exist only in the
     * new definition get their defaults. The table must exist, or the rename fails.
     */
    public final void recreateTable(final SQLiteDatabase database, final ConnectionSource connectionSource, final Class<? extends AbstractBeans> beansClass, final String tableName) throws android.database.SQLException, SQLException {
        final String OLD = "_old";
        // The column list is read before the rename and used for both the INSERT list and the
        // SELECT list.
        String columnsOriginal = TextUtils.join(",", getTableColumns(database, tableName));
        database.execSQL(String.format(ALTER_TABLE_RENAME, tableName, tableName + OLD));
        List<String> statements = TableUtils.getCreateTableStatements(connectionSource, beansClass);
        database.execSQL(statements.get(0));
        database.execSQL(String.format(INSERT_FROM_SELECT, tableName, columnsOriginal, columnsOriginal, tableName + OLD));
        database.execSQL(String.format(DROP_TABLE, tableName + OLD));
    }

    /**
     * The source table name is quoted and the new name is not. For example: "ALTER TABLE
     * 'enclosure' RENAME TO enclosure_old".
     */
    private static final String ALTER_TABLE_RENAME = "ALTER TABLE '%s' RENAME TO %s";
    private static final String ALTER_TABLE_ADD_COLUMN = "ALTER TABLE '%s' ADD COLUMN %s %s";
    private static final String ALTER_TABLE_DROP_COLUMN = "ALTER TABLE '%s' DROP COLUMN %s";
    /**
     * Placeholders in order: target table, target column list, source column list, source table.
     */
    private static final String INSERT_FROM_SELECT = "INSERT INTO %s (%s) SELECT %s FROM %s";
    private static final String DROP_TABLE = "DROP TABLE %s";

    private List<String> getTableColumns(SQLiteDatabase database, final String tableName) {
        List<String> columns = new ArrayList<>();
        Cursor cursor = database.rawQuery("pragma table_info(" + tableName + ");", null);
        while (cursor.moveToNext()) {
            columns.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        // Closed after the loop has read every row.
        cursor.close();
        return columns;
    }

    /**
     * Answers from the column names of an empty result set. Any exception, such as a missing
     * table, gives false instead of propagating.
     */
    private boolean existsColumnInTable(final SQLiteDatabase database, final String tableName, final String columnName) {
        boolean result = false;
        Cursor cursor = null;
        try {
            // LIMIT 0 reads no rows, but the cursor still carries the table's column names.
            cursor = database.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            // getColumnIndex returns -1 when the cursor has no column by that name.
            result = cursor.getColumnIndex(columnName) != -1;
        } catch (Exception e) {
            // Rien à faire
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Wipes and rebuilds every table in getClasses, one class at a time, using the helper's own
     * connection source. A failure partway through is rethrown unchecked, leaving earlier tables
     * already rebuilt and later ones untouched.
     */
    public void reset() {
        try {
            for (Class<?> classe : getClasses()) {
                // Passing true ignores a missing table, so the drop never stops the rebuild. Each
                // table is then created from its current bean.
                TableUtils.dropTable(connectionSource, classe, true);
                TableUtils.createTable(connectionSource, classe);
            }
        } catch (android.database.SQLException | SQLException e) {
            throw new RuntimeException(e);
        }
    }

}
