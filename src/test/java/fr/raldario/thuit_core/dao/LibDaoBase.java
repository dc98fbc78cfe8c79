package fr.raldario.thuit_core.dao;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.dao.rest.utils.RestManager;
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

    /** Points the environment at the stand-in labo pLaboUrl as sampler PDURAND/secret and readies the REST calls. */
    protected void signIn(String pLaboUrl) {
        env.setLabo(pLaboUrl);
        env.setApi(Environment.API);
        UserBeans user = new UserBeans();
        user.setMnemonic("PDURAND");
        env.setUser(user);
        env.setPassword("secret");
        env.setRootApplication(Environment.ROOT_APPLICATION);
        RestManager.init(ctx, env);
    }

    /** Sets the named fields (those the server fills, which have no setter) and returns the bean. */
    protected static <T> T set(T bean, Object... namesAndValues) throws Exception {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            ReflectionHelpers.setField(bean, (String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return bean;
    }

    @SafeVarargs
    protected static <T> Collection<T> list(T... beans) {
        return new ArrayList<>(Arrays.asList(beans));
    }

    /** The ids of the beans, in order. */
    protected static List<Integer> ids(Collection<? extends AbstractBeans> beans) {
        return beans.stream().map(AbstractBeans::getId).collect(Collectors.toList());
    }

    protected static List<Integer> ids(AbstractBeans... beans) {
        return ids(Arrays.asList(beans));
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
