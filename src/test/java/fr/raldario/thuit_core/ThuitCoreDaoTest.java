package fr.raldario.thuit_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.rest.EnterpriseDaoImpl;
import fr.raldario.core.dao.rest.utils.RestManager;
import fr.raldario.core.utils.StringUtils;
import fr.raldario.testing.Labo;
import fr.raldario.thuit_core.beans.DriverBeans;
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.beans.RacingDepositBeans;
import fr.raldario.thuit_core.beans.TourBagBeans;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.beans.TourContenerBeans;
import fr.raldario.thuit_core.beans.TourDepositBeans;
import fr.raldario.thuit_core.dao.rest.ContenerDaoImpl;
import fr.raldario.thuit_core.dao.sql.DriverDaoImpl;
import fr.raldario.thuit_core.dao.sql.RacingDaoImpl;
import fr.raldario.thuit_core.dao.sql.TourDaoImpl;
import fr.raldario.thuit_core.dao.sql.util.ThuitCoreDatabaseHelper;
import fr.raldario.thuitcoursier.environment.Environment;
import fr.raldario.thuitcoursier.tour.TourBagFactory;
import fr.raldario.thuitcoursier.tour.TourContenerFactory;
import fr.raldario.thuitcoursier.tour.TourDepositFactory;
import fr.raldario.thuitcoursier.tour.TourFactory;

/** The courier library's DAOs as the app chains them: login, racing filter, tours. */
@RunWith(RobolectricTestRunner.class)
public class ThuitCoreDaoTest {

    @Rule
    public Labo labo = new Labo();

    private final Context mContext = RuntimeEnvironment.getApplication();

    private Environment mEnvironment;

    /** As LoginActivity.initEnvironment builds it. */
    private Environment env(String pPassword) {
        Environment environment = new Environment();
        DriverBeans user = new DriverBeans();
        user.setMnemonic("JDUPONT");
        environment.setUser(user);
        environment.setPassword(pPassword);
        environment.setLabo(labo.url());
        environment.setApi(Environment.API);
        environment.setVersion(Environment.VERSION_CODE);
        environment.setUrl(Environment.URL);
        environment.setLang(-280L);
        environment.setRootApplication(Environment.ROOT_APPLICATION);
        return environment;
    }

    /** LoginActivity's online login: the server's driver, stored with the SHA-256 password. */
    @Before
    public void login() {
        mEnvironment = env("secret");
        RestManager.init(mContext, mEnvironment);
        ThuitCoreDatabaseHelper.init(mContext, mEnvironment);
        DriverBeans driver = new fr.raldario.thuit_core.dao.rest.DriverDaoImpl(mContext).connect(mEnvironment);
        driver.setPassword(StringUtils.sha256(mEnvironment.getPassword()));
        mEnvironment.setDriver(new DriverDaoImpl(mContext).saveByServerPK(mEnvironment, driver));
    }

    /** Only keys of the racing filter's form field choose racings; keys of other fields are ignored. */
    @Test
    public void racingFilterCountsOnlyKeysOfItsFormField() {
        new fr.raldario.thuit_core.dao.rest.RacingDaoImpl(mContext).findByType(mEnvironment, RacingBeans.ENTITY_TYPE_RACING_COURIER);
        List<UserKeyBeans> keys = mEnvironment.getDriver().getKeys();
        keys.add(key(-70000L, 602L));
        assertEquals(List.of("602", "601", "603"), racings());
        keys.add(key(RacingDaoImpl.FORM_FIELD_RACING_FILTER, 601L));
        assertEquals(List.of("601"), racings());
    }

    /** A key as RacingFilterActivty.check makes it. */
    private UserKeyBeans key(Long pFormField, Long pRacing) {
        UserKeyBeans key = new UserKeyBeans();
        key.setUser(mEnvironment.getUser());
        key.setDataId(pRacing);
        key.setUserId(Long.valueOf(mEnvironment.getUser().getServerPK()));
        key.setFormFieldId(pFormField);
        key.setTypeId(UserKeyBeans.KEY_TYP_NUM_LONG);
        return key;
    }

