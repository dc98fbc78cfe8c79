/*
 * Android login screen for a courier. It reads a mnemonic, password and laboratory, builds an
 * Environment from them, sets up the REST and local database layers, and then runs LoginTask
 * unless a lockout is active. LoginTask signs in against the server when a network is available
 * and falls back to the local database when it is not. It then loads parameters and reference
 * data, saves the login and laboratory, and opens either the current tour or the racing screen.
 * The activity and the task share mEnvironment and one SharedPreferences file named after the
 * app_name string. That file holds the remembered fields, the first-connection flag and the
 * failed-login counter that shouldLocked and lock read.
 */
package fr.raldario.thuitcoursier.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.beans.ApplicationParamsBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.CatalogDaoImpl;
import fr.raldario.core.dao.rest.EnterpriseDaoImpl;
import fr.raldario.core.dao.rest.utils.AsyncTaskResult;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.RestManager;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.dao.utils.HourException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.core.utils.DateUtils;
import fr.raldario.core.utils.StringUtils;
import fr.raldario.thuit_core.beans.DriverBeans;
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.dao.rest.ContenerDaoImpl;
import fr.raldario.thuit_core.dao.rest.DriverDaoImpl;
import fr.raldario.thuit_core.dao.rest.RacingDaoImpl;
import fr.raldario.thuit_core.dao.rest.VehicleDaoImpl;
import fr.raldario.thuit_core.dao.sql.ThuitParamsDaoImpl;
import fr.raldario.thuit_core.dao.sql.TourDaoImpl;
import fr.raldario.thuit_core.dao.sql.util.ThuitCoreDatabaseHelper;
import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.ThuitCoursierApplication;
import fr.raldario.thuitcoursier.environment.Environment;
import fr.raldario.thuitcoursier.tour.Services;
import fr.raldario.thuitcoursier.util.PadAsyncTask;

import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

public class LoginActivity extends ThuitCoursierActivity {

    /**
     * Created when the activity is built, so it posts to the main thread's looper. It drives the
     * lockout countdown, and onDestroy clears it.
     */
    private final Handler handler = new Handler();

    private EditText mLogin;

    private EditText mPassword;

    private EditText mLabo;

    private Button mConnect;

    private boolean mReconnect;

    /**
     * Stays null until connexion assigns it. Both LoginTask and the lockout checks read parameters
     * through it.
     */
    private Environment mEnvironment;

    /**
     * Created in LoginTask.onPreExecute and closed by dismissProgressDialog.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Preference keys. The first-connection flag reads as true until a successful login writes
     * false, and several branches of the task depend on it.
     */
    public static final String PREF_FIRST_CONNECTION = "PREF_FIRST_CONNECTION_6_0";
    /**
     * Holds the set of every laboratory name that has passed the driver check, kept in the
     * order-free form of a string set.
     */
    public static final String PREF_DATABASES = "PREF_DBS";
    /**
     * Epoch milliseconds of the last counted failure, or -1 once shouldLocked has reset it after
     * the delay.
     */
    public static final String PREF_LAST_LOG_ERROR = "PREF_LAST_LOG_ERROR";
    /**
     * Number of counted failures since the last reset. Only the offline branch of LoginTask.doIt
     * increments it.
     */
    public static final String PREF_NB_LOG_ERROR = "PREF_NB_LOG_ERROR";
    public static final String PREF_LOGIN = "PREF_LOGIN";
    public static final String PREF_LABO = "PREF_LABO";

    protected static final String TAG = "fr.raldario";

