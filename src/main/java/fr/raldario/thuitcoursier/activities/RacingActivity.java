/*
 * Lists the current driver's racings and lets the driver pick one to start a tour. The list is
 * filled from the local store in onCreate, then RacingTask, started at once and on every
 * swipe-to-refresh, calls the REST racing DAO and re-reads the local store in the background.
 * Picking a racing builds a tour through TourFactory, opens TourActivity and closes this screen.
 * The filter item opens RacingFilterActivty for a result, and a RESULT_OK answer reloads the list.
 * The sync item is shown only while unsynchronized tours exist, and back or the disconnect item
 * asks for confirmation through DisconnectDialog before finishing.
 */
package fr.raldario.thuitcoursier.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.dao.rest.utils.DisableException;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.dao.sql.RacingDaoImpl;
import fr.raldario.thuit_core.dao.sql.TourDaoImpl;
import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.activities.adapter.RacingAdapter;
import fr.raldario.thuitcoursier.activities.dialog.DisconnectDialog;
import fr.raldario.thuitcoursier.environment.Environment;
import fr.raldario.thuitcoursier.tour.TourFactory;
import fr.raldario.thuitcoursier.util.PadAsyncTask;
import fr.raldario.thuitcoursier.util.SelectedListener;
import fr.raldario.thuitcoursier.util.SpaceItemDecoration;

import java.util.List;

