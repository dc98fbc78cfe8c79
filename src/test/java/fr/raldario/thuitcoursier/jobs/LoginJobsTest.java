package fr.raldario.thuitcoursier.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.WorkManager;

import org.junit.Test;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.dao.sql.utils.DatabaseHelper;
import fr.raldario.thuit_core.beans.ContenerBeans;
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;
import fr.raldario.thuit_core.beans.VehicleBeans;
import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.activities.LoginActivity;
import fr.raldario.thuitcoursier.activities.RacingActivity;
import fr.raldario.thuitcoursier.tour.TourService;

/** Jobs 1-3: logging in online, offline, and back into an active tour. */
public class LoginJobsTest extends LoginBase {

    @Test
    public void onlineLoginStoresReferenceDataAndRemembersTheDriver() throws Exception {
        connect("JDUPONT", "secret", labo.url());
        next(login, RacingActivity.class);
        DatabaseHelper db = DatabaseHelper.getInstance(app, env());
        long[] counts = new long[6];
        Class<?>[] tables = {ThuitParamsBeans.class, RacingBeans.class, VehicleBeans.class, ContenerBeans.class, EnterpriseBeans.class, CatalogBeans.class};
        for (int i = 0; i < tables.length; i++) {
            counts[i] = db.getDao(tables[i]).countOf();
        }
        assertEquals("[1, 3, 2, 3, 5, 3]", java.util.Arrays.toString(counts));
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
        assertEquals("JDUPONT", prefs.getString(LoginActivity.PREF_LOGIN, null));
        assertEquals(labo.url(), prefs.getString(LoginActivity.PREF_LABO, null));
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(TourService.TAG).get().size());
    }
}
