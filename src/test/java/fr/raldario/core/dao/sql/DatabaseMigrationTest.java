package fr.raldario.core.dao.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;

import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.raldario.core.dao.sql.utils.DatabaseHelper;
import fr.raldario.thuit_core.dao.sql.util.ThuitCoreDatabaseHelper;
import fr.raldario.thuitcoursier.environment.Environment;

/** The database helpers: fresh creation, upgrade of an older database, downgrade steps. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseMigrationTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The only field set on this environment is the labo, "migration".
     */
    private final Environment env = new Environment();
    private DatabaseHelper helper;
    private SQLiteDatabase db;

    @Before
    public void open() {
        env.setLabo("migration");
        reopen();
    }

    @After
    public void close() {
        helper.close();
    }

    private void reopen() {
        // ThuitCoreDatabaseHelper.init runs before getInstance, in the same order the app uses.
        ThuitCoreDatabaseHelper.init(ctx, env);
        helper = DatabaseHelper.getInstance(ctx, env);
        // As with any SQLite open helper, getting the writable database runs creation, upgrade or
        // downgrade, depending on the version stored in the file.
        db = helper.getWritableDatabase();
    }

    /**
     * A fresh database has every table; one left at 112 is upgraded to 122 with every column, keeps
     * its rows, and a text column the upgrade adds keeps a leading zero.
     */
    @Test
    public void freshDatabaseHasEveryTableAndOldOneIsUpgradedKeepingRows() throws Exception {
        // The schema of a newly created database is the reference the upgraded one must match.
        Set<String> fresh = schema();
        assertTrue(fresh.contains("staff.id"));
        for (Class<?> c : helper.getClasses()) {
            assertTrue(c.getName(), fresh.contains(helper.getDao(c).getTableName() + ".id"));
        }
        insertRows();

        // Steps 121 down to 113 bring the schema back to its 112 shape; setting version 112 and
        // reopening then runs the upgrade from 112.
        downgrade(121, 113);
        assertFalse(schema().contains("appointment.qrcodeOrigin"));
        assertFalse(schema().contains("establishmentSample.laboratoryPerformerId"));
        db.setVersion(112);
        helper.close();
        reopen();

        assertEquals(122, db.getVersion());
        // After removeAll, only columns the upgrade failed to bring back are left, so an empty set
        // means none are missing; extra columns are not checked.
        fresh.removeAll(schema()); // columns the beans map but the upgrade did not give back
        assertEquals(Set.of(), fresh);
        assertRows("prescription", "currentFileName", "ordo.pdf");
        assertRows("enclosure", "currentFileName", "scan.jpg");
        assertRows("patient", "internalPK", "P1");
        assertRows("appointment", "samplerPK", "S1");
        // Reading "0612" back unchanged shows the column added by the upgrade has text affinity; a
        // numeric column would drop the leading zero.
        db.execSQL("UPDATE appointment SET qrcodeOrigin = ?", new Object[] {"0612"});
        assertRows("appointment", "qrcodeOrigin", "0612");
    }

    /** A database written at 123 by a newer app version is opened at 122 with today's tables and columns and its rows. */
    @Test
    public void newerDatabaseIsDowngradedTo122KeepingRows() {
        Set<String> fresh = schema();
        insertRows();
        // 123 is above the helper's 122, so reopening takes the downgrade path.
        db.setVersion(123);
        helper.close();
        reopen();

        assertEquals(122, db.getVersion());
        // Equal sets mean the downgraded database has exactly the columns of a fresh one, with
        // none missing and none extra.
        assertEquals(fresh, schema());
        assertRows("prescription", "currentFileName", "ordo.pdf");
        assertRows("appointment", "samplerPK", "S1");
    }

    /** Running the helper's downgrade steps down to 112 puts the renamed file name columns back. */
    @Test
    public void downgradeStepsPutBackRenamedColumns() throws Exception {
        insertRows();
        downgrade(121, 113);
        Set<String> old = schema();
        for (String gone : new String[] {"prescription.currentFileName", "prescription.originalFileName",
                "enclosure.currentFileName", "enclosure.action", "patient.insNir", "device.id", "appointmentPrescription.id"}) {
            assertFalse(gone, old.contains(gone));
        }
        // After the steps, the value written to currentFileName is found under fileName.
        assertRows("prescription", "fileName", "ordo.pdf");
        assertRows("enclosure", "fileName", "scan.jpg");
        assertRows("patient", "internalPK", "P1");
    }

    private void insertRows() {
        // Each table gets exactly one row, so assertRows can check both the value and that no
        // migration copied a row twice.
        db.execSQL("INSERT INTO prescription (currentFileName, sync) VALUES (?, ?)", new Object[] {"ordo.pdf", 0});
        db.execSQL("INSERT INTO enclosure (currentFileName, uploaded, sync) VALUES (?, ?, ?)", new Object[] {"scan.jpg", 0, 0});
        db.execSQL("INSERT INTO patient (internalPK, insNir, sync) VALUES (?, ?, ?)", new Object[] {"P1", "01234", 0});
        db.execSQL("INSERT INTO appointment (samplerPK, qrcodeOrigin, over, sync) VALUES (?, ?, ?, ?)", new Object[] {"S1", "h", 0, 0});
    }

    /** Runs the helper's own steps onDowngradeTo{from} down to onDowngradeTo{to}. */
    private void downgrade(int from, int to) throws Exception {
        // Runs from high to low, including both ends, because each step expects the schema the
        // step before it left.
        for (int v = from; v >= to; v--) {
            helper.getClass().getMethod("onDowngradeTo" + v, SQLiteDatabase.class, ConnectionSource.class)
                    .invoke(helper, db, helper.getConnectionSource());
        }
    }

    private void assertRows(String table, String column, String value) {
        try (Cursor c = db.rawQuery("SELECT " + column + " FROM " + table, null)) {
            assertTrue(table, c.moveToFirst());
            assertEquals(table, value, c.getString(0));
            // A count of 1 shows the migration neither lost the row nor duplicated it.
            assertEquals(1, c.getCount());
        }
    }

    /** Every column of the database, as table.column. */
    private Set<String> schema() {
        // A TreeSet keeps failure messages sorted and easy to compare.
        Set<String> columns = new TreeSet<>();
        // Android's metadata table and SQLite's autoincrement table are left out; they are not
        // part of the app's schema.
        try (Cursor t = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT IN (?, ?)",
                new String[] {"table", "android_metadata", "sqlite_sequence"})) {
            while (t.moveToNext()) {
                try (Cursor c = db.rawQuery("PRAGMA table_info(" + t.getString(0) + ")", null)) {
                    while (c.moveToNext()) {
                        // Column 1 of a table_info row is the column name.
                        columns.add(t.getString(0) + "." + c.getString(1));
                    }
                }
            }
        }
        return columns;
    }
}
