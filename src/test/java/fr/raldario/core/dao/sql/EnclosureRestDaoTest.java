/*
 * Checks core's REST enclosure DAO against the Labo server, using the SQL enclosure DAO both to
 * create the local rows the REST calls take and to read back what they stored. LibDaoBase provides
 * ctx and env, and signIn points env at the server before each test. Downloaded files go into the
 * app's files directory under the link stored on the bean; uploads read a file from there, and the
 * server's state then shows what it received.
 */
package fr.raldario.core.dao.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.beans.FactBeans;
import fr.raldario.testing.Labo;
import fr.raldario.thuit_core.dao.LibDaoBase;

/** core's REST enclosure DAO against the stand-in labo (enclosure 801 of fact 901), saving through the SQL one. */
public class EnclosureRestDaoTest extends LibDaoBase {

    /**
     * The content the labo data holds for enclosure 801 and for fact 901's file, compared with
     * what ends up on disk.
     */
    private static final String TEXT = "Consignes de transport des prélèvements.\n";

    @Rule
    public final Labo labo = new Labo();

    /**
     * Written with its package because it shares its simple name with the SQL DAO of this package.
     */
    private final fr.raldario.core.dao.rest.EnclosureDaoImpl rest = new fr.raldario.core.dao.rest.EnclosureDaoImpl(ctx);
    private final EnclosureDaoImpl sql = new EnclosureDaoImpl(ctx);

    @Before
    public void signIn() {
        signIn(labo.url());
    }

    /** A file, an image and a fact's file come down into the app's files; a local file goes up. */
    @Test
    public void downloadsAndUploads() throws Exception {
        EnclosureBeans file = enclosure("801", "consignes.txt", null);
        rest.download(env, file);
        // After download the row is marked uploaded and its link keeps the extension of
        // originalFileName.
        assertTrue(file.isUploaded() && file.getLink().endsWith(".txt"));
        assertEquals(TEXT, read(file.getLink()));
        assertEquals(file.getLink(), sql.find(env, file.getPK()).getLink());
        String link = file.getLink();
        rest.download(env, file); // already there: nothing asked
        assertEquals(link, file.getLink());

        EnclosureBeans unnamed = enclosure("801", null, null);
        // With no file name the row is still marked uploaded, but no link is set.
        rest.download(env, unnamed);
        assertTrue(sql.find(env, unnamed.getPK()).isUploaded());
        assertNull(unnamed.getLink());

        EnclosureBeans image = enclosure("801", "photo.png", null);
        rest.downloadImage(env, image, new ImageView(ctx));
        // An image is saved with a .jpg link whatever its name, and keeps the same bytes.
        assertTrue(image.isUploaded() && image.getLink().endsWith(".jpg"));
        assertEquals(TEXT, read(image.getLink()));

        FactBeans fact = new FactBeans();
        fact.setServerPK("901");
        fact.setEnclosure(enclosure(null, null, null));
        // The fact's file is written into the enclosure it holds, and that enclosure's row gets
        // the link.
        rest.download(env, fact);
        assertEquals(fact.getEnclosure().getLink(), sql.find(env, fact.getEnclosure().getPK()).getLink());
        assertEquals(TEXT, read(fact.getEnclosure().getLink()));

        Files.write(new File(ctx.getFilesDir(), "note.txt").toPath(), "relevé".getBytes(StandardCharsets.UTF_8));
        EnclosureBeans sent = rest.upload(env, enclosure(null, "note.txt", "note.txt"));
        assertTrue(sql.find(env, sent.getPK()).isUploaded());
        // Index 1 is the upload; index 0 is the enclosure already in the labo data.
        JsonNode kept = labo.state().path("enclosures").get(1);
        assertEquals("note.txt", kept.path("originalFileName").asText());
        // The server receives the file's bytes as Base64.
        assertEquals("relevé", new String(Base64.getDecoder().decode(kept.path("content").asText()), StandardCharsets.UTF_8));

        // A null link means there is no local file, so nothing is sent and the row stays not
        // uploaded.
        EnclosureBeans nothing = rest.upload(env, enclosure(null, "none.txt", null));
        assertFalse(sql.find(env, nothing.getPK()).isUploaded());
    }

    private EnclosureBeans enclosure(String serverPK, String originalFileName, String link) {
        EnclosureBeans e = new EnclosureBeans();
        e.setServerPK(serverPK);
        e.setOriginalFileName(originalFileName);
        e.setLink(link);
        // The bean comes back from create with a local key, which rest and find use.
        return sql.create(env, e);
    }

    private String read(String link) throws Exception {
        // Links are relative to the app's files directory.
        return new String(Files.readAllBytes(new File(ctx.getFilesDir(), link).toPath()), StandardCharsets.UTF_8);
    }
}
