package fr.raldario.thuit_core.dao;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.raldario.core.dao.sql.utils.DatabaseHelper;
import fr.raldario.thuit_core.dao.sql.util.ThuitCoreDatabaseHelper;
import fr.raldario.thuitcoursier.environment.Environment;

/** A fresh database of the labo "dao" for each test, opened as the app does, and bean fixtures. */
@RunWith(RobolectricTestRunner.class)
public abstract class LibDaoBase {

    protected final Context ctx = RuntimeEnvironment.getApplication();
    protected final Environment env = new Environment();

    @Before
    public void openDatabase() {
        env.setLabo("dao");
        ThuitCoreDatabaseHelper.init(ctx, env);
    }

    @After
    public void closeDatabase() {
        DatabaseHelper.getInstance(ctx, env).close();
    }

    /** Sets the named fields (those the server fills, which have no setter) and returns the bean. */
    protected static <T> T set(T bean, Object... namesAndValues) throws Exception {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            for (Class<?> c = bean.getClass(); ; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField((String) namesAndValues[i]);
                    f.setAccessible(true);
                    f.set(bean, namesAndValues[i + 1]);
                    break;
                } catch (NoSuchFieldException e) {
                    // declared higher up
                }
            }
        }
        return bean;
    }

    @SafeVarargs
    protected static <T> Collection<T> list(T... beans) {
        return new ArrayList<>(Arrays.asList(beans));
    }

    /** That hour of the day pDays from today. */
    protected static Date day(int pDays, int pHour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, pDays);
        c.set(Calendar.HOUR_OF_DAY, pHour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
