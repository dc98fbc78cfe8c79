/*
 * Renders one row per racing deposit and looks up related data from three other sources set by the
 * caller. Tour deposits decide the row colour, delivery entries decide whether the delivery text
 * shows, and tractions keyed by deposit server PK add one sub-view per tour. Only setRacingDeposit
 * supplies the rows. None of the setters refresh, so the caller must notify the adapter after
 * changing data. Phone, navigation and traction phone taps go to an InformationSelectedListener
 * with the position at tap time and the bound bean.
 */
package fr.raldario.thuitcoursier.activities.adapter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.thuit_core.beans.DriverBeans;
import fr.raldario.thuit_core.beans.RacingDepositBeans;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.beans.TourDepositBeans;
import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.environment.Environment;
import fr.raldario.thuitcoursier.util.SelectedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class InformationAdapter extends RecyclerView.Adapter<InformationAdapter.InformationViewHolder> {

    private final        Context                        mContext;
    private final        Environment                    mEnvironment;
    /**
     * A ThreadLocal value is visible only on the thread that set it. setRacingDeposit must
     * therefore run on the thread that binds rows, or getItemCount sees nothing and reports 0.
     */
    private final        ThreadLocal<List<RacingDepositBeans>> mRacingDeposit;
    /**
     * Starts as an empty list, so the delivery lookup can iterate before any setter call.
     */
    private              List<RacingDepositBeans>       mRacingDepositDelivery;
    /**
     * May stay null; getTourDeposit then finds no match and rows show the white background.
     */
    private              List<TourDepositBeans>         mTourDeposit;
    /**
     * While null, the whole traction block is skipped during binding.
     */
    private              Map<String, List<TourBeans>>   mTractions;
    private              InformationSelectedListener mSelectedListener;

    public InformationAdapter(Context pContext, final Environment pEnvironment) {
        mContext = pContext;
        mEnvironment = pEnvironment;
        mRacingDeposit = new ThreadLocal<>();
        mRacingDepositDelivery = new ArrayList<>();
    }

    public void setRacingDeposit(List<RacingDepositBeans> pRacingDeposit) {
        mRacingDeposit.set(pRacingDeposit);
    }

    public void setRacingDepositDelivery(List<RacingDepositBeans> pRacingDepositDelivery) {
        mRacingDepositDelivery = pRacingDepositDelivery;
    }

    public void setTourDeposit(List<TourDepositBeans> pTourDeposit) {
        mTourDeposit = pTourDeposit;
    }

    public void setTractions(Map<String, List<TourBeans>> pTractions) {
        mTractions = pTractions;
    }

    @Override
    public InformationViewHolder onCreateViewHolder(ViewGroup parent, int pViewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_information, parent, false);
        return new InformationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(InformationViewHolder vh, int pPosition) {
        // This list drives the row count, so the position is always inside it.
        final RacingDepositBeans lRacingDepositBeans = mRacingDeposit.get().get(pPosition);
        final TourDepositBeans lTourDepositBeans = getTourDeposit(lRacingDepositBeans);

        // The colour comes from the matched tour deposit: green when it has an end date, gray when
        // it has none, and white when no tour deposit matches.
        if ((lTourDepositBeans != null) && (lTourDepositBeans.getEndDate() != null)) {
            vh.main.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.holo_green_light));
        } else if (lTourDepositBeans != null) {
            vh.main.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));
        } else {
            vh.main.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.white));
        }

        // The last row hides its dots view; every other row shows it.
        if (pPosition == getItemCount() - 1) {
            vh.dots.setVisibility(View.GONE);
        } else {
            vh.dots.setVisibility(View.VISIBLE);
        }

        final EnterpriseBeans lEnterpriseBeans = lRacingDepositBeans.getDeposit();

        // Without CALL_PHONE permission the phone button is removed with GONE. With permission but
        // no phone number it is only hidden with INVISIBLE, so its space is kept.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            if (lEnterpriseBeans.getTel() == null) {
                vh.phone.setVisibility(View.INVISIBLE);
            } else {
                vh.phone.setVisibility(View.VISIBLE);
                vh.phone.setOnClickListener(v -> {
                    if (mSelectedListener != null) {
                        mSelectedListener.onSelectedPhoneItem(mContext, mEnvironment, v, vh.getAdapterPosition(), lRacingDepositBeans);
                    }
                });
            }
        } else {
            vh.phone.setVisibility(View.GONE);
        }

        // getAddress returns an empty string when all four address parts are null. The navigation
        // button then keeps its space but is hidden, and the address line is removed.
        if (getAddress(lEnterpriseBeans).isEmpty()) {
            vh.navigation.setVisibility(View.INVISIBLE);
            vh.depositAddress.setVisibility(View.GONE);
        } else {
            vh.navigation.setVisibility(View.VISIBLE);
            vh.depositAddress.setText(getAddress(lEnterpriseBeans));
            vh.depositAddress.setVisibility(View.VISIBLE);
        }

        // Both the contact caption and its value depend on label1 being present.
        if (lEnterpriseBeans.getLabel1() == null) {
            vh.contact.setVisibility(View.GONE);
            vh.depositContact.setVisibility(View.GONE);
        } else {
            vh.contact.setVisibility(View.VISIBLE);
            vh.depositContact.setVisibility(View.VISIBLE);
            vh.depositContact.setText(lEnterpriseBeans.getLabel1());
        }

        vh.deposit.setText(lEnterpriseBeans.getName());

        // The format follows the device's locale and its 12 or 24 hour setting.
        java.text.DateFormat lTheoricalTimeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
        // A schedule time of 510 becomes 08:30 today, shown as "8:30 AM" or "08:30" depending on
        // that setting.
        vh.theoreticalHours.setText(lTheoricalTimeFormat.format(getTime(lRacingDepositBeans.getScheduleTime())));

        RacingDepositBeans lRacingDeliveryBeans = getRacingDepositDelivery(lRacingDepositBeans);
        // Delivery shows only when no matching tour deposit has an end date and a delivery entry
        // for the same deposit has more than 0 bags to deliver.
        if (((lTourDepositBeans == null) || (lTourDepositBeans.getEndDate() == null)) && (lRacingDeliveryBeans != null)
                && (lRacingDeliveryBeans.getBagDeliveryNumber() > 0)) {
            vh.delivery.setVisibility(View.VISIBLE);
        } else {
            vh.delivery.setVisibility(View.GONE);
        }

        // Attached even when navigation is hidden. The position is read at tap time, so it stays
        // correct after rows move.
        vh.navigation.setOnClickListener(v -> {
            if (mSelectedListener != null) {
                mSelectedListener.onSelectedNavigationItem(mContext, mEnvironment, v, vh.getAdapterPosition(), lRacingDepositBeans);
            }
        });

        if (mTractions != null) {
            // Tractions are keyed by the deposit's server PK, the same key getTourDeposit
            // compares.
            List<TourBeans> tractions = mTractions.get(lRacingDepositBeans.getDeposit().getServerPK());
            if ((tractions != null) && (!tractions.isEmpty())) {
                // Clearing first stops a recycled row from keeping traction views from an earlier
                // bind.
                vh.traction.removeAllViews();
                for (TourBeans lTourBeans : tractions) {
                    // Each tour must have at least one deposit, because next() on an empty
                    // iterator throws NoSuchElementException. The first deposit supplies the time
                    // shown.
                    View tractionView = createTractionView(vh, lTourBeans.getDriver(),
                            lTourBeans.getDepositList().iterator().next());
                    vh.traction.addView(tractionView);
                }
                vh.separator.setVisibility(View.VISIBLE);
                vh.traction.setVisibility(View.VISIBLE);
            } else {
                vh.separator.setVisibility(View.GONE);
                vh.traction.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Linear scan that matches on deposit server id. It returns the first match, or null when none
     * matches.
     */
    private RacingDepositBeans getRacingDepositDelivery(RacingDepositBeans pRacingDepositBeans) {
        RacingDepositBeans lRacingDeliveryBeans = null;
        for (RacingDepositBeans lTmpBeans : mRacingDepositDelivery) {
            if (lTmpBeans.getDeposit().getServerId().equals(pRacingDepositBeans.getDeposit().getServerId())) {
                lRacingDeliveryBeans = lTmpBeans;
                break;
            }
        }
        return lRacingDeliveryBeans;
    }

    /**
     * A match needs both the deposit PK and the schedule time. The same deposit at 480 and at 600
     * minutes therefore matches two separate tour deposits; the first match wins.
     */
    private TourDepositBeans getTourDeposit(RacingDepositBeans pRacingDepositBeans) {
        if (mTourDeposit == null) {
            return null;
        }

        TourDepositBeans lTourDepositBeans = null;
        for (TourDepositBeans lTmpTourDeposit : mTourDeposit) {
            if (lTmpTourDeposit.getDepositPK().equals(pRacingDepositBeans.getDeposit().getServerPK()) &&
                    lTmpTourDeposit.getScheduleTime().equals(pRacingDepositBeans.getScheduleTime())) {
                lTourDepositBeans = lTmpTourDeposit;
                break;
            }
        }
        return lTourDepositBeans;
    }

    /**
     * Builds one traction sub-view. Inflating with a null parent means the layout's own root
     * layout parameters are not applied.
     */
    private View createTractionView(final InformationViewHolder pHolder, DriverBeans pDriver, TourDepositBeans pTourDepositBeans) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_information_traction, null);

        ImageButton lPhoneView = view.findViewById(R.id.row_information_traction_phone);
        // Removed with GONE without CALL_PHONE permission, hidden with INVISIBLE when the driver
        // has no portable phone, and otherwise left at the layout's own visibility.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            lPhoneView.setVisibility(View.GONE);
        } else if (pDriver.getPhonePortable() == null) {
            lPhoneView.setVisibility(View.INVISIBLE);
        }
        TextView lNameView = view.findViewById(R.id.row_information_traction_name);
        // Joins first name and name with one space. A null part appears as "null" through string
        // concatenation.
        lNameView.setText(pDriver.getFirstName() + " " + pDriver.getName());

        TextView lTheoricalHours = view.findViewById(R.id.row_information_traction_theoretical_hours);
        java.text.DateFormat lTheoricalTimeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
        lTheoricalHours.setText(lTheoricalTimeFormat.format(getTime(pTourDepositBeans.getScheduleTime())));

        lPhoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedListener != null) {
                    // Passes the row's adapter position at tap time together with the driver.
                    mSelectedListener.onSelectedPhoneTractionItem(mContext, mEnvironment, v, pHolder.getAdapterPosition(), pDriver);
                }
            }
        });

        return view;
    }

    /**
     * Joins the non-null parts in this order: adr1, adr2, town, postcode. ", " is added only when
     * something already precedes a part. For example, adr1 null, adr2 "B" and town "T" give "B,
     * T". The capacity of 20 only sets the initial buffer size.
     */
    public static String getAddress(EnterpriseBeans pEnterpriseBeans) {
        StringBuilder lStringBuilder = new StringBuilder(20);

        if (pEnterpriseBeans.getAdr1() != null) {
            lStringBuilder.append(pEnterpriseBeans.getAdr1());
        }
        if (pEnterpriseBeans.getAdr2() != null) {
            lStringBuilder.append(lStringBuilder.length() == 0 ? "" : ", ");
            lStringBuilder.append(pEnterpriseBeans.getAdr2());
        }
        if (pEnterpriseBeans.getTown() != null) {
            lStringBuilder.append(lStringBuilder.length() == 0 ? "" : ", ");
            lStringBuilder.append(pEnterpriseBeans.getTown());
        }
        if (pEnterpriseBeans.getPostCodeNumber() != null) {
            lStringBuilder.append(lStringBuilder.length() == 0 ? "" : ", ");
            lStringBuilder.append(pEnterpriseBeans.getPostCodeNumber());
        }

        return lStringBuilder.toString();
    }

    // The schedule time is a number of minutes after midnight of the current day
    private Date getTime(Integer pScheduleTime) {
        Calendar lTime = Calendar.getInstance();

        lTime.set(Calendar.HOUR_OF_DAY, 0);
        lTime.set(Calendar.MINUTE, 0);
        lTime.set(Calendar.SECOND, 0);
        lTime.set(Calendar.MILLISECOND, 0);
        lTime.add(Calendar.MINUTE, pScheduleTime);

        return lTime.getTime();
    }

    @Override
    public int getItemCount() {
        // Reads the list for the calling thread and returns 0 when none was set there.
        return (mRacingDeposit.get() == null ? 0 : mRacingDeposit.get().size());
    }

    class InformationViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout       main;
        ImageButton          phone;
        ImageButton          navigation;
        TextView             deposit;
        TextView             depositAddress;
        TextView             theoreticalHours;
        TextView             contact;
        TextView             depositContact;
        TextView             delivery;
        LinearLayout         traction;
        View                 separator;
        LinearLayout         dots;

        public InformationViewHolder(View itemView) {
            super(itemView);

            main = itemView.findViewById(R.id.row_information_main);
            phone = itemView.findViewById(R.id.row_information_phone);
            navigation = itemView.findViewById(R.id.row_information_navigation);
            deposit = itemView.findViewById(R.id.row_information_deposit);
            depositAddress = itemView.findViewById(R.id.row_information_deposit_address);
            theoreticalHours = itemView.findViewById(R.id.row_information_theoretical_hours);
            contact = itemView.findViewById(R.id.row_information_contact);
            depositContact = itemView.findViewById(R.id.row_information_deposit_contact);
            delivery = itemView.findViewById(R.id.row_information_deposit_delivery);
            traction = itemView.findViewById(R.id.row_information_tractions);
            separator = itemView.findViewById(R.id.row_information_separator);
            dots = itemView.findViewById(R.id.row_information_dots);
        }
    }

    public InformationSelectedListener getSelectedListener() {
        return mSelectedListener;
    }

    public void setSelectedListener(InformationSelectedListener pSelectedListener) {
        mSelectedListener = pSelectedListener;
    }

    /**
     * Each callback receives the context, the environment, the tapped view, the adapter position
     * at tap time and the bound bean. That bean is a RacingDepositBeans for phone and navigation
     * taps and a DriverBeans for traction phone taps.
     */
    public interface InformationSelectedListener extends SelectedListener {

        void onSelectedPhoneItem(final Context pContext, final Environment pEnvironment, View pView, int pPosition, Object pBeans);

        void onSelectedPhoneTractionItem(final Context pContext, final Environment pEnvironment, View pView, int pPosition, Object pBeans);

        void onSelectedNavigationItem(final Context pContext, final Environment pEnvironment, View pView, int pPosition, Object pBeans);
    }
}
