/*
 * Keeps a count of bags, from 0 to 999, for each catalog in a map keyed by catalog server id, and
 * shows one editable row per catalog. The constructor seeds every catalog with 0. Rows then change
 * counts through the text field's watcher and the increment and decrement buttons, and all of
 * these go through setBagNumber for its range check. Callers read the result through getBagNumbers
 * or containBags, reset it with removeAllBagNumber, and lock editing with setEnabled.
 */
package fr.raldario.thuitcoursier.activities.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.environment.Environment;

import java.util.HashMap;
import java.util.List;

public class BagAdapter extends RecyclerView.Adapter<BagAdapter.BagViewHolder> {

    private final Context                  mContext;
    private final Environment              mEnvironment;
    private List<CatalogBeans>             mCatalogs;
    /**
     * Counts keyed by catalog server id. Only ids already present can be changed by addBagNumber
     * or by the row buttons, because both skip a null count.
     */
    private HashMap<Long, Integer>         mBagNumbers;
    private       boolean                  mEnabled = true;

    public BagAdapter(Context context, final Environment environment, List<CatalogBeans> pCatalogs) {
        mContext = context;
        mEnvironment = environment;
        mCatalogs = pCatalogs;
        mBagNumbers = new HashMap<>();
        // Seeding each catalog with 0 is what lets the buttons and addBagNumber act on it later.
        // Catalogs sharing a server id share one entry.
        for (CatalogBeans lCatalogBeans : mCatalogs) {
            mBagNumbers.put(lCatalogBeans.getServerId(), 0);
        }
    }

