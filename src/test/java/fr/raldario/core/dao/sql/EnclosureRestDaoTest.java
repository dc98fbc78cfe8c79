package fr.raldario.core.dao.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ImageView;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.dao.rest.utils.RestManager;
import fr.raldario.core.dao.sql.utils.DatabaseHelper;
import fr.raldario.testing.Labo;
import fr.raldario.thuit_core.dao.sql.util.ThuitCoreDatabaseHelper;
import fr.raldario.thuitcoursier.environment.Environment;

/** core's REST enclosure DAO against the stand-in labo (enclosure 801 of fact 901), saving through the SQL one. */
@RunWith(RobolectricTestRunner.class)
public class EnclosureRestDaoTest {

    private static final String TEXT = "Consignes de transport des prélèvements.\n";

    @Rule
    public final Labo labo = new Labo();

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Environment env = new Environment();
    private final fr.raldario.core.dao.rest.EnclosureDaoImpl rest = new fr.raldario.core.dao.rest.EnclosureDaoImpl(ctx);
    private final EnclosureDaoImpl sql = new EnclosureDaoImpl(ctx);

    @Before
    public void signIn() {
        env.setLabo(labo.url());
        env.setApi(Environment.API);
        UserBeans user = new UserBeans();
        user.setMnemonic("PDURAND");
        env.setUser(user);
        env.setPassword("secret");
        env.setRootApplication(Environment.ROOT_APPLICATION);
        ThuitCoreDatabaseHelper.init(ctx, env);
        RestManager.init(ctx, env);
    }

    @After
    public void close() {
        DatabaseHelper.getInstance(ctx, env).close();
    }

    /** A file, an image and a fact's file come down into the app's files; a local file goes up. */
    @Test
    public void downloadsAndUploads() throws Exception {
        EnclosureBeans file = enclosure("801", "consignes.txt", null);
        rest.download(env, file);
        assertTrue(file.isUploaded() && file.getLink().endsWith(".txt"));
        assertEquals(TEXT, read(file.getLink()));
        assertEquals(file.getLink(), sql.find(env, file.getPK()).getLink());
        String link = file.getLink();
        rest.download(env, file); // already there: nothing asked
        assertEquals(link, file.getLink());

        EnclosureBeans unnamed = enclosure("801", null, null);
        rest.download(env, unnamed);
        assertTrue(sql.find(env, unnamed.getPK()).isUploaded());
        assertNull(unnamed.getLink());

        EnclosureBeans image = enclosure("801", "photo.png", null);
        rest.downloadImage(env, image, new ImageView(ctx));
        assertTrue(image.isUploaded() && image.getLink().endsWith(".jpg"));
        assertEquals(TEXT, read(image.getLink()));

        FactBeans fact = new FactBeans();
        fact.setServerPK("901");
        fact.setEnclosure(enclosure(null, null, null));
        rest.download(env, fact);
        assertEquals(fact.getEnclosure().getLink(), sql.find(env, fact.getEnclosure().getPK()).getLink());
        assertEquals(TEXT, read(fact.getEnclosure().getLink()));

        Files.write(new File(ctx.getFilesDir(), "note.txt").toPath(), "relevé".getBytes(StandardCharsets.UTF_8));
        EnclosureBeans sent = rest.upload(env, enclosure(null, "note.txt", "note.txt"));
        assertTrue(sql.find(env, sent.getPK()).isUploaded());
        JsonNode kept = labo.state().path("enclosures").get(1);
        assertEquals("note.txt", kept.path("originalFileName").asText());
        assertEquals("relevé", new String(Base64.getDecoder().decode(kept.path("content").asText()), StandardCharsets.UTF_8));

        EnclosureBeans nothing = rest.upload(env, enclosure(null, "none.txt", null));
        assertFalse(sql.find(env, nothing.getPK()).isUploaded());
    }

    private EnclosureBeans enclosure(String serverPK, String originalFileName, String link) {
        EnclosureBeans e = new EnclosureBeans();
        e.setServerPK(serverPK);
        e.setOriginalFileName(originalFileName);
        e.setLink(link);
        return sql.create(env, e);
    }

    private String read(String link) throws Exception {
        return new String(Files.readAllBytes(new File(ctx.getFilesDir(), link).toPath()), StandardCharsets.UTF_8);
    }
}
