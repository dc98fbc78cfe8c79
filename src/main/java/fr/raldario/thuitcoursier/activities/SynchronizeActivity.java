/*
 * Shows the tours passed in the launching intent and synchronizes them on demand, one at a time.
 * The list comes from the intent extra or, after recreation, from saved state, and is saved back
 * as an ArrayList. synchronize chains TourSync calls through a single callback: each step writes
 * the handled tour back into the list through a shared ListIterator and starts the next, and the
 * last step refreshes the adapter and stops the button's spinning animation. mSyncRunning blocks a
 * second chain while one is in progress.
 */
package fr.raldario.thuitcoursier.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.activities.adapter.SynchronizeAdapter;
import fr.raldario.thuitcoursier.tour.TourSync;
import fr.raldario.thuitcoursier.tour.TourSyncCallback;
import fr.raldario.thuitcoursier.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

public class SynchronizeActivity extends ThuitCoursierActivity
{
    public static final String EXTRA_TOURS = "fr.raldario.thuitcoursier.activities.SynchronizeActivity.tours";

    private SynchronizeAdapter mAdapter;
    /**
     * Passed to the adapter and walked by the sync chain's iterator.
     */
    private List<TourBeans> mTours;

    private FloatingActionButton mSync;
    /**
     * Set when a chain starts and cleared when it ends or finds nothing to sync; taps in between
     * are ignored.
     */
    private boolean mSyncRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_synchronize);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView recyclerView = findViewById(R.id.synchronize_list);
        mSync = findViewById(R.id.synchronize_sync);
        Bundle extras = getIntent().getExtras();
        if(savedInstanceState != null) {
            // After recreation the saved state takes precedence over the launching intent, so
            // tours updated by a sync survive.
            extras = savedInstanceState;
        }
        //noinspection unchecked
        mTours = extras.containsKey(EXTRA_TOURS) ? (List<TourBeans>) extras.get(EXTRA_TOURS) : new ArrayList<>();

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        float space = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        recyclerView.addItemDecoration(new SpaceItemDecoration(0, (int) space, 0, 0));

        mAdapter = new SynchronizeAdapter(this, mEnvironment);
        mAdapter.setTours(mTours);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }
        // Every item is reported as handled; home finishes the screen through onBackPressed.
        return true;
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Copied into an ArrayList so a Serializable list is stored whatever List type mTours is.
        outState.putSerializable(EXTRA_TOURS, new ArrayList<>(mTours));
    }

    /**
     * A tap while idle starts the chain; the rotation turns 0 to -360 degrees every 1000 ms and
     * repeats until cleared.
     */
    public void synchronize(View v)
    {
        Logger.log(LogLevel.INFO, this, mEnvironment, "Synchro manuelle", getClass(), "synchronize");
        if(!mSyncRunning) {
            RotateAnimation rotate = new RotateAnimation(0, -360, v.getPivotX(), v.getPivotY());
            rotate.setDuration(1000);
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setRepeatMode(Animation.RESTART);
            rotate.setFillAfter(true);
            mSync.startAnimation(rotate);

            mSyncRunning = true;
            // One fail-fast iterator is shared by all callbacks, so the list must not change
            // elsewhere while the chain runs, or its next use throws
            // ConcurrentModificationException.
            final ListIterator<TourBeans> iterator = mTours.listIterator();
            // A holder is needed because the anonymous callback can only capture effectively final
            // locals, yet the current tour changes at each step.
            final TourBeansHolder holder = new TourBeansHolder();
            // tours are synchronized one after the other, each callback starting the next one
            final TourSyncCallback tourSyncCallback = new TourSyncCallback() {
                @Override
                public void success(TourBeans tour)
                {
                    TourBeans currentTour = holder.getTour();
                    // The current tour takes in the received version, then is put back at the
                    // cursor: remove drops the element last returned by next and add inserts it at
                    // that same spot, leaving the cursor before the following tour.
                    currentTour.merge(tour);
                    iterator.remove();
                    iterator.add(currentTour);
                    if (iterator.hasNext()) {
                        TourBeans nextTour = iterator.next();
                        holder.setTour(nextTour);
                        synchronizeTour(nextTour, this);
                    }
                    else {
                        // The adapter is refreshed only once, after the last tour.
                        mAdapter.notifyDataSetChanged();
                        mSyncRunning = false;
                        mSync.clearAnimation();
                    }
                }

                @Override
                public void fail(Exception e)
                {
                    // On failure the tour is written back unchanged and the chain still goes on,
                    // so one failing tour does not stop the rest.
                    TourBeans currentTour = holder.getTour();
                    iterator.remove();
                    iterator.add(currentTour);
                    if (iterator.hasNext()) {
                        TourBeans nextTour = iterator.next();
                        holder.setTour(nextTour);
                        synchronizeTour(nextTour, this);
                    }
                    else {
                        mAdapter.notifyDataSetChanged();
                        mSyncRunning = false;
                        mSync.clearAnimation();
                    }
                }
            };

            if (iterator.hasNext()) {
                TourBeans tour = iterator.next();
                holder.setTour(tour);
                synchronizeTour(tour, tourSyncCallback);
            } else {
                // An empty list ends at once: the flag is reset and the animation cleared.
                mSyncRunning = false;
                mSync.clearAnimation();
            }
        }
    }

    /**
     * Synchronized on the activity, so two threads cannot enter TourSync.synchronize through it at
     * the same time.
     */
    private synchronized void synchronizeTour(TourBeans tour, TourSyncCallback callback)
    {
        TourSync.synchronize(this, mEnvironment, tour, callback);
    }

    @Override
    protected void onTourReceive(TourBeans receivedTour)
    {
        super.onTourReceive(receivedTour);
    }

    private void showWarning(String text)
    {
        showSnackbar(text, getResources().getColor(R.color.primary));
    }

    /**
     * Omitting null tours leaves no tour extra, so onCreate then starts with an empty list.
     */
    public static Intent newInstance(Context context, Collection<TourBeans> tours)
    {
        Intent intent = new Intent(context, SynchronizeActivity.class);
        //on place les tours uniquement s'ils ne sont pas null
        Bundle extras = new Bundle();
        if(tours != null) {
            // Copied into an ArrayList because putSerializable needs a Serializable value and a
            // Collection need not be one.
            extras.putSerializable(EXTRA_TOURS, new ArrayList<>(tours));
        }
        intent.putExtras(extras);
        return intent;
    }

    @Override
    protected void onHttpStatusOffLine()
    {
        super.onHttpStatusOffLine();
        // Going offline shows the tour sync warning string in a snackbar in the primary colour.
        showWarning(getString(R.string.tour_warning_sync));
    }

    /**
     * Mutable box for the tour being synchronized, read and replaced by the callback at each step.
     */
    private class TourBeansHolder {
        private TourBeans mTour;

        public TourBeans getTour()
        {
            return mTour;
        }

        public void setTour(TourBeans tour)
        {
            mTour = tour;
        }
    }
}