public class RacingActivity extends ThuitCoursierActivity implements SwipeRefreshLayout.OnRefreshListener,
                                                                     DisconnectDialog.DisconnectDialogListener
{
    /**
     * Adapter shared by onCreate, onActivityResult and RacingTask; each of them replaces the whole
     * racing list through setRacings.
     */
    private RacingAdapter mAdapter;
    private SwipeRefreshLayout mSwipeLayout;

    /**
     * Item click handler passed to the adapter; the clicked object is cast to RacingBeans, so the
     * adapter must hand over RacingBeans items.
     */
    private SelectedListener mSelectedListener = new SelectedListener()
    {
        @Override
        public void onSelectedItem(Context context, Environment environment, View v, int position, Object object)
        {
            // The tour is created for the environment's driver, and finishing afterwards takes the
            // racing list off the back stack, so leaving TourActivity does not come back here.
            context.startActivity(TourActivity.newInstance(context, TourFactory.create(context, environment, (RacingBeans) object, environment.getDriver())));
            RacingActivity.this.finish();
        }

        @Override
        public boolean onLongPressItem(Context context, Environment environment, View v, int position, Object object)
        {
            // Returning false leaves the long press unconsumed; no action is tied to it.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_racing);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        mSwipeLayout = findViewById(R.id.racing_swipe_container);
        RecyclerView recyclerView = findViewById(R.id.racing_list);

        mSwipeLayout.setOnRefreshListener(this);
        // The spinner starts hidden even though a refresh task is launched below, so only a user
        // swipe shows it; every RacingTask outcome hides it again.
        mSwipeLayout.setRefreshing(false);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // 10 dp converted to pixels for the screen density, for instance 20 px at density 2.0; the
        // cast to int drops any fraction.
        float space = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        recyclerView.addItemDecoration(new SpaceItemDecoration(0, (int) space, 0, 0));
        recyclerView.setAdapter(mAdapter = new RacingAdapter(this, mEnvironment));

        RacingDaoImpl dao = new RacingDaoImpl(this);
        // Local data is shown immediately, so the screen is populated before the background
        // refresh returns.
        List<RacingBeans> racings = dao.findByDriver(mEnvironment, mEnvironment.getDriver().getServerPK());
        mAdapter.setRacings(racings);
        mAdapter.setSelectedListener(mSelectedListener);

        RacingTask task = new RacingTask(this, mEnvironment);
        task.execute();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Rebuilds the menu each time the screen comes back, for instance from
        // SynchronizeActivity, so the sync item reflects the tours still unsynchronized.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_racing, menu);

        try {
            TourDaoImpl tourDao = new TourDaoImpl(this);
            // The sync item stays visible unless this query succeeds with an empty list; on a DAO
            // failure it stays shown and the error goes to Crashlytics.
            List<TourBeans> tours = tourDao.findUnsynchronized(mEnvironment, mEnvironment.getDriver().getServerPK());
            MenuItem menuItem = menu.findItem(R.id.action_sync);
            if (tours.isEmpty()) {
                menuItem.setVisible(false);
            }
        }
        catch (DaoException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_filter) {
            // The request code must match the check in onActivityResult.
            startActivityForResult(RacingFilterActivty.newInstance(this), RacingFilterActivty.RACING_FILTER_REQUEST_CODE);
            return true;
        }
        else if (id == R.id.action_sync) {
            TourDaoImpl tourDao = new TourDaoImpl(this);
            // The unsynchronized tours are queried again at click time rather than reused from
            // menu creation, so SynchronizeActivity gets the current list.
            List<TourBeans> tours = tourDao.findUnsynchronized(mEnvironment, mEnvironment.getDriver().getServerPK());
            startActivity(SynchronizeActivity.newInstance(this, tours));
            return true;
        }
        else if (id == R.id.action_deco) {
            DisconnectDialog dialog = DisconnectDialog.newInstance();
            // Disconnection is confirmed through the dialog; this activity's listener method,
            // disconnect, finishes the screen.
            dialog.show(getFragmentManager(), null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onTourReceive(TourBeans receivedTour)
    {
        super.onTourReceive(receivedTour);
        // A received tour can change the set of unsynchronized tours, so the menu is rebuilt to
        // show or hide the sync item.
        invalidateOptionsMenu();
    }

    public static Intent newInstance(Context context)
    {
        return new Intent(context, RacingActivity.class);
    }

    @Override
    public void onBackPressed()
    {
        // Back does not close the screen directly; it asks for disconnection exactly like the
        // action item.
        DisconnectDialog dialog = DisconnectDialog.newInstance();
        dialog.show(getFragmentManager(), null);
    }

    @Override
    public void onRefresh()
    {
        // A new task runs for each swipe; the layout is already showing its spinner, which the
        // task's callbacks hide.
        RacingTask task = new RacingTask(this, mEnvironment);
        task.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The local racing list is re-read whenever the filter screen answers RESULT_OK, which it
        // does on every back press.
        if (resultCode == RESULT_OK && requestCode == RacingFilterActivty.RACING_FILTER_REQUEST_CODE) {
            try {
                RacingDaoImpl dao = new RacingDaoImpl(this);
                List<RacingBeans> racings = dao.findByDriver(mEnvironment, mEnvironment.getDriver().getServerPK());
                mAdapter.setRacings(racings);
            } catch (DaoException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Background refresh of the racing list; each callback stops the refresh spinner, and all
     * except onFailExecute then delegate to the base class handling.
     */
    private class RacingTask extends PadAsyncTask<Void, List<RacingBeans>, List<RacingBeans>>
    {
        private RacingTask(Context context, Environment environment)
        {
            super(context, environment);
        }

        @Override
        protected List<RacingBeans> doIt(Void... params) throws DaoException, LoginException, UpdateException, ResetException
        {
            // Stays null when a DaoException is caught below, so onSuccessExecute then receives
            // null.
            List<RacingBeans> racings = null;
            try {
                fr.raldario.thuit_core.dao.rest.RacingDaoImpl dao = new fr.raldario.thuit_core.dao.rest.RacingDaoImpl(getContext());
                // The return value of the server call is not used; the list passed on is read back
                // from the local store right after.
                dao.findByType(RacingActivity.this.mEnvironment, RacingBeans.ENTITY_TYPE_RACING_COURIER);

                RacingDaoImpl daoImpl = new RacingDaoImpl(getContext());
                racings = daoImpl.findByDriver(RacingActivity.this.mEnvironment, RacingActivity.this.mEnvironment.getDriver().getServerPK());
            }
            catch (DaoException ignored) {
                /*NOP*/
            }

            return racings;
        }

        @Override
        protected void onSuccessExecute(List<RacingBeans> result)
        {
            // A null or empty result keeps the list already displayed instead of clearing it.
            if (result != null && !result.isEmpty()) {
                mAdapter.setRacings(result);
            }
            mSwipeLayout.setRefreshing(false);
        }

        @Override
        protected void onFailExecute(Exception e)
        {
            mSwipeLayout.setRefreshing(false);
        }

        @Override
        protected void onLoginFailExecute(LoginException e)
        {
            mSwipeLayout.setRefreshing(false);
            super.onLoginFailExecute(e);
        }

        @Override
        protected void onUpdateException(UpdateException e)
        {
            mSwipeLayout.setRefreshing(false);
            super.onUpdateException(e);
        }

        @Override
        protected void onResetException(ResetException e)
        {
            mSwipeLayout.setRefreshing(false);
            super.onResetException(e);
        }

        @Override
        protected void onDisableException(DisableException e)
        {
            mSwipeLayout.setRefreshing(false);
            super.onDisableException(e);
        }
    }

    @Override
    public void disconnect(DisconnectDialog dialog)
    {
        // A confirmed disconnection only closes this activity.
        finish();
    }
}