    /** RacingFilterActivty saves the driver, then RacingActivity reads the list. */
    private List<String> racings() {
        new DriverDaoImpl(mContext).save(mEnvironment, mEnvironment.getDriver());
        List<String> racings = new ArrayList<>();
        for (RacingBeans racing : new RacingDaoImpl(mContext).findByDriver(mEnvironment, "101")) {
            racings.add(racing.getServerPK());
            assertTrue(racing.getDepositList().size() > 1);
        }
        return racings;
    }

    @Test
    public void tourReadsBackWholeAndLeavesUnsynchronizedOnceSent() throws Exception {
        new ContenerDaoImpl(mContext).find(mEnvironment);
        new EnterpriseDaoImpl(mContext).findAll(mEnvironment);
        new fr.raldario.thuit_core.dao.rest.RacingDaoImpl(mContext).findByType(mEnvironment, RacingBeans.ENTITY_TYPE_RACING_COURIER);
        RacingBeans racing = new RacingDaoImpl(mContext).findByServerPK(mEnvironment, "601");
        RacingDepositBeans stop = racing.getDepositList().get(0);
        assertEquals("302", stop.getDeposit().getServerPK());

        TourBeans tour = TourFactory.create(mContext, mEnvironment, racing, mEnvironment.getDriver());
        tour.setVehiclePK("501");
        TourDepositBeans deposit = TourDepositFactory.create(mContext, mEnvironment, tour, stop.getDeposit(), 1, stop);
        tour.getDepositList().add(deposit);
        TourContenerBeans contener = TourContenerFactory.create(mContext, mEnvironment, tour,
                new fr.raldario.thuit_core.dao.sql.ContenerDaoImpl(mContext).findByServerPK(mEnvironment, "401"));
        tour.getContenerList().add(contener);
        tour.getBagList().add(TourBagFactory.create(mContext, mEnvironment, tour, "S0001", -70101L, deposit, contener));
        TourDaoImpl tours = new TourDaoImpl(mContext);
        tours.save(mEnvironment, tour);

        TourBeans read = tours.findActiveByUser(mEnvironment, "101");
        assertEquals(tour.getId(), read.getId());
        assertEquals("601", read.getRacingPK());
        assertEquals("501", read.getVehiclePK());
        assertEquals("101", read.getDriver().getServerPK());
        assertEquals(1, read.getBagNumber());
        TourDepositBeans readDeposit = read.getDepositList().get(0);
        assertEquals(List.of("302", 1, 480), List.of(readDeposit.getDepositPK(), readDeposit.getCollectOrder(), readDeposit.getScheduleTime()));
        assertEquals("401", read.getContenerList().get(0).getContenerPK());
        assertEquals(TourContenerBeans.StatusOfDelivery.NOT_DELIVERY, read.getContenerList().get(0).getDelivery());
        TourBagBeans bag = read.getBagList().get(0);
        assertEquals(List.of("S0001", -70101L, 1, "401"), List.of(bag.getCode(), bag.getTypeId(), bag.getDepositCollectOrder(), bag.getContenerPK()));
        assertEquals(1, tours.findUnsynchronized(mEnvironment, "101").size());

        // Sent: the server's copy replaces the local row, synced with its children.
        new fr.raldario.thuit_core.dao.rest.TourDaoImpl(mContext).save(mEnvironment, read);
        assertEquals(List.of(), tours.findUnsynchronized(mEnvironment, "101"));
        TourBeans synced = tours.findActiveByUser(mEnvironment, "101");
        assertEquals(tour.getId(), synced.getId());
        assertNotNull(synced.getServerPK());
        assertTrue(synced.getDepositList().get(0).isSync() && synced.getContenerList().get(0).isSync()
                && synced.getBagList().get(0).isSync());
        assertEquals(List.of(1, 1, 1), List.of(synced.getDepositList().size(), synced.getContenerList().size(),
                synced.getBagList().size()));
        JsonNode stored = labo.state().get("tours");
        assertEquals(1, stored.size());
        assertEquals(synced.getServerPK(), stored.get(0).get("serverPK").asText());
        assertEquals(List.of(1, 1, 1), List.of(stored.get(0).get("depositList").size(),
                stored.get(0).get("contenerList").size(), stored.get(0).get("bagList").size()));
    }
}