    @Override
    public BagViewHolder onCreateViewHolder(ViewGroup parent, int pViewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bag, parent, false);
        return new BagViewHolder(view);
    }

    public List<CatalogBeans> getCatalogs() {
        return mCatalogs;
    }

    /**
     * Returns the map instance itself, so a caller's changes to it are seen by the adapter, and
     * the adapter's changes are seen by the caller.
     */
    public HashMap<Long, Integer> getBagNumbers() {
        return mBagNumbers;
    }

    /**
     * Replaces the map without refreshing rows. A catalog missing from the new map shows "0", and
     * its buttons do nothing until it has an entry.
     */
    public void setBagNumbers(HashMap<Long, Integer> pBagNumbers) {
        mBagNumbers = pBagNumbers;
    }

    /**
     * Writes 0 only for the listed catalogs. Entries for other ids keep their values.
     */
    public void removeAllBagNumber() {
        for (CatalogBeans lCatalogBeans : mCatalogs) {
            mBagNumbers.put(lCatalogBeans.getServerId(), 0);
        }
        notifyDataSetChanged();
    }

    /**
     * An absent id reads as 0, so callers never get null.
     */
    public Integer getBagNumber(Long pCatalogServerId) {
        Integer lBagNumber = mBagNumbers.get(pCatalogServerId);
        if (lBagNumber == null) {
            lBagNumber = 0;
        }
        return lBagNumber;
    }

    /**
     * Increments only an existing count below 999, so 999 stays 999 and unknown ids are ignored.
     * The refresh runs in every case.
     */
    public void addBagNumber(Long pCatalogServerId) {
        Integer lBagNumber = mBagNumbers.get(pCatalogServerId);
        if ((lBagNumber != null) && (lBagNumber < 999)) {
            ++lBagNumber;
            mBagNumbers.put(pCatalogServerId, lBagNumber);
        }
        notifyDataSetChanged();
    }

    /**
     * Accepts only values from 0 to 999 inclusive and drops anything else, including null, without
     * refreshing rows. When an EditText is given, its setText fires the row watcher, which stores
     * the same value again. The watcher passes null here, so that second call does not repeat.
     */
    public void setBagNumber(Long pCatalogServerId, Integer pBagNumber, EditText pEditText) {
        if ((pBagNumber != null) && (pBagNumber >= 0) && (pBagNumber <= 999)) {
            mBagNumbers.put(pCatalogServerId, pBagNumber);
            if (pEditText != null) {
                pEditText.setText(String.valueOf(pBagNumber));
            }
        }
    }

    public boolean containBags() {
        boolean lHasBags = false;
        for (CatalogBeans lCatalogBeans : mCatalogs) {
            Integer lBagNumber = mBagNumbers.get(lCatalogBeans.getServerId());
            if ((lBagNumber != null) && (lBagNumber > 0)) {
                lHasBags = true;
                break;
            }
        }
        return lHasBags;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean pEnabled) {
        mEnabled = pEnabled;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(BagViewHolder vh, int pPosition) {
        final CatalogBeans lCatalogBeans = mCatalogs.get(pPosition);

        // While disabled, the field and the label are disabled and both buttons are removed from
        // the layout with GONE.
        vh.bagNumberEdit.setEnabled(mEnabled);
        vh.bagLabel.setEnabled(mEnabled);
        if (mEnabled == true) {
            vh.bagAdd.setVisibility(View.VISIBLE);
            vh.bagRemove.setVisibility(View.VISIBLE);
        } else {
            vh.bagAdd.setVisibility(View.GONE);
            vh.bagRemove.setVisibility(View.GONE);
        }

        // A count that is not in the map shows as "0".
        Integer lBagNumber = mBagNumbers.get(lCatalogBeans.getServerId());
        String lBagNumberText = "0";
        if (lBagNumber != null) {
            lBagNumberText = lBagNumber.toString();
        }
        // The row's watcher of its previous catalog goes first, so this setText writes no count.
        vh.bagNumberEdit.removeTextChangedListener(vh.bagWatcher);
        vh.bagNumberEdit.setText(lBagNumberText);
        vh.bagLabel.setText(lCatalogBeans.getLabel());
        // The watcher captures this row's catalog and is kept on the holder so the next bind can
        // detach it. Empty text is skipped, so clearing the field keeps the last stored count.
        // Typing 1000 is refused by setBagNumber, and the map keeps its old value.
        vh.bagWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().isEmpty()) {
                    setBagNumber(lCatalogBeans.getServerId(), Integer.valueOf(s.toString()), null);
                }
            }
        };
        vh.bagNumberEdit.addTextChangedListener(vh.bagWatcher);
        // Reads the stored count, not the field text. At 999 the increment gives 1000, which
        // setBagNumber refuses, so nothing changes.
        vh.bagAdd.setOnClickListener(v -> {
            Integer lNumber = mBagNumbers.get(lCatalogBeans.getServerId());
            if (lNumber != null) {
                ++lNumber;
                setBagNumber(lCatalogBeans.getServerId(), lNumber, vh.bagNumberEdit);
            }
        });

        // At 0 the decrement gives -1, which is refused, so both the count and the field stay at
        // 0. From 3 it stores 2 and writes "2" to the field.
        vh.bagRemove.setOnClickListener(v -> {
            Integer lNumber = mBagNumbers.get(lCatalogBeans.getServerId());
            if (lNumber != null) {
                --lNumber;
                setBagNumber(lCatalogBeans.getServerId(), lNumber, vh.bagNumberEdit);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCatalogs.size();
    }

    class BagViewHolder extends RecyclerView.ViewHolder {

        EditText bagNumberEdit;
        TextView bagLabel;
        Button bagAdd;
        Button bagRemove;
        /**
         * Assigned in onBindViewHolder; it is null until the row's first bind.
         */
        TextWatcher bagWatcher;

        public BagViewHolder(View itemView) {
            super(itemView);

            bagNumberEdit = itemView.findViewById(R.id.row_bag_number_edit);
            bagLabel = itemView.findViewById(R.id.row_bag_label);
            bagAdd = itemView.findViewById(R.id.row_bag_add);
            bagRemove = itemView.findViewById(R.id.row_bag_remove);
        }
    }
}
