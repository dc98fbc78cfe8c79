/*
 * Shows the information screen for one tour: its racing's deposits in a fixed order, the tour's
 * own stops, an optional delivery racing and the tractions planned at drive-in and drive-out
 * deposits, all fed into one InformationAdapter. onCreate reads the tour and delivery racing from
 * saved state or the launch intent, loads the racing from the local database, fills the adapter,
 * then calls onRefresh. onRefresh starts an InformationTask that fetches traction and delivery
 * data over REST and rebuilds the tractions when it succeeds. A scan broadcast, listened to only
 * between onResume and onPause, swaps in a new tour and racing. Adapter callbacks place phone
 * calls or start navigation, and leaving the screen hands the current delivery racing back to the
 * caller as the result.
 */
package fr.raldario.thuitcoursier.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.DriverBeans;
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.beans.RacingDepositBeans;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.beans.TourDepositBeans;
import fr.raldario.thuit_core.dao.sql.RacingDaoImpl;
import fr.raldario.thuit_core.dao.sql.RacingDepositDaoImpl;
import fr.raldario.thuit_core.dao.sql.TourDaoImpl;
import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.activities.adapter.InformationAdapter;
import fr.raldario.thuitcoursier.environment.Environment;
import fr.raldario.thuitcoursier.tour.RacingDepositOrderComparator;
import fr.raldario.thuitcoursier.util.PadAsyncTask;
import fr.raldario.thuitcoursier.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class InformationActivity extends ThuitCoursierActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Bundle keys shared by newInstance, onSaveInstanceState and backAction. onCreate reads them
     * back from whichever bundle it was given, so all of these places must keep using the same
     * keys.
     */
    public final static String EXTRA_TOUR = "fr.raldario.thuitcoursier.activities.InformationActivity.tour";
    public final static String EXTRA_RACING_DEPOSIT_DELIVERY = "fr.raldario.thuitcoursier.activities.InformationActivity.racingDepositDelivery";

    private static String[] PERMISSION_CALL_PHONE = {Manifest.permission.CALL_PHONE};
    /**
     * Request code shared by both permission requests below; onRequestPermissionsResult handles
     * only this code itself.
     */
    private static final int REQUEST_CALL_PHONE = 0;

    /**
     * mTour and mRacing must be non-null once onCreate has run, because every rebuild of the
     * deposit lists dereferences them. mRacingDepositDelivery may be null.
     */
    private TourBeans mTour;
    private RacingBeans mRacing;
    private RacingBeans mRacingDepositDelivery;
    private InformationAdapter mAdapter;
    private SwipeRefreshLayout mSwipeLayout;

    /**
     * The adapter passes a RacingDepositBeans as the object for the deposit phone and navigation
     * callbacks, and a DriverBeans for the traction phone callback; each cast below depends on
     * that.
     */
    private InformationAdapter.InformationSelectedListener mSelectedListener =
            new InformationAdapter.InformationSelectedListener() {

                @Override
                public boolean onLongPressItem(Context context, Environment environment, View view, int position, Object object) {
                    return false;
                }

                @Override
                public void onSelectedItem(Context context, Environment environment, View view, int position, Object object) {

                }

                @Override
                public void onSelectedPhoneItem(Context context, Environment environment, View view, int position, Object object) {
                    RacingDepositBeans depositBeans = (RacingDepositBeans) object;
                    EnterpriseBeans enterpriseBeans = depositBeans.getDeposit();
                    // A null number skips both the analytics event and the call. Even with a
                    // number, call only dials when CALL_PHONE is granted.
                    if(enterpriseBeans.getTel() != null) {
                        final Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "deposit phone call");
                        FirebaseAnalytics.getInstance(InformationActivity.this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        call(enterpriseBeans.getTel());
                    }
                }

                @Override
                public void onSelectedPhoneTractionItem(Context context, Environment environment, View view, int position, Object object) {
                    DriverBeans driverBeans = (DriverBeans) object;
                    if(driverBeans.getPhonePortable() != null) {
                        final Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "driver phone call");
                        FirebaseAnalytics.getInstance(InformationActivity.this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        call(driverBeans.getPhonePortable());
                    }
                }

                @Override
                public void onSelectedNavigationItem(Context context, Environment environment, View view, int position, Object object) {
                    RacingDepositBeans depositBeans = (RacingDepositBeans) object;
                    EnterpriseBeans enterpriseBeans = depositBeans.getDeposit();
                    if(enterpriseBeans != null) {
                        String address = getAddress(enterpriseBeans);
                        if(address != null) {
                            // The address is percent-encoded into the navigation URI, so "1 Main
                            // St" becomes "1%20Main%20St".
                            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + Uri.encode(address));
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            // Pinning the package restricts the intent to the Google Maps app. The
                            // resolveActivity check then prevents an ActivityNotFoundException
                            // when that app is absent.
                            mapIntent.setPackage("com.google.android.apps.maps");
                            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(mapIntent);
                            }
                            // The analytics event is logged whenever an address exists, even when
                            // Maps could not be started.
                            final Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "deposit navigation");
                            FirebaseAnalytics.getInstance(InformationActivity.this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        }
                    }
                }

                // The address the deposit row shows, for example "1 Main St, Springfield, 12345".
                // It returns null when every field is null, and then no navigation starts.
                private String getAddress(EnterpriseBeans enterpriseBeans) {
                    String address = InformationAdapter.getAddress(enterpriseBeans);
                    if(address.isEmpty()) {
                        return null;
                    } else {
                        return address;
                    }
                }
            };

    /**
     * Rebuilds the racing deposits and the tour's deposits from the tour carried by the scan
     * broadcast. It leaves the tractions and the delivery list as they were until the next
     * refresh.
     */
    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mTour = (TourBeans) intent.getSerializableExtra(EXTRA_TOUR);

            // The racing is reloaded from the local database, because the new tour may point at a
            // different racing.
            mRacing = new RacingDaoImpl(InformationActivity.this).findByServerPK(mEnvironment, mTour.getRacingPK());

            // The list is copied before sorting, so the racing's own list is never reordered. It
            // is sorted with the same comparator as onCreate and the task, so all three paths
            // produce the same row order.
            List<RacingDepositBeans> depositsBeans = new ArrayList<RacingDepositBeans>(mRacing.getDepositList());
            Collections.sort(depositsBeans, new RacingDepositOrderComparator());
            mAdapter.setRacingDeposit(depositsBeans);

            List<TourDepositBeans> depositsTourBeans = new ArrayList<TourDepositBeans>(mTour.getDepositList());
            mAdapter.setTourDeposit(depositsTourBeans);

            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * onRefresh passes the tour's racing PK as the only parameter. doIt uses it as params[0] for
     * the delivery lookup.
     */
    private class InformationTask extends PadAsyncTask<String, List<RacingBeans>, RacingBeans> {

        private InformationTask(Context context, Environment environment) {
            super(context, environment);
        }

        @Override
        protected RacingBeans doIt(String... params) throws DaoException, LoginException, UpdateException,ResetException {
            // A DaoException from either call is recorded and keeps the delivery racing already
            // held, so onSuccessExecute still rebuilds the tractions. Login, update and reset errors
            // go to their own handlers, and each of those stops the spinner.
            try {
                // Force to retrieve data for traction
                new fr.raldario.thuit_core.dao.rest.TourDaoImpl(InformationActivity.this)
                        .findForTraction(mEnvironment, mTour.getRacingPK());

                // The result becomes the new delivery racing. If findForTraction above throws,
                // this call is skipped, and the catch returns the racing already held.
                return new fr.raldario.thuit_core.dao.rest.RacingDaoImpl(getContext())
                        .findDepositDelivery(mEnvironment, params[0]);
            }
            catch(DaoException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return mRacingDepositDelivery;
            }
        }

        @Override
        protected void onSuccessExecute(RacingBeans result) {
            // A null result (the server sends no delivery racing) still overwrites the field, but
            // the adapter keeps its previous delivery list because setRacingDepositDelivery is
            // skipped. backAction then returns null to the caller.
            mRacingDepositDelivery = result;
            if(mRacingDepositDelivery != null) {
                List<RacingDepositBeans> deposits = new ArrayList<RacingDepositBeans>(mRacingDepositDelivery.getDepositList());
                mAdapter.setRacingDepositDelivery(deposits);
            }
            // Tractions are rebuilt from mRacing as it stands now, which includes any racing
            // swapped in by a scan while the task was running.
            List<RacingDepositBeans> depositsBeans = new ArrayList<RacingDepositBeans>(mRacing.getDepositList());
            Collections.sort(depositsBeans, new RacingDepositOrderComparator());
            Map<String, List<TourBeans>> traction = loadTraction(depositsBeans);
            mAdapter.setTractions(traction);
            mAdapter.notifyDataSetChanged();
            // The spinner is stopped only after the adapter has been refreshed.
            mSwipeLayout.setRefreshing(false);
        }

        @Override
        protected void onFailExecute(Exception e) {
            // Unlike the three handlers below, this one does not call super, so other failures are
            // only reflected by the spinner stopping.
            mSwipeLayout.setRefreshing(false);
        }

        @Override
        protected void onLoginFailExecute(LoginException e) {
            mSwipeLayout.setRefreshing(false);
            // Each of these three handlers stops the spinner first and then lets PadAsyncTask
            // apply its own handling.
            super.onLoginFailExecute(e);
        }

        @Override
        protected void onUpdateException(UpdateException e) {
            mSwipeLayout.setRefreshing(false);
            super.onUpdateException(e);
        }

        @Override
        protected void onResetException(ResetException e) {
            mSwipeLayout.setRefreshing(false);
            super.onResetException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);

        mSwipeLayout = findViewById(R.id.information_swipe_container);
        RecyclerView recycler = findViewById(R.id.information_list);
        mSwipeLayout.setOnRefreshListener(this);

        mSwipeLayout.setRefreshing(false);

        // Saved state wins over the launch extras, so a recreated screen keeps the delivery racing
        // that the task refreshed, not the one it was launched with.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();

        mTour = (TourBeans) bundle.get(EXTRA_TOUR);
        mRacingDepositDelivery = (RacingBeans) bundle.get(EXTRA_RACING_DEPOSIT_DELIVERY);

        // The racing comes from the local database by the tour's server PK. It must exist, because
        // its name and deposits are used immediately.
        mRacing = new RacingDaoImpl(this).findByServerPK(mEnvironment, mTour.getRacingPK());

        TextView startTime = findViewById(R.id.information_start_time);
        // The start time follows the device's 12- or 24-hour setting, for example "14:30" or "2:30
        // PM".
        startTime.setText(getString(R.string.information_label_start_time, DateFormat.getTimeFormat(getApplicationContext()).format(mTour.getBeginDate())));
        setTitle(mRacing.getName());

        // Permission is asked for at screen open. Until it is granted, phone taps do nothing,
        // because call checks it again.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            requestCallPhonePermission();
        }

        recycler.setLayoutManager(new LinearLayoutManager(this));

        // 10 dp is converted to pixels for the item decoration; at density 3.0 this gives 30 px.
        // The int cast drops any fraction.
        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        recycler.addItemDecoration(new SpaceItemDecoration(0, (int) height, 0, 0));
        mAdapter = new InformationAdapter(this, mEnvironment);

        recycler.setAdapter(mAdapter);

        List<RacingDepositBeans> depositsBeans = new ArrayList<RacingDepositBeans>(mRacing.getDepositList());
        Collections.sort(depositsBeans, new RacingDepositOrderComparator());
        mAdapter.setRacingDeposit(depositsBeans);

        List<TourDepositBeans> depositsTourBeans = new ArrayList<TourDepositBeans>(mTour.getDepositList());
        mAdapter.setTourDeposit(depositsTourBeans);

        // Without a delivery racing, the adapter's delivery list is left unset.
        if(mRacingDepositDelivery != null) {
            List<RacingDepositBeans> deposits = new ArrayList<RacingDepositBeans>(mRacingDepositDelivery.getDepositList());
            mAdapter.setRacingDepositDelivery(deposits);
        }

        mAdapter.setSelectedListener(mSelectedListener);

        // Tractions are built from local data before the refresh, so they appear before the
        // network task finishes.
        Map<String, List<TourBeans>> traction = loadTraction(depositsBeans);
        mAdapter.setTractions(traction);

        // Starts the first network refresh. A pull gesture later calls the same method.
        onRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mAdapter.notifyDataSetChanged();
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Registering here and
        // unregistering in onPause keeps the two calls paired, since unregistering a receiver that
        // is not registered throws.
        ContextCompat.registerReceiver(this, mScanReceiver,
                new IntentFilter(TourActivity.ACTION_SCAN),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mScanReceiver);
    }

    /**
     * Maps a deposit's enterprise server PK to the active tours of the current driver whose
     * racings have tractions planned at that deposit. For example, if a drive-in deposit has
     * planned tractions on racings 12 and 15 but only racing 15 has an active tour, the map gets
     * one key with one tour.
     */
    private Map<String, List<TourBeans>> loadTraction(List<RacingDepositBeans> deposits) {
        Map<String, List<TourBeans>> traction = new HashMap<String, List<TourBeans>>();

        for(RacingDepositBeans deposit : deposits) {

            // Only drive-out and drive-in deposits are considered. getTypeId must be non-null,
            // because equals is called on it.
            if(deposit.getTypeId().equals(CatalogDao.DEPOSIT_DRIVE_OUT)
                    || deposit.getTypeId().equals(CatalogDao.DEPOSIT_DRIVE_IN)) {

                try {
                    List<RacingDepositBeans> plannedTraction = new RacingDepositDaoImpl(this).findTraction(mEnvironment, deposit);

                    List<TourBeans> tours = new LinkedList<TourBeans>();

                    for (RacingDepositBeans tractionDeposit : plannedTraction) {

                        // Looks up the active tour of the traction's racing for the logged-in
                        // driver. The racing id is turned into the string key that findActive
                        // takes.
                        TourBeans tour = new TourDaoImpl(this).findActive(mEnvironment, String.valueOf(tractionDeposit.getRacingId()), mEnvironment.getDriver().getServerPK());
                        if (tour != null) {
                            // The extra deposit carries the traction's scheduled time into the
                            // returned tour's deposit list so the adapter can show it.
                            TourDepositBeans tourdepositTraction = new TourDepositBeans();
                            tourdepositTraction.setScheduleTime(tractionDeposit.getScheduleTime());
                            tourdepositTraction.setComment("Ceci est un hack");
                            tour.getDepositList().add(tourdepositTraction);
                            tours.add(tour);
                        }
                    }
                    // Deposits with no active traction tour get no map entry at all, rather than
                    // an empty list.
                    if(!tours.isEmpty()) {
                        // Two deposits with the same enterprise PK share one key, so the later one
                        // replaces the earlier entry.
                        traction.put(deposit.getDeposit().getServerPK(), tours);
                    }
                } catch(DaoException e) {
                    // A database failure is recorded and skips only this deposit; the loop carries
                    // on with the others.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
        return traction;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            backAction();
        }

        // Every menu item is reported as handled, so none reaches the default handling.
        return true;
    }

    @Override
    public void onBackPressed() {
        // super is not called; backAction sets the result and finishes the activity instead.
        backAction();
    }

    private void backAction() {
        Bundle bundle = new Bundle();
        // The delivery racing refreshed on this screen is returned to the caller, possibly null,
        // under the same key that newInstance used.
        bundle.putSerializable(InformationActivity.EXTRA_RACING_DEPOSIT_DELIVERY, mRacingDepositDelivery);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onRefresh() {
        // Each refresh starts a new task keyed by the tour's racing PK.
        new InformationTask(this, mEnvironment).execute(mTour.getRacingPK());
    }

    /**
     * Builds the launch intent. racingDepositDelivery may be null, because onCreate only uses it
     * when it is present.
     */
    public static Intent newInstance(Context context, TourBeans tour, RacingBeans racingDepositDelivery) {
        Intent intent = new Intent(context, InformationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_TOUR, tour);
        bundle.putSerializable(EXTRA_RACING_DEPOSIT_DELIVERY, racingDepositDelivery);
        intent.putExtras(bundle);
        return intent;
    }

    private void call(String numberPhone) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            // The number goes into a tel: URI, so "0123456789" becomes "tel:0123456789".
            // ACTION_CALL dials directly, which is why CALL_PHONE is checked first.
            intent.setData(Uri.parse(String.format("tel:%s", numberPhone)));
            startActivity(intent);
        }
    }

    /**
     * Request permission to call phone.
     */
    private void requestCallPhonePermission() {
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CALL_PHONE)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // Display a SnackBar with a button to request the missing permission.

            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.permission_label_phone_rationale,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the same request code as the direct request, so both paths end in
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(InformationActivity.this,
                            PERMISSION_CALL_PHONE,
                            REQUEST_CALL_PHONE);
                }
            });
            snackbar.setActionTextColor(Color.WHITE);

            // Color the snackbar
            View snackbarLayout = snackbar.getView();
            // The snackbar background uses the app's primary color, and the action and message
            // texts are set to white against it.
            snackbarLayout.setBackgroundColor(getResources().getColor(R.color.primary));

            // Change snackbar text color
            TextView textView = snackbarLayout.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);

            snackbar.show();
        } else {
            // Call phone permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},
                    REQUEST_CALL_PHONE);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // An interrupted permission dialog delivers empty results, and then nothing is redrawn.
        if (grantResults.length == 0) {
            // No result from permission
            return;
        }

        if (requestCode == REQUEST_CALL_PHONE) {
            // Rows are redrawn after either answer; grantResults is not inspected here.
            mAdapter.notifyDataSetChanged();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore both values after the activity is recreated.
        outState.putSerializable(EXTRA_TOUR, mTour);
        outState.putSerializable(EXTRA_RACING_DEPOSIT_DELIVERY, mRacingDepositDelivery);
    }

    @Override
    protected void onTourReceive(TourBeans tour) {
        super.onTourReceive(tour);
        // Only updates for the tour on screen are merged into it. The menu is rebuilt, but the
        // adapter is not notified here.
        if(mTour.getId() == tour.getId()) {
            mTour.merge(tour);
            invalidateOptionsMenu();
        }
    }
}
