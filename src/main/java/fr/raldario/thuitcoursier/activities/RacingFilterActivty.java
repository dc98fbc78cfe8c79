/*
 * Edits which courier racings are selected, keeping the choice as user keys whose form field is
 * the racing filter and whose data id is a racing's server PK. An empty selection is held by a
 * marker key with no data id: uncheck adds it when the last racing key goes, and check removes it
 * when a racing is added. On open, selected racings are moved to the top and init turns a key-less
 * user into one explicit key per racing. Tapping toggles one racing, the menu offers select-all or
 * select-none for the current state, and leaving saves the driver locally, pushes it to the server
 * in the background and returns RESULT_OK.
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

import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.DriverBeans;
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.dao.sql.DriverDaoImpl;
import fr.raldario.thuit_core.dao.sql.RacingDaoImpl;
import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.activities.adapter.RacingFilterAdapter;
import fr.raldario.thuitcoursier.environment.Environment;
import fr.raldario.thuitcoursier.util.PadAsyncTask;
import fr.raldario.thuitcoursier.util.SelectedListener;
import fr.raldario.thuitcoursier.util.SpaceItemDecoration;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.springframework.web.client.HttpStatusCodeException;

public class RacingFilterActivty extends ThuitCoursierActivity
{
    /*Ne pas changer la valeur */
    public static final int RACING_FILTER_REQUEST_CODE = 1;

    /**
     * Its item count is used by the menu logic as the number of racings shown.
     */
    private RacingFilterAdapter mAdapter;

    /**
     * Toggles the tapped racing in the user's keys, then refreshes that row and the menu.
     */
    private SelectedListener mSelectedListener = new SelectedListener()
    {
        @Override
        public void onSelectedItem(Context context, Environment environment, View v, int position, Object object)
        {
            RacingBeans racing = (RacingBeans) object;
            if (selected(racing)) {
                uncheck(racing);
            }
            else {
                check(racing);
            }
            // The user's sync flag is cleared after any change to its keys.
            mEnvironment.getUser().setSync(false);
            mAdapter.notifyItemChanged(position);

            // Rebuilt so the all/none item matches the new selection.
            invalidateOptionsMenu();
        }

        @Override
        public boolean onLongPressItem(Context context, Environment environment, View v, int position, Object object)
        {
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_racing_filter);

        RecyclerView recyclerView = findViewById(R.id.racing_filter_list);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        float space = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        recyclerView.addItemDecoration(new SpaceItemDecoration(0, (int) space, 0, 0));
        recyclerView.setAdapter(mAdapter = new RacingFilterAdapter(this, mEnvironment));

        try {
            RacingDaoImpl dao = new RacingDaoImpl(this);
            // Racings come from the local store by type; on a DAO failure the adapter gets no
            // list, but the click listener is still attached below.
            List<RacingBeans> racings = dao.findByType(mEnvironment, RacingBeans.ENTITY_TYPE_RACING_COURIER);
            // selected racings are moved to the top of the list
            int counter = 0;
            // Stable partition: each selected racing is removed and reinserted at counter, the end
            // of the selected block; counter never exceeds index, so unvisited items stay after
            // index. Example: [A, B*, C*] becomes [B, A, C] at index 1, then [B, C, A] at index 2.
            for (int index = 0; index < racings.size(); index++) {
                if (selected(racings.get(index))) {
                    racings.add(counter++, racings.remove(index));
                }
            }
            // Runs after sorting; on the first visit, with no racing key yet, every racing ends up
            // checked.
            init(racings);
            mAdapter.setRacings(racings);
        } catch (DaoException ignored) {}
        mAdapter.setSelectedListener(mSelectedListener);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        invalidateOptionsMenu();
    }

    /**
     * Does nothing when any racing key exists, the empty-selection marker included, so an explicit
     * empty choice is kept.
     */
    private void init(List<RacingBeans> racings)
    {
        if (getRacingUserKey().isEmpty()) {
            for (RacingBeans racing : racings) {
                check(racing);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_racing_filter, menu);

        List<UserKeyBeans> userKeys = getRacingUserKey();

        MenuItem allMenu = menu.findItem(R.id.action_all);
        MenuItem noneMenu = menu.findItem(R.id.action_none);

        // No racing key counts as everything selected, so only "none" is offered. The single key
        // without a data id counts as nothing selected.
        boolean all = userKeys.isEmpty()
                || (userKeys.size() >= mAdapter.getItemCount() && userKeys.get(0).getDataId() != null);
        // Example: three racings and three keys with data ids give true, so only "none" is shown;
        // the lone marker key gives false, so only "all" is shown. Only the number of keys is
        // compared, not which racings they name.
        allMenu.setVisible(!all);
        noneMenu.setVisible(all);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Up behaves like back, so the selection is saved and the result returned.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (id == R.id.action_all) {
            // After select-all or select-none the item still falls through to the superclass
            // handler, whose return value is used.
            all(true);
        }

        if (id == R.id.action_none) {
            all(false);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // The driver is saved locally first; a DAO failure is ignored and the server update below
        // still runs.
        try {
            DriverDaoImpl dao = new DriverDaoImpl(this);
            //noinspection ConstantConditions
            dao.save(mEnvironment, mEnvironment.getDriver());
        } catch (DaoException ignored) {}

        DriverSync driverSync = new DriverSync(this, mEnvironment);
        // The driver is passed as the task parameter and read as params[0] in doIt.
        driverSync.execute(mEnvironment.getDriver());

        Bundle extras = new Bundle();
        Intent intent = new Intent();
        intent.putExtras(extras);
        // RESULT_OK with the shared request code is what makes RacingActivity reload its list; the
        // bundle carries no data.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns a new LinkedList of the user's racing-filter keys, so removing from it leaves the
     * user's key list untouched; check therefore removes through getKeys() directly.
     */
    private List<UserKeyBeans> getRacingUserKey()
    {
        List<UserKeyBeans> racingKeys = new LinkedList<>();
        List<UserKeyBeans> userKeys = mEnvironment.getUser().getKeys();
        for (UserKeyBeans key : userKeys) {
            if (key.getFormFieldId().equals(RacingDaoImpl.FORM_FIELD_RACING_FILTER)) {
                racingKeys.add(key);
            }
        }
        return racingKeys;
    }

    /**
     * Matches by text: String.valueOf turns the marker key's null data id into "null", which
     * cannot equal a numeric server PK.
     */
    private boolean selected(RacingBeans racing)
    {
        List<UserKeyBeans> userKeys = mEnvironment.getUser().getKeys();
        for (UserKeyBeans key : userKeys) {
            if (key.getFormFieldId().equals(RacingDaoImpl.FORM_FIELD_RACING_FILTER)) {
                if (racing.getServerPK().equals(String.valueOf(key.getDataId()))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Applies one choice to every courier racing from the local store; unchecking all of them
     * leaves only the marker key, and checking the first one removes it.
     */
    private void all(boolean select)
    {
        try {
            RacingDaoImpl dao = new RacingDaoImpl(this);
            List<RacingBeans> racings = dao.findByType(mEnvironment, RacingBeans.ENTITY_TYPE_RACING_COURIER);
            for (RacingBeans racing : racings) {
                if (select) {
                    check(racing);
                }
                else {
                    uncheck(racing);
                }
            }
        }
        catch (DaoException ignored) {}

        // The whole list and the menu are refreshed, since every row may have changed.
        mAdapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    /**
     * Adds a key only when none exists for this racing, so repeated checks add no duplicates.
     */
    private void check(RacingBeans racing)
    {
        boolean found = false;

        List<UserKeyBeans> racingKeys = getRacingUserKey();
        for (UserKeyBeans key : racingKeys) {
            // Skips the marker key, whose null data id would fail on toString.
            if (key.getDataId() == null) continue;

            if (racing.getServerPK().equals(key.getDataId().toString())) {
                found = true;
                break;
            }
        }

        if (false == found) {
            // Drops the empty-selection marker when it is the only racing key; for example, keys
            // [marker] with racing "42" checked become [42].
            if(racingKeys.size() == 1) {
                UserKeyBeans userKey = racingKeys.get(0);
                if (userKey.getDataId() == null) {
                    mEnvironment.getUser().getKeys().remove(userKey);
                }
            }

            UserKeyBeans key = new UserKeyBeans();
            key.setUser(mEnvironment.getUser());
            // The racing's server PK, and the user's server PK below, must parse as long values,
            // or Long.valueOf throws NumberFormatException.
            key.setDataId(Long.valueOf(racing.getServerPK()));
            key.setUserId(Long.valueOf(mEnvironment.getUser().getServerPK()));
            key.setFormFieldId(RacingDaoImpl.FORM_FIELD_RACING_FILTER);    //TODO ne devrait pas être dans le code ?
            key.setTypeId(UserKeyBeans.KEY_TYP_NUM_LONG);

            mEnvironment.getUser().getKeys().add(key);
        }
    }

    /**
     * Removes every filter key for this racing, duplicates included, through the iterator so the
     * list can change while it is walked.
     */
    private void uncheck(RacingBeans racing)
    {
        List<UserKeyBeans> userKeys = mEnvironment.getUser().getKeys();
        Iterator<UserKeyBeans> i = userKeys.iterator();
        while (i.hasNext()) {
            UserKeyBeans key = i.next();
            if (key.getFormFieldId().equals(RacingDaoImpl.FORM_FIELD_RACING_FILTER)) {
                if (racing.getServerPK().equals(String.valueOf(key.getDataId()))) {
                    i.remove();
                }
            }
        }

        // With no racing key left, a key without data id is added so the empty selection is not
        // read as all selected by init or the menu.
        if (getRacingUserKey().isEmpty()) {
            UserKeyBeans key = new UserKeyBeans();
            key.setUser(mEnvironment.getUser());

            key.setUserId(Long.valueOf(mEnvironment.getUser().getServerPK()));
            key.setFormFieldId(RacingDaoImpl.FORM_FIELD_RACING_FILTER);    //TODO ne devrait pas être dans le code ?
            key.setTypeId(UserKeyBeans.KEY_TYP_NUM_LONG);

            mEnvironment.getUser().getKeys().add(key);
        }
    }

    public static Intent newInstance(Context context)
    {
        return new Intent(context, RacingFilterActivty.class);
    }

    /**
     * Background task that sends the driver to the server through the REST driver DAO.
     */
    private class DriverSync extends PadAsyncTask<DriverBeans, Void, Void>
    {
        DriverSync(Context context, Environment environment)
        {
            super(context, environment);
        }

        @Override
        protected Void doIt(DriverBeans... params) throws DaoException
        {
            try {
                fr.raldario.thuit_core.dao.rest.DriverDaoImpl rest = new fr.raldario.thuit_core.dao.rest.DriverDaoImpl(getContext());
                // HTTP status errors from the update are swallowed here; other exceptions leave
                // doIt.
                rest.update(getEnvironment(), params[0]);
            }
            catch (HttpStatusCodeException ignored) {}
            return null;
        }

        @Override
        protected void onFailExecute(Exception e)
        {
            // Only delegates to the base class failure handling.
            super.onFailExecute(e);
        }
    }
}
