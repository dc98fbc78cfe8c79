/*
 * Shows one deposit of a tour. The title is the enterprise found by the deposit's server key, and
 * the screen shows how many tour bags belong to this deposit out of all bags, the container count,
 * and a horizontal list of containers whose bags can be selected and deleted. State comes from the
 * launch intent built by newInstance or from the saved instance state. It is rebuilt the same way
 * when a scan broadcast carrying a deposit arrives while the activity is resumed. Bag deletions
 * and unknown-bag changes are applied to the local deposit and then broadcast inside the app
 * package as ACTION_BAG and ACTION_BAG_UNKNOWN.
 */
package fr.raldario.thuitcoursier.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.ContenerBeans;
import fr.raldario.thuit_core.beans.TourBagBeans;
import fr.raldario.thuit_core.beans.TourContenerBeans;
import fr.raldario.thuit_core.beans.TourDepositBeans;
import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.activities.adapter.TourDepositHistoricAdapter;
import fr.raldario.thuitcoursier.environment.Environment;
import fr.raldario.thuitcoursier.tour.TourContenerFactory;
import fr.raldario.thuitcoursier.util.SelectedListener;
import fr.raldario.thuitcoursier.util.SpaceItemDecoration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TourDepositHistoricActivity extends ThuitCoursierActivity {

    /**
     * Action of the broadcast sent after a deletion; the removed bags travel under
     * TourActivity.EXTRA_BAG.
     */
    public static final String ACTION_BAG = "fr.raldario.thuitcoursier.activities.TourActivity.BagAction";
    /**
     * Action of the broadcast sent on each unknown-bag change; TourActivity.EXTRA_BAG_UNKNOWN_ADD
     * is true for an increment and false for a decrement.
     */
    public static final String ACTION_BAG_UNKNOWN = "fr.raldario.thuitcoursier.activities.TourActivity.BagUnknownAction";

    public static final String EXTRA_TOUR_DEPOSIT =
            "fr.raldario.thuitcoursier.activities.TourDepositHistoricActivity.tourDeposit";
    /**
     * Key for the deposit nature, which is compared with CatalogDao.DEPOSIT_COLLECTOR to decide
     * whether the unknown-bag controls are shown.
     */
    public static final String EXTRA_TOUR_DEPOSIT_NATURE =
            "fr.raldario.thuitcoursier.activities.TourDepositHistoricActivity.tourDepositNaate";
    public static final String EXTRA_TOUR_SHOW_UNKNOWN_BAG =
            "fr.raldario.thuitcoursier.activities.TourDepositHistoricActivity.showUnknownBag";

    private TourDepositHistoricAdapter mAdapter;
    private TourDepositBeans mTourDeposit;
    private RecyclerView mRecyclerView;
    /**
     * Number of tour bags whose deposit collect order equals this deposit's collect order. It is
     * the numerator of the bag label and is lowered by deletions.
     */
    private int mBagInProgress;
    private Long mTourDepositNature;
    private TextView mTextContenerNumber;
    private TextView mTextUnknownBagNumber;
    private TextView mTextBagNumber;
    /**
     * Assigned in onCreateOptionsMenu and null before that; the selection listener reads it to
     * toggle the delete action.
     */
    private Menu mMenu;
    private RelativeLayout mUnknowBagLayout;
    /**
     * Read with getBoolean, so it is false when the extra is missing.
     */
    private Boolean mShowUnknownBag;
    private Button mAddButton;
    private Button mRemoveButton;
    /**
     * A click toggles the bag's membership in the adapter's selection list. The delete action is
     * then shown only while the selection is non-empty, and only the clicked item is redrawn.
     */
    private SelectedListener mSelectedListener = new SelectedListener() {
        @Override
        public void onSelectedItem(Context context, Environment environment, View view, int position, Object clickedItem) {
            TourBagBeans tourBag = (TourBagBeans) clickedItem;
            if (mAdapter.getSelectedBags().contains(tourBag)) {
                    mAdapter.getSelectedBags().remove(tourBag);
            } else {
                mAdapter.getSelectedBags().add(tourBag);
            }
            MenuItem menuItem = mMenu.findItem(R.id.action_delete);
            if (mAdapter.getSelectedBags().isEmpty()) {
                menuItem.setVisible(false);
            } else {
                menuItem.setVisible(true);
            }
            mAdapter.notifyItemChanged(position);
        }

        // Long presses are not consumed, so they fall through to normal handling.
        @Override
        public boolean onLongPressItem(Context context, Environment environment, View view, int position, Object clickedItem) {

            return false;
        }
    };

    /**
     * Handles TourActivity.ACTION_SCAN while resumed by repeating the onCreate setup with the
     * deposit from the intent. The nature is replaced before the null check, so an intent without
     * a deposit still resets it, to 0 when that extra is absent.
     */
    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TourDepositBeans deposit =
                    (TourDepositBeans) intent.getSerializableExtra(TourDepositHistoricActivity.EXTRA_TOUR_DEPOSIT);
            mTourDepositNature =
                    intent.getLongExtra(TourDepositHistoricActivity.EXTRA_TOUR_DEPOSIT_NATURE, 0L);

            if (deposit != null) {
                mTourDeposit = deposit;
                EnterpriseBeans enterprise = null;
                // A DAO failure is reported to Crashlytics and the current title is kept.
                try {
                    enterprise = new EnterpriseDaoImpl(context).findByServerPK(mEnvironment, mTourDeposit.getDepositPK());
                } catch (DaoException daoEx) {
                    FirebaseCrashlytics.getInstance().recordException(daoEx);
                }
                if (enterprise != null) {
                    setTitle(enterprise.getName());
                }
                // For example, with 5 tour bags of which 3 have this deposit's collect order and
                // one of those 3 has no container, bagCount ends at 3, noContener is true, and the
                // label reads 3/ followed by the plural for 5.
                int bagCount = 0;
                boolean noContener = false;
                for (TourBagBeans bag : mTourDeposit.getTour().getBagList()) {
                    if (bag.getDepositCollectOrder().equals(mTourDeposit.getCollectOrder())) {
                        if (bag.getContenerPK() == null) {
                            noContener = true;
                        }
                        bagCount++;
                    }
                }
                mBagInProgress = bagCount;
                // getQuantityString picks the plural form from the first count and formats the
                // second into it.
                mTextContenerNumber.setText(getResources().getQuantityString(
                        R.plurals.tourhistoricdeposit_label_contener_number,
                        mTourDeposit.getTour().getContenerList().size(), mTourDeposit.getTour().getContenerList().size()));

                mTextBagNumber.setText(bagCount + "/" + getResources().getQuantityString(
                        R.plurals.tour_label_bag,
                        mTourDeposit.getTour().getBagList().size(),
                        mTourDeposit.getTour().getBagList().size()));
                // Collector deposits get the unknown-bag count and the plus and minus buttons.
                // Other deposits hide them as INVISIBLE, which keeps their layout space.
                if (mTourDepositNature.equals(CatalogDao.DEPOSIT_COLLECTOR)) {
                    mTextUnknownBagNumber.setVisibility(View.VISIBLE);
                    mAddButton.setVisibility(View.VISIBLE);
                    mRemoveButton.setVisibility(View.VISIBLE);
                    mTextUnknownBagNumber.setText(getResources().getQuantityString(
                            R.plurals.tourhistoricdeposit_label_unknown_bag_number,
                            mTourDeposit.getUnknownBagNumber(),
                            mTourDeposit.getUnknownBagNumber()));

                } else {
                    mTextUnknownBagNumber.setVisibility(View.INVISIBLE);
                    mAddButton.setVisibility(View.INVISIBLE);
                    mRemoveButton.setVisibility(View.INVISIBLE);
                }
                // A new adapter is created, so any selection made before the scan is dropped; it
                // gets the same selected listener as the first one.
                mAdapter = new TourDepositHistoricAdapter(context, mEnvironment, mTourDeposit);
                mRecyclerView.setAdapter(mAdapter);
                mAdapter.setSelectedListener(mSelectedListener);
                // Copied so that inserting the placeholder does not change the tour's own
                // container list.
                List<TourContenerBeans> conteners = new ArrayList<>(mTourDeposit.getTour().getContenerList());
                if (noContener) {
                    // Placeholder container for bags not yet assigned to a container
                    ContenerBeans contener = new ContenerBeans();
                    // Inserted at index 0 so the unassigned bags appear first in the list.
                    conteners.add(0, TourContenerFactory.create(context, mEnvironment, mTourDeposit.getTour(), contener));
                }
                mAdapter.setTourConteners(conteners);
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour_deposit_historic);
        mRecyclerView = findViewById(R.id.tourdeposit_list);

        Bundle extras = getIntent().getExtras();
        // Saved state takes precedence over the launch extras, so deletions and unknown-bag
        // changes made here survive recreation.
        Bundle bundle = (savedInstanceState == null) ? extras : savedInstanceState;

        mUnknowBagLayout = findViewById(R.id.tourdeposit_unknown_bag);
        mTextContenerNumber = findViewById(R.id.tourdeposit_contenant_number);
        mTextBagNumber = findViewById(R.id.tourdeposit_bag_number);
        mTextUnknownBagNumber = findViewById(R.id.tourdeposit_unknown_bag_number);
        mAddButton = findViewById(R.id.tourdeposit_plus_bag_unknown);
        mRemoveButton = findViewById(R.id.tourdeposit_remove_bag_unknown);

        mTourDeposit =
                (TourDepositBeans)bundle.get(TourDepositHistoricActivity.EXTRA_TOUR_DEPOSIT);
        mTourDepositNature =
                bundle.getLong(TourDepositHistoricActivity.EXTRA_TOUR_DEPOSIT_NATURE);
        mShowUnknownBag =
                bundle.getBoolean(TourDepositHistoricActivity.EXTRA_TOUR_SHOW_UNKNOWN_BAG);
        // mEnvironment is already set by super.onCreate at this point.
        EnterpriseBeans enterprise = new EnterpriseDaoImpl(this).findByServerPK(mEnvironment, mTourDeposit.getDepositPK());
        if (enterprise != null) {
            setTitle(enterprise.getName());
        }
        // Same per-deposit count as in the scan receiver, kept in a field so that deletions can
        // decrement it.
        mBagInProgress = 0;
        boolean noContener = false;

        for (TourBagBeans bag : mTourDeposit.getTour().getBagList()) {
            if (bag.getDepositCollectOrder().equals(mTourDeposit.getCollectOrder())) {
                if (bag.getContenerPK() == null) {
                    noContener = true;
                }
                mBagInProgress++;
            }
        }
        mTextContenerNumber.setText(getResources().getQuantityString(
                R.plurals.tourhistoricdeposit_label_contener_number,
                mTourDeposit.getTour().getContenerList().size(), mTourDeposit.getTour().getContenerList().size()));

        mTextBagNumber.setText(mBagInProgress + "/" + getResources().getQuantityString(
                R.plurals.tour_label_bag,
                mTourDeposit.getTour().getBagList().size(),
                mTourDeposit.getTour().getBagList().size()));
        if (mTourDepositNature.equals(CatalogDao.DEPOSIT_COLLECTOR)) {
            mTextUnknownBagNumber.setVisibility(View.VISIBLE);
            mAddButton.setVisibility(View.VISIBLE);
            mRemoveButton.setVisibility(View.VISIBLE);
            mTextUnknownBagNumber.setText(getResources().getQuantityString(
                    R.plurals.tourhistoricdeposit_label_unknown_bag_number,
                    mTourDeposit.getUnknownBagNumber(),
                    mTourDeposit.getUnknownBagNumber()));
        } else {
            mTextUnknownBagNumber.setVisibility(View.INVISIBLE);
            mAddButton.setVisibility(View.INVISIBLE);
            mRemoveButton.setVisibility(View.INVISIBLE);
        }
        // A false flag removes the whole unknown-bag block with GONE, unlike the nature check
        // above, which only makes its views invisible.
        if (!mShowUnknownBag) {
            mUnknowBagLayout.setVisibility(View.GONE);
        }


        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // 10 dp converted to pixels for the item spacing, for example 30 px at a display density
        // of 3.0.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(0, 0, 0, (int) px));
        mAdapter = new TourDepositHistoricAdapter(this, mEnvironment, mTourDeposit);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setSelectedListener(mSelectedListener);
        List<TourContenerBeans> conteners = new ArrayList<>(mTourDeposit.getTour().getContenerList());
        if (noContener) {
            // Placeholder container for bags not yet assigned to a container
            ContenerBeans contener = new ContenerBeans();
            conteners.add(0, TourContenerFactory.create(this, mEnvironment, mTourDeposit.getTour(), contener));
        }
        mAdapter.setTourConteners(conteners);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scans are received only while resumed; any scan broadcast while paused is not seen by
        // this screen.
        ContextCompat.registerReceiver(this, mScanReceiver,
                new IntentFilter(TourActivity.ACTION_SCAN),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mScanReceiver);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tour_deposit_historic, menu);
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any item not matched below is still reported as handled.
        switch (item.getItemId()) {

            case android.R.id.home:
                // Back is overridden below to simply finish.
                onBackPressed();
                return true;
            case R.id.action_delete:
                // Removes the selected bags from the tour's bag list in place; iterator.remove
                // avoids a ConcurrentModificationException during the loop.
                Iterator<TourBagBeans> iter = mTourDeposit.getTour().getBagList().iterator();
                while (iter.hasNext()) {
                    TourBagBeans bag = iter.next();
                    if (mAdapter.getSelectedBags().contains(bag)) {
                        iter.remove();
                    }
                }
                // For example, 4 bags in progress with 2 selected leaves 2.
                mBagInProgress = mBagInProgress - mAdapter.getSelectedBags().size();
                Intent intentBag = new Intent(TourDepositHistoricActivity.ACTION_BAG);
                intentBag.setPackage(getPackageName());
                // The adapter's selection list is sent as is and then replaced by a fresh empty
                // list rather than cleared.
                intentBag.putExtra(TourActivity.EXTRA_BAG,
                        (Serializable)mAdapter.getSelectedBags());
                sendBroadcast(intentBag);
                mAdapter.setSelectedBags(new ArrayList<TourBagBeans>());
                // The denominator now uses the shortened bag list, so the total drops along with
                // the count.
                mTextBagNumber.setText(mBagInProgress + "/" + getResources().getQuantityString(
                        R.plurals.tour_label_bag,
                        mTourDeposit.getTour().getBagList().size(),
                        mTourDeposit.getTour().getBagList().size()));
                mAdapter.notifyDataSetChanged();
                // The selection is now empty, so the delete action is hidden again.
                item.setVisible(false);
                return true;
        }
        return  true;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Builds the launch intent read by onCreate. putLong and putBoolean unbox their arguments, so
     * a null tourDepositNature or showUnknownBag throws NullPointerException.
     */
    public static Intent newInstance(Context context,
                                     TourDepositBeans tourDeposit,
                                     Long tourDepositNature,
                                     Boolean showUnknownBag) {
        Intent intent = new Intent(context, TourDepositHistoricActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(TourDepositHistoricActivity.EXTRA_TOUR_DEPOSIT, tourDeposit);
        bundle.putLong(TourDepositHistoricActivity.EXTRA_TOUR_DEPOSIT_NATURE, tourDepositNature);
        bundle.putBoolean(TourDepositHistoricActivity.EXTRA_TOUR_SHOW_UNKNOWN_BAG, showUnknownBag);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same keys as the launch extras, so onCreate can read either bundle the same way.
        outState.putSerializable(TourDepositHistoricActivity.EXTRA_TOUR_DEPOSIT, mTourDeposit);
        outState.putSerializable(TourDepositHistoricActivity.EXTRA_TOUR_DEPOSIT_NATURE, mTourDepositNature);
        outState.putSerializable(TourDepositHistoricActivity.EXTRA_TOUR_SHOW_UNKNOWN_BAG, mShowUnknownBag);
    }

    /**
     * Increments the deposit's unknown-bag count with no upper bound, refreshes the label and
     * broadcasts an add.
     */
    public void addUnknownBag(View view) {
        int unknowBag = mTourDeposit.getUnknownBagNumber();
        mTourDeposit.setUnknownBagNumber(unknowBag + 1);
        mTextUnknownBagNumber.setText(getResources().getQuantityString(
                R.plurals.tourhistoricdeposit_label_unknown_bag_number,
                mTourDeposit.getUnknownBagNumber(),
                mTourDeposit.getUnknownBagNumber()));
        Intent intentUnknownBag = new Intent(TourDepositHistoricActivity.ACTION_BAG_UNKNOWN);
        intentUnknownBag.setPackage(getPackageName());
        intentUnknownBag.putExtra(TourActivity.EXTRA_BAG_UNKNOWN_ADD, true);
        sendBroadcast(intentUnknownBag);
    }

    public void removeUnknownBag(View view) {
        int unknowBag = mTourDeposit.getUnknownBagNumber();
        // At zero nothing happens and nothing is broadcast, so the count never goes negative.
        if (unknowBag > 0) {
            mTourDeposit.setUnknownBagNumber(unknowBag - 1);
            mTextUnknownBagNumber.setText(getResources().getQuantityString(
                    R.plurals.tourhistoricdeposit_label_unknown_bag_number,
                    mTourDeposit.getUnknownBagNumber(),
                    mTourDeposit.getUnknownBagNumber()));
            Intent intentUnknownBag = new Intent(TourDepositHistoricActivity.ACTION_BAG_UNKNOWN);
            intentUnknownBag.setPackage(getPackageName());
            intentUnknownBag.putExtra(TourActivity.EXTRA_BAG_UNKNOWN_ADD, false);
            sendBroadcast(intentUnknownBag);
        }
    }
}
