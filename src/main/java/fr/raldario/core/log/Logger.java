package fr.raldario.core.log;

import android.content.Context;
import android.util.Log;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Writes dated lines to the Android log and to a log file in the app's files, and sends that file
 * to the labo's server.
 */
public final class Logger {

    public static final String TAG = "fr.raldario";

    /**
     * The file the lines are appended to, in the app's files.
     */
    static final String LOG_FILE = "log.txt";

    /**
     * A file set aside for sending is renamed log-&lt;time&gt;.txt; it is deleted once sent.
     */
    static final String SENT_FILE_PREFIX = "log-";
    static final String SENT_FILE_SUFFIX = ".txt";

    /**
     * Path of the upload, relative to the server's API.
     */
    static final String URL_LOG = "log";

    private static final Object LOCK = new Object();

    private Logger() {
    }

    public static void log(LogLevel pLevel, Context pContext, Environment pEnvironment,
            String pMessage) {
        log(pLevel, pContext, pEnvironment, pMessage, null, null);
    }

    public static void log(LogLevel pLevel, Context pContext, Environment pEnvironment,
            String pMessage, Class<?> pClass, String pMethod) {
        final StringBuilder text = new StringBuilder();
        if (pClass != null) {
            text.append('[').append(pClass.getName());
            if (pMethod != null) {
                text.append('.').append(pMethod);
            }
            text.append("] ");
        }
        text.append(pMessage);

        switch (pLevel) {
            case DEBUG:
                Log.d(TAG, text.toString());
                break;
            case INFO:
                Log.i(TAG, text.toString());
                break;
            case WARNING:
                Log.w(TAG, text.toString());
                break;
            default:
                Log.e(TAG, text.toString());
                break;
        }

        if (pContext == null) {
            return;
        }
        final String user = pEnvironment != null && pEnvironment.getUser() != null
                ? pEnvironment.getUser().getMnemonic() : "-";
        final String line = String.format("%s %s %s %s%n",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.FRANCE).format(new Date()),
                pLevel.name(), user, text);
        synchronized (LOCK) {
            Writer writer = null;
            try {
                writer = new FileWriter(new File(pContext.getFilesDir(), LOG_FILE), true);
                writer.write(line);
            } catch (IOException e) {
                Log.e(TAG, "Ecriture du fichier de log impossible", e);
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        // Rien à faire
                    }
                }
            }
        }
    }

    /**
     * Sets the current file aside (new lines go to a new file), then sends every file set aside,
     * oldest first, as the multipart part "file" of a POST to "log". A file is deleted once sent;
     * on the first failure the remaining ones are kept for the next call.
     */
    public static void uploadLogFile(Context pContext, Environment pEnvironment) {
        if (pContext == null || pEnvironment == null || pEnvironment.getUser() == null) {
            return;
        }
        final File dir = pContext.getFilesDir();
        synchronized (LOCK) {
            final File current = new File(dir, LOG_FILE);
            if (current.exists() && current.length() > 0) {
                current.renameTo(new File(dir, SENT_FILE_PREFIX + System.currentTimeMillis() + SENT_FILE_SUFFIX));
            }
        }
        final File[] files = dir.listFiles((pDir, pName) -> pName.startsWith(SENT_FILE_PREFIX)
                && pName.endsWith(SENT_FILE_SUFFIX));
        if (files == null || files.length == 0) {
            return;
        }
        Arrays.sort(files);
        final LogDao dao = new LogDao(pContext);
        for (File file : files) {
            try {
                dao.upload(pEnvironment, file);
            } catch (RuntimeException e) {
                Log.w(TAG, "Envoi du fichier de log impossible", e);
                return;
            }
            file.delete();
        }
    }

    /**
     * Sends a log file with the same headers as the other REST calls.
     */
    private static final class LogDao extends AbstractDao {

        LogDao(Context pContext) {
            super(pContext);
        }

        void upload(final Environment pEnvironment, final File pFile) throws DaoException {
            tryThis(new RestMethod<Void>() {
                @Override
                public Void execute() throws DaoException {
                    final MultiValueMap<String, Object> data = new LinkedMultiValueMap<String, Object>();
                    data.add("file", new FileSystemResource(pFile));
                    final HttpEntity<MultiValueMap<String, Object>> entity = getEntity(
                            data, pEnvironment, MediaType.MULTIPART_FORM_DATA);
                    getTemplate(pEnvironment).exchange(getUrl(pEnvironment, URL_LOG),
                            HttpMethod.POST, entity, Void.class);
                    return null;
                }
            });
        }

        @Override
        protected ParameterizedTypeReference getClazz() {
            return new ParameterizedTypeReference<Void>() {
            };
        }
    }
}
