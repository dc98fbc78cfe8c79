/*
 * Renders one tour deposit as one row per tour container and fills each row with clickable bag
 * labels built at bind time. A bag is kept in a row when its deposit collect order equals that of
 * the deposit given to the constructor and its container key equals the server key of the row's
 * container. Bags found in mSelectedBags are painted blue and the others white. The caller owns
 * that selection list through the getter and setter. The SelectedListener must be set before any
 * bag is tapped, because the click handlers call it directly.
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

import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.ContenerBeans;
import fr.raldario.thuit_core.beans.TourBagBeans;
import fr.raldario.thuit_core.beans.TourContenerBeans;
import fr.raldario.thuit_core.beans.TourDepositBeans;
import fr.raldario.thuit_core.dao.sql.ContenerDaoImpl;
import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.environment.Environment;
import fr.raldario.thuitcoursier.util.SelectedListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Lists the tour's containers. Each row shows the bags that belong to it for the given deposit.
 * When a container cannot be found, the row is labelled "???" and lists the deposit's bags that
 * have no container.
 */
public class TourDepositHistoricAdapter extends RecyclerView.Adapter<TourDepositHistoricAdapter.TourDepositViewHolder> {
	
	private final Context mContext;
	
	private final Environment mEnvironment;
	
	private List<TourContenerBeans> mTourConteners;
	
	private TourDepositBeans mTourDeposit;

	/**
	 * Checked with contains, so selection relies on TourBagBeans equality; the adapter only reads
	 * this list and never adds or removes bags.
	 */
	private List<TourBagBeans> mSelectedBags;

	private SelectedListener selectedListener;
	
	public TourDepositHistoricAdapter(Context context, Environment environment, TourDepositBeans tourDeposit) {
		mContext = context;
		mEnvironment = environment;
		mTourDeposit = tourDeposit;
		mSelectedBags = new ArrayList<>();
	}
	
	public void setTourConteners(List<TourContenerBeans> tourConteners) {
		mTourConteners = tourConteners;
	}

	public List<TourBagBeans> getSelectedBags() {
		return mSelectedBags;
	}

	public void setSelectedBags(List<TourBagBeans> selectedBags) {
		mSelectedBags = selectedBags;
	}

	public SelectedListener getSelectedListener() {
		return selectedListener;
	}

	public void setSelectedListener(SelectedListener selectedListener) {
		this.selectedListener = selectedListener;
	}

	@Override
	public TourDepositViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.row_tour_deposit_historic, parent, false);
		
		return new TourDepositViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final TourDepositViewHolder holder, final int position) {
		// The container is fetched from the DAO on every bind, without caching; a DaoException
		// leaves it null and sends the row to the unknown-container branch.
		TourContenerBeans tourContener = mTourConteners.get(position);
		ContenerBeans contener = null;
		try {
			contener = new ContenerDaoImpl(mContext).findByServerPK(mEnvironment, tourContener.getContenerPK());
		} catch (DaoException e) {
			/* do nothing */
		}
		
		// Cleared before either branch so a recycled holder drops the bag views of the row it
		// showed before.
		holder.bags.removeAllViews();

		if (contener != null) {
			holder.contenerName.setText(contener.getCode());
			
			boolean firstBag = true;
			// Works on a copy of the tour's bag list and walks it from the end, so the bags appear
			// in reverse order, e.g. [B1, B2, B3] displays B3, B2, B1.
			List<TourBagBeans> bags = new LinkedList<>(tourContener.getTour().getBagList());
			ListIterator<TourBagBeans> it = bags.listIterator(bags.size());
			while (it.hasPrevious()) {
				final TourBagBeans bag = it.previous();
				// Collect order ties a bag to this deposit visit; a bag with a null container key
				// is skipped here and only shows in rows whose container lookup failed.
				if (bag.getDepositCollectOrder().equals(mTourDeposit.getCollectOrder())
						&& bag.getContenerPK() != null && bag.getContenerPK().equals(contener.getServerPK())) {
					// A 1dp separator goes before every kept bag except the first, so n bags get
					// n-1 lines.
					if (!firstBag) {
						View v = new View(mContext);
						float heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
								mContext.getResources().getDisplayMetrics());
						v.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)heightPx));
						v.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorSeparator));
						holder.bags.addView(v);
					}
					firstBag = false;

					TextView bagView = new TextView(mContext);
					bagView.setText(bag.getCode());
					holder.bags.addView(bagView);

					// Selection is checked again on each bind, so after the caller changes
					// mSelectedBags a rebind refreshes the colours.
					if (mSelectedBags.contains(bag)) {
						bagView.setBackgroundColor(mContext.getResources().getColor(android.R.color.holo_blue_light));
					}
					else {
						bagView.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
					}
					bagView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Passes the whole row view and the position captured at bind time,
							// not the tapped label, with the bag as the selected item.
							selectedListener.onSelectedItem(
									mContext,
									mEnvironment,
									holder.itemView,
									position,
									bag
							);
						}
					});
				}
			}
		}
		else {
			holder.contenerName.setText("???");

			boolean firstBag = true;
			List<TourBagBeans> bags = new LinkedList<>(tourContener.getTour().getBagList());
			ListIterator<TourBagBeans> it = bags.listIterator(bags.size());
			while (it.hasPrevious()) {
				final TourBagBeans bag = it.previous();
				// This branch keeps the bags of this deposit, matched by collect order, that have
				// no container.
				if (bag.getDepositCollectOrder().equals(mTourDeposit.getCollectOrder())
						&& bag.getContenerPK() == null) {
					if (!firstBag) {
						View v = new View(mContext);
						float heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
								mContext.getResources().getDisplayMetrics());
						v.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)heightPx));
						v.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorSeparator));
						holder.bags.addView(v);
					}
					firstBag = false;

					TextView bagView = new TextView(mContext);
					bagView.setText(bag.getCode());
					holder.bags.addView(bagView);
					if (mSelectedBags.contains(bag)) {
						bagView.setBackgroundColor(mContext.getResources().getColor(android.R.color.holo_blue_light));
					}
					else {
						bagView.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
					}
					bagView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selectedListener.onSelectedItem(
									mContext,
									mEnvironment,
									holder.itemView,
									position,
									bag
							);
						}
					});
				}
			}
		}
	}
	
	@Override
	public int getItemCount() {
		// Zero rows until setTourConteners supplies a list.
		return mTourConteners == null ? 0 : mTourConteners.size();
	}
	
	class TourDepositViewHolder extends RecyclerView.ViewHolder {
		TextView contenerName;
		LinearLayout bags;
		
		public TourDepositViewHolder(View v) {
			super(v);
			contenerName = v.findViewById(R.id.row_tourdeposit_contener_name);
			bags = v.findViewById(R.id.row_tourdeposit_bags);
		}
	}
}
