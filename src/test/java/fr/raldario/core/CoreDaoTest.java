/*
 * Exercises the REST user, enterprise and catalog DAOs and the local enterprise table against HTTP
 * servers run inside the test. Each test builds an Environment the way the login screen does and
 * passes it to init, so RestManager and the database helper are set up before any DAO is created.
 * The first test uses the Labo rule's server and checks that each login outcome comes out as its
 * own exception. The second runs its own HttpServer that records every path, query and
 * If-Modified-Since header, so paging and conditional requests are checked against one exact list.
 */
package fr.raldario.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.dao.rest.CatalogDaoImpl;
import fr.raldario.core.dao.rest.EnterpriseDaoImpl;
import fr.raldario.core.dao.rest.UserDaoImpl;
import fr.raldario.core.dao.rest.utils.DisableException;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.RestManager;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.utils.DatabaseHelper;
import fr.raldario.testing.Labo;
import fr.raldario.thuit_core.beans.DriverBeans;
import fr.raldario.thuit_core.dao.sql.util.ThuitCoreDatabaseHelper;
import fr.raldario.thuitcoursier.environment.Environment;

/** The libraries' REST exchange and SQL base, through the DAOs the app calls. */
@RunWith(RobolectricTestRunner.class)
public class CoreDaoTest {

    /**
     * Starts a fresh labo server for each test; its url() is the labo the Environments below point
     * at.
     */
    @Rule
    public Labo labo = new Labo();

    /**
     * Robolectric's application, shared by RestManager, the database helper and every DAO built
     * here.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** As LoginActivity.initEnvironment builds it. */
    private static Environment env(String pLabo, String pLogin, String pPassword) {
        // Only the mnemonic, password and labo come from the arguments; the other fields take the
        // app's constants.
        Environment environment = new Environment();
        DriverBeans user = new DriverBeans();
        user.setMnemonic(pLogin);
        environment.setUser(user);
        environment.setPassword(pPassword);
        environment.setLabo(pLabo);
        environment.setApi(Environment.API);
        environment.setVersion(Environment.VERSION_CODE);
        environment.setUrl(Environment.URL);
        environment.setLang(-280L);
        environment.setRootApplication(Environment.ROOT_APPLICATION);
        return environment;
    }

    /** As LoginActivity.connexion sets up the REST template and the database. */
    private Environment init(Environment pEnvironment) {
        RestManager.init(mContext, pEnvironment);
        ThuitCoreDatabaseHelper.init(mContext, pEnvironment);
        return pEnvironment;
    }

    @Test
    public void loginStatusesBecomeTheirExceptions() throws Exception {
        // This environment only sets up the shared REST template and database; each connect below
        // gets its own Environment, and its credentials are the ones checked.
        init(env(labo.url(), "JDUPONT", "secret"));
        UserDaoImpl users = new UserDaoImpl(mContext);

        Environment wrong = env(labo.url(), "JDUPONT", "nope");
        // The same login with a wrong password gives LoginException; PLEROY and SMOREAU in the
        // labo data give DisableException and ResetException.
        assertThrows(LoginException.class, () -> users.connect(wrong));
        Environment disabled = env(labo.url(), "PLEROY", "secret");
        assertThrows(DisableException.class, () -> users.connect(disabled));
        Environment reset = env(labo.url(), "SMOREAU", "secret");
        assertThrows(ResetException.class, () -> users.connect(reset));

        Environment good = env(labo.url(), "JDUPONT", "secret");
        assertEquals("101", users.connect(good).getServerPK());
        // Raising minAppVersion makes the same good credentials fail, so the version check runs on
        // every connect and not only on the first.
        labo.change(state -> state.put("minAppVersion", "99.0"));
        assertThrows(UpdateException.class, () -> users.connect(good));
    }

