/*
 * Lists racings as rows that show the racing name, its deposit names and a favourite icon. The
 * icon is lit when one of the current user's keys points at that racing through the racing filter
 * form field. setRacings replaces the whole list and redraws every row. A click on a row is
 * passed, with its racing, to the SelectedListener if one has been set.
 */
package fr.raldario.thuitcoursier.activities.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.beans.RacingDepositBeans;
import fr.raldario.thuit_core.dao.sql.RacingDaoImpl;
import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.environment.Environment;
import fr.raldario.thuitcoursier.util.SelectedListener;

import java.util.LinkedList;
import java.util.List;

/**
 * Adapter de la liste des courses à sélectionner
 */
public class RacingFilterAdapter extends RecyclerView.Adapter<RacingFilterAdapter.RacingFilterViewHolder> {

	private final Context mContext;

	private final Environment mEnvironment;

	/**
	 * Holds the caller's list as given. It is null until setRacings is called, and getItemCount
	 * then reports zero rows.
	 */
	private List<RacingBeans> mRacings;

	private SelectedListener mSelectedListener;
	
	public RacingFilterAdapter(Context context, Environment environment) {
		mContext = context;
		mEnvironment = environment;
	}

	public void setRacings(List<RacingBeans> racings) {
		mRacings = racings;
		notifyDataSetChanged();
	}
	
	@Override
	public RacingFilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.row_racing_filter, parent, false);

		return new RacingFilterViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RacingFilterViewHolder holder, int position) {
		final RacingBeans racing = mRacings.get(position);
		// Reset first because holders are recycled; without it a row could keep the lit icon of a
		// racing bound to it earlier.
		holder.checkbox.setImageResource(R.drawable.ic_favori_off);
		for (UserKeyBeans key : mEnvironment.getUser().getKeys()) {
			// A key matches when its form field is the racing filter field and its data id equals
			// the racing's server key boxed as a Long, e.g. server key 42 matches data id 42L; the
			// first match lights the icon and ends the scan.
			if (key.getFormFieldId().equals(RacingDaoImpl.FORM_FIELD_RACING_FILTER)
					&& key.getDataId() != null
					&& key.getDataId().equals(Long.valueOf(racing.getServerPK()))) {
				
				holder.checkbox.setImageResource(R.drawable.ic_favori);
				break;
			}
		}

		// Set in both branches because a recycled holder may carry either state; only the last row
		// hides the dot separator.
		if (position == getItemCount()-1) {
			holder.dots.setVisibility(View.GONE);
		}
		else {
			holder.dots.setVisibility(View.VISIBLE);
		}
		holder.name.setText(racing.getName());

		List<String> list = new LinkedList<>();
		for (RacingDepositBeans depositBeans : racing.getDepositList()) {
			list.add(depositBeans.getDeposit().getName());
		}
		// Names keep the racing's deposit order, e.g. "A, B"; an empty deposit list gives an empty
		// text.
		holder.deposits.setText(TextUtils.join(", ", list));

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read when the click happens, not at bind time, and nothing
				// happens while no listener is set.
				if (mSelectedListener != null) {
					mSelectedListener.onSelectedItem(
							mContext,
							mEnvironment,
							v,
							holder.getAdapterPosition(),
							racing
					);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return mRacings == null ? 0 : mRacings.size();
	}

	class RacingFilterViewHolder extends RecyclerView.ViewHolder {

		ImageView checkbox;
		TextView name;
		TextView deposits;
		LinearLayout dots;

		public RacingFilterViewHolder(View v) {
			super(v);
			checkbox = v.findViewById(R.id.row_racing_filter_checkbox);
			name = v.findViewById(R.id.row_racing_filter_name);
			deposits = v.findViewById(R.id.row_racing_filter_deposits);
			dots = v.findViewById(R.id.row_racing_filter_dots);
		}
	}

	public SelectedListener getSelectedListener() {
		return mSelectedListener;
	}

	public void setSelectedListener(SelectedListener listener) {
		mSelectedListener = listener;
	}
}