    /**
     * Listener on button to connect.
     */
    private View.OnClickListener connectListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            connexion();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mLogin = findViewById(R.id.login_login);
        mPassword = findViewById(R.id.login_password);
        mLabo = findViewById(R.id.login_labo);
        mConnect = findViewById(R.id.login_connect);
        // Tapping the button starts connexion.
        mConnect.setOnClickListener(connectListener);
    }

    @Override
    protected void onResume() {
        // Prefills the remembered login. When a laboratory is also remembered, the password
        // field's Done key starts the login and the database helper is opened for that laboratory,
        // so a lockout can be restored before the user tries again.
        super.onResume();
        SharedPreferences preferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        String login = preferences.getString(PREF_LOGIN, null);
        if (login != null) {
            mLogin.setText(login);
        }
        String labo = preferences.getString(PREF_LABO, null);
        if (labo != null) {
            mPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mPassword.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    connexion();
                    return true;
                } else {
                    return false;
                }
            });
            mLabo.setText(labo);
            // A temporary Environment carrying only the laboratory is passed to the database
            // helper. This sets it up for the remembered laboratory before shouldLocked queries
            // the stored parameters.
            Environment environment = new Environment();
            environment.setLabo(labo);
            ThuitCoreDatabaseHelper.init(this, environment);
            if (shouldLocked()) {
                lock();
            }
        }
        // In release builds this keeps the laboratory field disabled once a laboratory has been
        // remembered.
        enabled(true);
        // The laboratory field's Done key also submits, for the first login when no laboratory has
        // been saved yet.
        mLabo.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mLabo.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                connexion();
                return true;
            } else {
                return false;
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Stops the lock countdown, which would otherwise hold this screen until its deadline.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @SuppressLint("StaticFieldLeak")
    private void connexion() {
        // Only the laboratory field is disabled here. The button state is left to lock and unlock.
        enabled(false);
        Environment environment;
        String mnemonic = mLogin.getText().toString().trim();
        String password = mPassword.getText().toString().trim();
        String labo = mLabo.getText().toString().trim();

        // In debug builds, each empty field falls back to the matching Environment constant.
        if (Environment.DEBUG && mnemonic.isEmpty()) {
            mnemonic = Environment.LOGIN;
        }

        if (Environment.DEBUG && password.isEmpty()) {
            password = Environment.PASSWORD;
        }

        if (Environment.DEBUG && labo.isEmpty()) {
            labo = Environment.LABORATORY;
        }

        // Server address, API, version code and root application come from the Environment
        // constants. Only the three typed values vary.
        environment = initEnvironment(mnemonic, password, labo, Environment.API, Environment.VERSION_CODE,
                Environment.URL, Environment.ROOT_APPLICATION);

        try {
            // Asks Play services to update the security provider. Failures are only reported to
            // Crashlytics, and the login goes on regardless.
            ProviderInstaller.installIfNeeded(getApplication());
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Both layers are initialized with the new environment before LoginTask uses them.
        // mEnvironment is assigned before shouldLocked because that check reads the parameters
        // through it.
        RestManager.init(this, environment);
        ThuitCoreDatabaseHelper.init(this, environment);
        mEnvironment = environment;
        // While locked, no task is started and lock only refreshes the countdown on the button.
        if (shouldLocked()) {
            lock();
        } else {
            // Lancement de la connexion
            LoginTask loginTask = new LoginTask(this, environment);
            loginTask.execute();
        }
    }

    /**
     * Method to know if frame should be locked
     *
     * @return true or false
     */
    private boolean shouldLocked() {
        // Locks only when the stored parameters give a non-zero delay and a non-zero maximum and a
        // failure timestamp exists. The deadline must also be in the future, and the counter must
        // have reached the maximum. Example: with a 5 minute delay, a maximum of 3 and a failure
        // at T, the count 3 locks until T + 300000 ms. After that deadline the counter and
        // timestamp are reset and false is returned.
        boolean lock = false;
        SharedPreferences preferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        long lastConnectionError = preferences.getLong(PREF_LAST_LOG_ERROR, -1);
        int nbLogError = preferences.getInt(PREF_NB_LOG_ERROR, 0);
        ThuitParamsDaoImpl thuitParamsDao = new ThuitParamsDaoImpl(this);
        ApplicationParamsBeans params = thuitParamsDao.find(mEnvironment);
        if (params != null
                && params.getLoginDelay() != 0
                && params.getLoginQuantityMax() != 0
                && lastConnectionError != -1) {

            // On recherche le delai
            long time = params.getLoginDelay() * 60L * 1000;
            Date dateDelay = new Date(lastConnectionError + time);

            // Si le délai est dépassé, on ne bloque pas
            if (dateDelay.before(new Date())) {
                // On remet le compteur une fois la date dépassé
                preferences.edit().putLong(PREF_LAST_LOG_ERROR, -1).apply();
                preferences.edit().putInt(PREF_NB_LOG_ERROR, 0).apply();
            } else {
                // Si le nombre de tentative a été atteint
                if (nbLogError >= params.getLoginQuantityMax()) {
                    lock = true;
                }
            }
        }
        return lock;
    }

    /**
     * Locked the connection
     */
    private void lock() {

        // Rebuilds the same deadline as shouldLocked. If the parameters or timestamp are missing
        // it changes nothing, so the button is left as it was.
        SharedPreferences preferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        long lastConnectionError = preferences.getLong(PREF_LAST_LOG_ERROR, -1);
        ThuitParamsDaoImpl thuitParamsDao = new ThuitParamsDaoImpl(this);
        ApplicationParamsBeans params = thuitParamsDao.find(mEnvironment);
        if (params != null
                && params.getLoginDelay() != 0
                && params.getLoginQuantityMax() != 0
                && lastConnectionError != -1) {
            // On recherche le delai
            long time = params.getLoginDelay() * 60L * 1000;
            final Date deadline = new Date(lastConnectionError + time);

            // Shows the remaining time at once, before the first tick runs.
            displayLockTime(deadline);

            // Ticks once per second on the main thread, refreshing the countdown until the
            // deadline passes, then re-enables the button. It replaces the tick of an earlier lock.
            handler.removeCallbacksAndMessages(null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    displayLockTime(deadline);

                    // Si le temps est dépassé, il faut déverouiller la connexion
                    if (deadline.after(new Date())) {
                        // Reposts the same Runnable one second later while the deadline is still
                        // ahead. The first tick at or after the deadline unlocks instead.
                        handler.postDelayed(this, 1000);
                    } else {
                        unlock();
                    }
                }
            });

            // Greyed out until unlock restores the primary color.
            mConnect.setBackgroundColor(ContextCompat.getColor(this, android.R.color.darker_gray));
        }
    }

    /**
     * Put the end date for locked in the button
     *
     * @param date the end date
     */
    private void displayLockTime(Date date) {
        // Remaining milliseconds until the deadline. This is zero or negative on the final tick
        // just before unlock replaces the text.
        long time = date.getTime() - System.currentTimeMillis();
        mConnect.setText(getString(R.string.login_error_lock_connexion_time, DateUtils.getFormattedTimeInterval(this, time)));
        // Disables the button on every tick, so the button stays disabled throughout the
        // countdown.
        mConnect.setEnabled(false);
    }

    /**
     * Unlocked the connection
     */
    private void unlock() {
        // Restores the normal label, state and color. The failure counter is only reset later, by
        // the next shouldLocked call after the deadline.
        mConnect.setText(R.string.login_button_connection);
        mConnect.setEnabled(true);
        mConnect.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));
    }

    private Environment initEnvironment(String mnemonic, String password, String labo, String api, int version, String url, Long root) {
        // The user bean carries only the mnemonic at this point. LoginTask replaces it with the
        // full driver on the offline path.
        Environment environment = new Environment();
        DriverBeans user = new DriverBeans();
        user.setMnemonic(mnemonic);
        environment.setUser(user);
        environment.setPassword(password);
        environment.setLabo(labo);
        environment.setApi(api);
        environment.setVersion(version);
        environment.setUrl(url);
        environment.setLang(-280L);
        environment.setRootApplication(root);
        return environment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The about item opens AboutActivity. Every other item goes to the base class.
        if (item.getItemId() == R.id.action_about) {
            startActivity(AboutActivity.newInstance(this));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Background login. doIt does the work, and the overridden hooks react to its outcome on the
     * activity. Being an inner class, it also reads mEnvironment and calls the activity's methods
     * directly through the enclosing instance.
     */
    private class LoginTask extends PadAsyncTask<Void, String, Void> {

        private final WeakReference<LoginActivity> activityReference;

        LoginTask(LoginActivity activity, Environment environment) {
            super(activity, environment);
            // Most of the UI handlers below reach the activity through this reference.
            activityReference = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner cannot be cancelled, so the user waits until onPostExecute dismisses it.
            activityReference.get().mProgressDialog = new ProgressDialog(getContext());
            activityReference.get().mProgressDialog.setCancelable(false);
            activityReference.get().mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            activityReference.get().mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Progress text is applied only while the base class reports the app in the
            // foreground.
            if (isInForeground(getContext())) {
                activityReference.get().mProgressDialog.setMessage(values[0]);
            }
        }

        @Override
        protected Void doIt(Void... voids) throws LoginException {
            // Steps: server or local authentication, role and validity checks, remembering the
            // laboratory, loading parameters, then loading reference data when the server was
            // reached. Each failure becomes a LoginException carrying a user-facing message.
            publishProgress(getContext().getString(R.string.login_label_load_user));
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            @SuppressLint("MissingPermission")
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Without an active, connected network, the server is skipped entirely and the local
            // database path below is used.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            DriverBeans driver = null;
            boolean isPrepareDataForServer = false;
            if (isConnected) {
                try {
                    // Récupération du driver sur serveur
                    driver = new DriverDaoImpl(getContext()).connect(mEnvironment);
                    // The entered password is replaced with its SHA-256 hash on the driver
                    // returned by the server, before the local save.
                    driver.setPassword(StringUtils.sha256(mEnvironment.getPassword()));
                    // Enregistrement local du driver
                    driver = new fr.raldario.thuit_core.dao.sql.DriverDaoImpl(getContext()).saveByServerPK(mEnvironment, driver);
                    // Marks the server as reached. This flag selects the online branches for the
                    // rest of doIt and for params.
                    isPrepareDataForServer = true;
                    mEnvironment.setDriver(driver);
                } catch (LoginException e) {
                    // HTTP 401 becomes the bad-credentials message. HTTP 423 becomes a lock
                    // message, using the delay from the local parameters when one is known. Any
                    // other status is rethrown unchanged.
                    if (e.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                        throw new LoginException(getContext().getString(R.string.login_error_info_connexion));
                    } else if (e.getStatusCode() == HttpStatus.LOCKED) {
                        ThuitParamsDaoImpl thuitParamsDao = new ThuitParamsDaoImpl(getContext());
                        ThuitParamsBeans thuitParams = thuitParamsDao.find(mEnvironment);
                        if (thuitParams != null && thuitParams.getLoginDelay() != 0) {
                            throw new LoginException(getContext().getString(R.string.login_error_lock_connexion, thuitParams.getLoginDelay()));
                        } else {
                            throw new LoginException(getContext().getString(R.string.login_error_lock_connexion_unknow));
                        }
                    } else {
                        throw e;
                    }
                } catch (ResourceAccessException e) {
                    // Le laboratoire est inconnu
                    if (e.getCause() != null && e.getCause() instanceof UnknownHostException) {
                        throw new LoginException(getContext().getString(R.string.login_error_unknow_laboratory));
                    }
                } catch (HttpStatusCodeException e) {
                    // A 404 is reported as an unknown laboratory only on the first connection.
                    // Later, every status error falls through to the local login.
                    if (e.getStatusCode() == HttpStatus.NOT_FOUND) {
                        SharedPreferences preferences = getContext().getSharedPreferences(getContext().getString(R.string.app_name), Context.MODE_PRIVATE);
                        if (preferences.getBoolean(PREF_FIRST_CONNECTION, true)) {
                            throw new LoginException(getContext().getString(R.string.login_error_unknow_laboratory));
                        }
                    }
                }
            }
            // Reached when offline or when the server call failed without throwing. The local
            // database authenticates with the environment's mnemonic and password and may return
            // null.
            if (!isPrepareDataForServer) {
                fr.raldario.thuit_core.dao.sql.DriverDaoImpl dao = new fr.raldario.thuit_core.dao.sql.DriverDaoImpl(getContext());
                // Connection à la base local
                driver = dao.connect(mEnvironment);
            }

            // Any driver whose role code is not exactly COURSIER is refused. A null role also
            // fails, and its value is shown in the message.
            if (driver != null && (driver.getRoleCode() == null || !driver.getRoleCode().equals("COURSIER"))) {
                throw new LoginException(getContext().getString(R.string.login_error_unknown_role, driver.getRoleCode()));
            }

            SharedPreferences preferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
            // Offline logins need a previous successful server login. Failing that, they either
            // count a failure or check the account's validity dates.
            if (!isPrepareDataForServer) {
                // Si on est pas connecté à Internet, et que l'utilisateur s'est déjà connecté au moins une fois, on le laisse se connecter.
                if (preferences.getBoolean(PREF_FIRST_CONNECTION, true)) {
                    // La première connexion nécessite le serveur
                    throw new LoginException(getContext().getString(R.string.login_error_need_connexion));
                }

                // Si aucun utilisateur, c'est que le nemonique utilisé n'est pas bon
                if (driver == null) {

                    // The only place a failure is counted. For example, a count of 2 becomes 3,
                    // with the timestamp set to now. The exception at the null check below then
                    // reaches onLoginFailExecute, which calls shouldLocked.
                    int nbLogError = preferences.getInt(PREF_NB_LOG_ERROR, 0);
                    preferences.edit().putLong(PREF_LAST_LOG_ERROR, new Date().getTime()).apply();
                    preferences.edit().putInt(PREF_NB_LOG_ERROR, nbLogError + 1).apply();
                } else {
                    Date currentDate = new Date();
                    // Il faut vérifier si le profil est à jour (en fonction de la date de début et de O de l'utilisateur)
                    if ((driver.getBeginDate() != null && driver.getBeginDate().after(currentDate))
                            || (driver.getDateO() != null && driver.getDateO().before(currentDate))) {
                        // Si le compte n'est pas valide, le login echoue.
                        throw new LoginException(getContext().getString(R.string.asynchronous_label_disable));
                    } else {
                        // Le profil est à jour, il va pouvoir s'identifier auprès de la bd local
                        mEnvironment.setUser(driver);
                    }
                }
            }
            // Also covers the online path, where a null driver means the local save returned
            // nothing.
            if (driver == null) {
                throw new LoginException(getContext().getString(R.string.login_error_info_connexion));
            }

            // Copies the stored set before adding, because SharedPreferences must not see its
            // returned set modified. Adding an existing laboratory leaves the set unchanged.
            Set<String> databaseList = new HashSet<>(preferences.getStringSet(PREF_DATABASES, new HashSet<>()));
            databaseList.add(mEnvironment.getLabo());
            preferences.edit().putStringSet(PREF_DATABASES, databaseList).apply();
            //Paramétres
            publishProgress(getContext().getString(R.string.login_label_load_params));
            try {
                // A DaoException from either source aborts the login with the parameters message.
                ThuitParamsBeans params = params(isPrepareDataForServer);
                mEnvironment.setParams(params);
            } catch (DaoException e) {
                throw new LoginException(getContext().getString(R.string.login_error_load_params));
            }
            // The first connection loads reference data synchronously. There a DaoException aborts
            // the login, while HTTP status errors are ignored. Later connections refresh the data
            // in a separate background task whose login failures are silently dropped.
            if (isPrepareDataForServer) {
                // Les données sont chargées en direct uniquement à la première connection
                if (preferences.getBoolean(PREF_FIRST_CONNECTION, true)) {
                    Logger.log(LogLevel.INFO, getContext(), mEnvironment, "Initialisation après installation", getClass(), "doIt");
                    //Chargement des données
                    publishProgress(getContext().getString(R.string.login_label_load_data));
                    try {
                        loadData();
                    } catch (DaoException e) {
                        throw new LoginException(getContext().getString(R.string.login_error_load_data));
                    } catch (HttpStatusCodeException e) {
                        // On continue
                    }
                } else {
                    // On lance le chargement des données en thread en background
                    new PadAsyncTask<Void, Void, Void>(getContext(), mEnvironment) {
                        @Override
                        protected Void doIt(Void... voids) {
                            loadData();
                            return null;
                        }

                        @Override
                        protected void onLoginFailExecute(LoginException exception) {
                            // On ne fait rien
                        }

                    }.execute();
                }
            }
            publishProgress(getContext().getString(R.string.login_label_load_finish));
            return null;
        }

        /**
         * Online, the parameters come from the REST DAO, falling back to the local copy on any
         * HTTP status error. Offline, only the local copy is used. A DaoException propagates to
         * doIt.
         */
        private ThuitParamsBeans params(boolean isPrepareDataForServer) throws DaoException {
            ThuitParamsBeans thuitParams;
            if (isPrepareDataForServer) {
                try {
                    fr.raldario.thuit_core.dao.rest.ThuitParamsDaoImpl paramsDao = new fr.raldario.thuit_core.dao.rest.ThuitParamsDaoImpl(getContext());
                    thuitParams = paramsDao.find(mEnvironment);
                } catch (HttpStatusCodeException e) {
                    ThuitParamsDaoImpl thuitParamsDao = new ThuitParamsDaoImpl(getContext());
                    thuitParams = thuitParamsDao.find(mEnvironment);
                }
            } else {
                ThuitParamsDaoImpl thuitParamsDao = new ThuitParamsDaoImpl(getContext());
                thuitParams = thuitParamsDao.find(mEnvironment);
            }
            return thuitParams;
        }

        /**
         * Fetches courier-type racings, vehicles, containers, enterprises and bag-type catalogs,
         * in that order. The returned values are not used here, and the first exception stops the
         * remaining calls.
         */
        private void loadData() {
            RacingDaoImpl racingDao = new RacingDaoImpl(getContext());
            racingDao.findByType(mEnvironment, RacingBeans.ENTITY_TYPE_RACING_COURIER);

            VehicleDaoImpl vehicleDao = new VehicleDaoImpl(getContext());
            vehicleDao.find(mEnvironment);

            ContenerDaoImpl contenerDao = new ContenerDaoImpl(getContext());
            contenerDao.find(mEnvironment);

            EnterpriseDaoImpl enterpriseDao = new EnterpriseDaoImpl(getContext());
            enterpriseDao.findAll(mEnvironment);

            CatalogDaoImpl catalogDao = new CatalogDaoImpl(getContext());
            catalogDao.findByTypes(mEnvironment, new Long[]{CatalogDao.TYPE_BAG});
        }


        @Override
        protected void onPostExecute(AsyncTaskResult<Void> result) {
            // Does nothing if the activity is gone or destroyed, so no dialog or result handler
            // touches a dead screen.
            if (activityReference.get() == null || activityReference.get().isDestroyed()) {
                return;
            }

            LoginActivity activity = activityReference.get();
            activity.dismissProgressDialog();

            // On le fait à la fin
            super.onPostExecute(result);
        }

        @Override
        protected void onSuccessExecute(Void nothing) {
            // Publishes the authenticated environment to the application. It also saves the login
            // and laboratory, which onResume prefills and which lock the laboratory field in
            // release builds.
            ThuitCoursierApplication application = (ThuitCoursierApplication) getApplication();
            application.setEnvironment(mEnvironment);
            SharedPreferences preferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
            // On mémorise le nemonique de l'utilisateur et le laboratoire
            preferences.edit().putString(PREF_LOGIN, mEnvironment.getUser().getMnemonic()).apply();
            preferences.edit().putString(PREF_LABO, mEnvironment.getLabo()).apply();
            // On indique que ce n'est plus la première connection
            preferences.edit().putBoolean(PREF_FIRST_CONNECTION, false).apply();

            // Navigation happens before the jobs start and before the connection log entry is
            // written.
            nextActivity();
            Services.startJobs(getContext(), getEnvironment());
            String packageName = getString(getApplicationInfo().labelRes);
            String packageVersion = null;
            try {
                PackageManager packageManager = getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                // If the lookup fails, packageVersion stays null and the log text shows "null".
                packageVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            String device = Build.MANUFACTURER + " " + Build.MODEL;
            String version = Build.VERSION.RELEASE;
            Logger.log(LogLevel.INFO, getContext(), mEnvironment, "Connexion (" + packageName + "/" + packageVersion + " " + device + " " + version + ")", getClass(), "onSuccessExecute");
        }

        /**
         * Resumes the driver's active tour when the local database has one for the driver's server
         * key. Otherwise it opens the racing screen. In both cases the password field is cleared
         * for when the user comes back.
         */
        private void nextActivity() {
            // Récupération s'il y a une tournée en cours
            TourDaoImpl dao = new TourDaoImpl(getContext());
            // On the offline path this is whatever driver the environment already holds, because
            // only the user is replaced there.
            DriverBeans currentDriver = mEnvironment.getDriver();
            TourBeans tour = dao.findActiveByUser(mEnvironment, currentDriver.getServerPK());
            if (tour != null) {
                Logger.log(LogLevel.DEBUG, getContext(), mEnvironment, "Récupération de la tournée en cours", getClass(), "nextActivity");
                Intent intent = TourActivity.newInstance(getContext(), tour);
                startActivity(intent);
            } else {
                Intent intent = RacingActivity.newInstance(getContext());
                startActivity(intent);
            }
            LoginActivity activity = activityReference.get();
            activity.mPassword.setText("");
        }

        @Override
        protected void onFailExecute(Exception exception) {
            LoginActivity activity = activityReference.get();
            activity.enabled(true);
            // Only a DaoException's own message is shown. Any other exception gets the generic
            // error text.
            if (exception instanceof DaoException) {
                showSnackbar(exception.getMessage());
            } else {
                showSnackbar(getContext().getString(R.string._error));
            }
        }

        /**
         * A red, long snackbar with white text and an OK action that dismisses it.
         */
        private void showSnackbar(String text) {
            final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG);
            snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            });
            View view = snackbar.getView();
            view.setBackgroundColor(Color.RED);
            snackbar.setActionTextColor(Color.WHITE);
            TextView textView = view.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            snackbar.show();
        }

        @Override
        protected void onUpdateException(UpdateException exception) {
            // Re-enables the input, then offers a dialog whose button opens the app's store page.
            activityReference.get().enabled(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.login_label_update);

            builder.setPositiveButton(R.string.login_button_update, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    String appPackageName = getPackageName();
                    try {
                        // Tries the market scheme first. If no activity handles it, the browser
                        // store URL is used.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            });

            builder.show();
        }


        @Override
        protected void onHourException(HourException exception) {
            // The base class handles the exception first, then the input is re-enabled.
            super.onHourException(exception);
            activityReference.get().enabled(true);
        }

        @Override
        protected void onLoginFailExecute(LoginException exception) {
            // Re-enables the input and shows the message. It then re-checks the lockout, because
            // doIt may just have counted a failure.
            LoginActivity activity = activityReference.get();
            activity.enabled(true);
            showSnackbar(exception.getMessage());
            if (activity.shouldLocked()) {
                activity.lock();
            }
        }

        @Override
        protected void onResetException(ResetException exception) {
            // Same pattern as the hour case: base handling first, then the input is re-enabled.
            super.onResetException(exception);
            activityReference.get().enabled(true);
        }

    }

    private void dismissProgressDialog() {
        // il faut tester le null de mProgressDialog car si on arrive tout de suite après
        // avoir cliquer sur se connecter (sans mm attendre l'ouverture du dialog) le dialog n'est
        // pas créé.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

    }

    /**
     * Only toggles the laboratory field. In release builds it becomes editable only when no
     * laboratory has been saved; in debug builds it follows the flag.
     */
    public void enabled(boolean enabled) {
        if (!Environment.DEBUG) {
            SharedPreferences preferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
            String labo = preferences.getString(PREF_LABO, null);
            mLabo.setEnabled(enabled && labo == null);
        } else {
            mLabo.setEnabled(enabled);
        }
    }

    /**
     * Intent factory for opening this screen.
     */
    public static Intent newInstance(Context context) {
        return new Intent(context, LoginActivity.class);
    }


}