    /**
     * A tiny server sees the requests: paging asks position 0 and 100 of 200 beans and stops,
     * If-Modified-Since comes once the url has a stored date, and each url has its own.
     */
    @Test
    public void pagingStopsAtSizeAndStoredDateIsSentAgain() throws Exception {
        // Synchronized because the handler runs on the server's threads while the test reads the
        // list on its own thread.
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        // A one-element array lets the lambda change it; it counts enterprise fetches that start
        // at position 0 and goes into every name, so a stored name shows which fetch wrote it.
        int[] calls = {0};
        // Port 0 takes any free port; the test reads the real port back from getAddress().
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/cxf/6.0/", "");
            String query = exchange.getRequestURI().getQuery();
            // A missing query or header prints as "null", and the expected list depends on that.
            seen.add(path + "?" + query + " " + exchange.getRequestHeaders().getFirst("If-Modified-Since"));
            Matcher m = Pattern.compile("position=(\\d+)&quantity=(\\d+)").matcher(String.valueOf(query));
            boolean paged = m.find();
            // Enterprise has 200 beans and any other path has 2; an unpaged request gets them all,
            // starting at 0.
            int size = path.equals("enterprise") ? 200 : 2, from = paged ? Integer.parseInt(m.group(1)) : 0;
            // The end is capped at size: position 100 with quantity 100 gives beans 100 to 199,
            // and no request can go past 200.
            int to = paged ? Math.min(size, from + Integer.parseInt(m.group(2))) : size;
            if (path.equals("enterprise") && from == 0) {
                calls[0]++;
            }
            StringBuilder beans = new StringBuilder();
            for (int i = from; i < to; i++) {
                // Bean i gets serverPK i+1 and name E{i}-{fetch}, so during the second fetch the
                // bean with serverPK "200" is named "E199-2".
                beans.append(i > from ? "," : "").append(String.format(
                        "{\"serverPK\":\"%d\",\"serverId\":%d,\"typeId\":-70100,\"label\":\"L%d\",\"name\":\"E%d-%d\"}",
                        i + 1, i + 1, i, i, calls[0]));
            }
            // size tells the client the total to page towards; lastUpdateDate is the value the DAO
            // stores and later sends back as If-Modified-Since.
            byte[] body = ("{\"beans\":[" + beans + "],\"size\":" + size + ",\"lastUpdateDate\":1700000000000}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            Environment environment = init(env("http://127.0.0.1:" + http.getAddress().getPort(), "JDUPONT", "secret"));
            EnterpriseDaoImpl enterprises = new EnterpriseDaoImpl(mContext);
            // findAll asks 100 beans at a time and stops once it holds size beans, so only
            // positions 0 and 100 are requested.
            assertEquals(200, enterprises.findAll(environment).size());
            fr.raldario.core.dao.sql.EnterpriseDaoImpl local = new fr.raldario.core.dao.sql.EnterpriseDaoImpl(mContext);
            // The local id of serverPK "200" is kept to show that the second fetch updates this
            // row instead of adding a new one.
            int id = local.findByServerPK(environment, "200").getId();
            assertEquals(200, enterprises.findAll(environment).size());
            CatalogDaoImpl catalogs = new CatalogDaoImpl(mContext);
            // The same type is fetched twice and then another type, which shows that the stored
            // date belongs to one url: -70200 is sent without it.
            catalogs.findByTypes(environment, new Long[] {-70100L});
            catalogs.findByTypes(environment, new Long[] {-70100L});
            catalogs.findByTypes(environment, new Long[] {-70200L});
            String date = "Tue, 14 Nov 2023 22:13:20 GMT";
            assertEquals(List.of(
                    "enterprise?position=0&quantity=100 null", "enterprise?position=100&quantity=100 null",
                    "enterprise?position=0&quantity=100 " + date, "enterprise?position=100&quantity=100 " + date,
                    "catalog/types/-70100?null null", "catalog/types/-70100?null " + date,
                    "catalog/types/-70200?null null"), seen);
            // The second fetch updated the 200 stored enterprises (same local id, new value) instead of adding rows.
            assertEquals(200, DatabaseHelper.getInstance(mContext, environment).getDao(EnterpriseBeans.class).countOf());
            assertEquals(id, local.findByServerPK(environment, "200").getId());
            assertEquals("E199-2", local.findByServerPK(environment, "200").getName());
        } finally {
            // Called in finally so a failed assertion does not leave the server running.
            http.stop(0);
        }
    }
}
