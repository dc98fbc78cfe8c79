/*
 * Runs the REST sampler DAO against the Labo rule's server, signed in before each test, and checks
 * that the local SQL copy stays in step. A sampler fetched by connect is saved locally with a
 * local password, then changed on either side. update and findByServerPK must carry each change
 * without losing that password. Finally, a wrong password and a disabled account must each make
 * connect throw.
 */
package fr.raldario.thuit_core.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import fr.raldario.core.dao.rest.utils.DisableException;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.testing.Labo;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.dao.rest.SamplerDaoImpl;

/** thuit_core's REST sampler DAO against the stand-in labo (sampler PDURAND/secret, server key 701). */
public class SamplerRestDaoTest extends LibDaoBase {

    @Rule
    public final Labo labo = new Labo();

    @Before
    public void signIn() {
        signIn(labo.url());
    }

    /** connect, then update and findByServerPK, which both keep the local password. */
    @Test
    public void connectUpdateAndFindKeepLocalPassword() throws Exception {
        SamplerDaoImpl rest = new SamplerDaoImpl(ctx);
        fr.raldario.thuit_core.dao.sql.SamplerDaoImpl local = new fr.raldario.thuit_core.dao.sql.SamplerDaoImpl(ctx);
        // connect returns the signed-in sampler as the server holds it.
        SamplerBeans me = rest.connect(env);
        assertEquals("701", me.getServerPK());
        assertEquals("Durand", me.getName());
        me.setPassword("local-hash");
        // The local copy gets its own password so the later checks can see that it is kept.
        local.saveByServerPK(env, me);

        me.setFirstName("Paul");
        me.setSync(false);
        SamplerBeans saved = rest.update(env, me);
        assertEquals("Paul", labo.find("samplers", "701").path("firstName").asText());
        assertEquals("Paul", saved.getFirstName());
        assertEquals("local-hash", local.findByServerPK(env, "701").getPassword());

        // Edits the server state directly, so only a fetch can bring in the new name.
        labo.change(s -> ((ObjectNode) s.path("samplers").get(0)).put("name", "Dupré").remove("_m"));
        assertEquals("Dupré", rest.findByServerPK(env, "701").getName());
        SamplerBeans stored = local.findByServerPK(env, "701");
        assertEquals("Dupré local-hash", stored.getName() + " " + stored.getPassword());
        assertNull(rest.findByServerPK(env, "799"));

        env.setPassword("wrong");
        assertThrows(LoginException.class, () -> rest.connect(env));
        // The password is restored first, so the next failure comes from the disabled flag alone.
        env.setPassword("secret");
        labo.change(s -> ((ObjectNode) s.path("samplers").get(0)).put("disabled", true));
        assertThrows(DisableException.class, () -> rest.connect(env));
    }
}
