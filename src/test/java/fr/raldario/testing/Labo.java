package fr.raldario.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import fr.raldario.thuitcoursier.tour.TourSync;

import stubserver.LaboServer;

/**
 * Test rule: the stand-in labo server on a free port of 127.0.0.1, started from the example data
 * (stubs/server/labo.json) for each test, with helpers to read and change its state and to wait for
 * work that the app runs off the main thread.
 */
public class Labo extends ExternalResource {

    private static final ObjectMapper JSON = new ObjectMapper();

    private LaboServer mServer;

    /** Also resets what outlives a test in this JVM: TourSync's queue and WorkManager's instance. */
    @Override
    protected void before() throws Throwable {
        mServer = LaboServer.start(0, Path.of("stubs/server/labo.json"));
        ReflectionHelpers.setStaticField(TourSync.class, "isTaskRunning", false);
        ((List<?>) ReflectionHelpers.getStaticField(TourSync.class, "tourTaskList")).clear();
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
    }

    @Override
    protected void after() {
        mServer.stop();
    }

    /** What the login screen's labo field takes to reach this server. */
    public String url() {
        return mServer.getUrl();
    }

    /** The server's whole state, as GET /admin/state gives it. */
    public ObjectNode state() {
        return mServer.state();
    }

    /** Changes the server's state, as PUT /admin/state does. */
    public void change(Consumer<ObjectNode> change) throws Exception {
        ObjectNode state = mServer.state();
        change.accept(state);
        String body = JSON.writeValueAsString(state);
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url() + "/admin/state").openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        assertTrue(connection.getResponseCode() < 300);
    }

    /** The stored driver or other record of that list with that serverPK. */
    public JsonNode find(String list, String serverPK) {
        for (JsonNode node : state().path(list)) {
            if (serverPK.equals(node.path("serverPK").asText())) {
                return node;
            }
        }
        return null;
    }

    /**
     * Runs the main looper until the condition holds, letting background threads (AsyncTask, REST
     * calls) go on meanwhile; fails after 20 s.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
