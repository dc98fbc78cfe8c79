/*
 * Shows one row per tour with its racing name, its time range and a stacked list of its deposits,
 * each deposit coloured by visit and sync state. Racing and deposit records are loaded from the
 * local DAOs on first need and kept in two maps for the adapter's lifetime, so later binds skip
 * the lookup. setTours only replaces the list reference; getItemCount reads that list and returns
 * zero while it is null.
 */
package fr.raldario.thuitcoursier.activities.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.beans.TourDepositBeans;
import fr.raldario.thuit_core.dao.sql.RacingDaoImpl;
import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.environment.Environment;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter utilisé pour afficher les tournées.
 */
public class SynchronizeAdapter extends RecyclerView.Adapter<SynchronizeAdapter.SynchronizeViewHolder> {

	private final Context mContext;

	private final Environment mEnvironment;

	private List<TourBeans> mTours;

	/**
	 * Racing cache keyed by the tour's own key, while the DAO lookup uses the tour's racing key.
	 */
	private Map<String, RacingBeans> mRacings;

	/**
	 * Deposit cache keyed by deposit server key and shared by all rows, so a deposit seen in
	 * several tours is loaded once.
	 */
	private Map<String, EnterpriseBeans> mDeposits;
	
	public SynchronizeAdapter(Context context, Environment environment) {
		mContext = context;
		mEnvironment = environment;
		mRacings = new HashMap<>();
		mDeposits = new HashMap<>();
	}

	public void setTours(List<TourBeans> tours) {
		mTours = tours;
	}
	
	@Override
	public SynchronizeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.row_synchronize, parent, false);

		return new SynchronizeViewHolder(view);
	}

	@Override
	public void onBindViewHolder(SynchronizeViewHolder holder, int position) {
		TourBeans tour = mTours.get(position);
		RacingBeans racing = mRacings.get(tour.getPK());
		// On DaoException nothing is cached and the row shows "???"; the lookup is tried again on
		// the next bind.
		if (racing == null) {
			try {
				racing = new RacingDaoImpl(mContext).findByServerPK(mEnvironment, tour.getRacingPK());
				mRacings.put(tour.getPK(), racing);
			}
			catch (DaoException e) {
				
			}
		}
		
		holder.racing.setText(racing != null ? racing.getName() : "???");
		// Uses the system's time format, 12 or 24 hour, so only the time of day is shown and not
		// the date.
		DateFormat sdf = android.text.format.DateFormat.getTimeFormat(mContext);
		String begin = sdf.format(tour.getBeginDate());
		// A tour with no end date gets the single-hour label; otherwise begin and end fill the
		// two-argument label.
		if (tour.getEndDate() == null) {
			holder.hours.setText(mContext.getString(R.string.synchronize_label_hour, begin));
		}
		else {
			String end = sdf.format(tour.getEndDate());
			holder.hours.setText(mContext.getString(R.string.synchronize_label_hours, begin, end));
		}

		/* ajout des dépôts */
		holder.deposits.removeAllViews();
		for (TourDepositBeans tourDeposit : tour.getDepositList()) {
			View depositView = createDepositView(tourDeposit);
			holder.deposits.addView(depositView);

			// A 5dp spacer follows every deposit, including the last one; applyDimension turns dp
			// into pixels, e.g. 5dp at density 2.0 gives 10px, and the int cast drops any
			// fraction.
			View separator = new View(mContext);
			float heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
					mContext.getResources().getDisplayMetrics());
			separator.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)
					heightPx));
			holder.deposits.addView(separator);
		}
	}
	
	private View createDepositView(TourDepositBeans tourDeposit) {
		View v = LayoutInflater.from(mContext)
				.inflate(R.layout.row_synchronize_deposit, null);
		TextView name = v.findViewById(R.id.row_synchronize_deposit_name);
		EnterpriseBeans deposit = mDeposits.get(tourDeposit.getDepositPK());
		if (deposit == null) {
			try {
				deposit = new EnterpriseDaoImpl(mContext).findByServerPK(mEnvironment, tourDeposit.getDepositPK());
				mDeposits.put(tourDeposit.getDepositPK(), deposit);
			}
			catch (DaoException e) {
				
			}
		}

		name.setText(deposit != null ? deposit.getName() : "???");

		// Grey while the visit has no end date, green once it has ended and is synchronised, and
		// white when it has ended but is not yet synchronised.
		if (tourDeposit.getEndDate() == null) {
			/* dépôt visité en cours */
			v.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));
		}
		else {
			if (tourDeposit.isSync()) {
				/* dépôt synchronisé */
				v.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.holo_green_light));
			}
			else {
				v.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.white));
			}
		}
		TextView hour = v.findViewById(R.id.row_synchronize_deposit_hour);
		DateFormat sdf = android.text.format.DateFormat.getTimeFormat(mContext);
		// An open visit shows only its begin time; an ended one shows "begin - end".
		if (tourDeposit.getEndDate() == null) {
			hour.setText(sdf.format(tourDeposit.getBeginDate()));
		}
		else {
			hour.setText(sdf.format(tourDeposit.getBeginDate()) + " - " + sdf.format(tourDeposit.getEndDate()));
		}

		return v;
	}

	@Override
	public int getItemCount() {
		return mTours == null ? 0 : mTours.size();
	}

	class SynchronizeViewHolder extends RecyclerView.ViewHolder {

		TextView racing;
		TextView hours;
		LinearLayout deposits;

		public SynchronizeViewHolder(View v) {
			super(v);
			racing = v.findViewById(R.id.row_synchronize_racing);
			hours = v.findViewById(R.id.row_synchronize_hours);
			deposits = v.findViewById(R.id.row_synchronize_deposits);
		}
	}
}
