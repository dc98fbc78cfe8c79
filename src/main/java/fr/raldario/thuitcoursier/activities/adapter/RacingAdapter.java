/*
 * Lists racings one per row, showing the racing's name and the comma-separated names of the
 * deposits in its deposit list. setRacings replaces the list and rebinds every row, and the
 * adapter reports no rows while the list is null. A row tap passes the racing and its current
 * adapter position to the stored SelectedListener, if any.
 */
package fr.raldario.thuitcoursier.activities.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.beans.RacingDepositBeans;
import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.environment.Environment;
import fr.raldario.thuitcoursier.util.SelectedListener;

import java.util.LinkedList;
import java.util.List;

public class RacingAdapter extends RecyclerView.Adapter<RacingAdapter.RacingViewHolder> {

    private final Context     mContext;
    private final Environment mEnvironment;
    /**
     * Null until setRacings is called; getItemCount treats null as empty.
     */
    private       List<RacingBeans> mRacings;
    private SelectedListener mSelectedListener;

    public RacingAdapter(Context pContext, final Environment pEnvironment) {
        mContext = pContext;
        mEnvironment = pEnvironment;
    }

    /**
     * Keeps the caller's list itself rather than a copy, then asks RecyclerView to rebind every
     * row.
     */
    public void setRacings(List<RacingBeans> pRacings) {
        mRacings = pRacings;
        notifyDataSetChanged();
    }

    @Override
    public RacingViewHolder onCreateViewHolder(ViewGroup parent, int pViewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_racing, parent, false);
        return new RacingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RacingViewHolder vh, int pPosition) {
        // Only the last row hides its dots view.
        if (pPosition == getItemCount() - 1) {
            vh.dots.setVisibility(View.GONE);
        } else {
            vh.dots.setVisibility(View.VISIBLE);
        }

        final RacingBeans lRacingBeans = mRacings.get(pPosition);

        vh.name.setText(lRacingBeans.getName());
        List<String> lDeposits = new LinkedList<>();
        // Keeps the deposit order of the list. For example, deposits named "A" and "B" are shown
        // as "A, B", and an empty list shows an empty string.
        for (RacingDepositBeans lRacingDepositBeans : lRacingBeans.getDepositList()) {
            lDeposits.add(lRacingDepositBeans.getDeposit().getName());
        }
        vh.deposits.setText(TextUtils.join(", ", lDeposits));

        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedListener != null) {
                    // The position is read at tap time rather than bind time. It can be
                    // RecyclerView.NO_POSITION if the row has just been removed.
                    mSelectedListener.onSelectedItem(mContext, mEnvironment, v, vh.getAdapterPosition(), lRacingBeans);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return (mRacings == null ? 0 : mRacings.size());
    }

    class RacingViewHolder extends RecyclerView.ViewHolder {

        TextView     name;
        TextView     deposits;
        LinearLayout dots;

        public RacingViewHolder(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.row_racing_name);
            deposits = itemView.findViewById(R.id.row_racing_deposits);
            dots = itemView.findViewById(R.id.row_racing_dots);
        }
    }

    public SelectedListener getSelectedListener() {
        return mSelectedListener;
    }

    public void setSelectedListener(SelectedListener pSelectedListener) {
        mSelectedListener = pSelectedListener;
    }
}
