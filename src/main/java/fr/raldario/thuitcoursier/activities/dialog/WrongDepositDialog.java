/*
 * Shows a yes/no alert whose two answers both report back to the host activity. onAttach verifies
 * and stores a WrongDepositDialogListener host. In the alert built by onCreateDialog, yes calls
 * keepCurrentDeposit and no calls changeCurrentDeposit, so no is not a silent dismissal as in a
 * plain confirmation. Both buttons are tinted once the alert is shown.
 */
package fr.raldario.thuitcoursier.activities.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import fr.raldario.thuitcoursier.R;

public class WrongDepositDialog extends DialogFragment {
	
    /**
     * Interface à implementer par l'activity appelant la WrongDepositDialog.
     * La callback keepCurrentDeposit() sera executée si l'utilisateur valide, changeCurrentDeposit() s'il refuse.
     */
    public interface WrongDepositDialogListener {
        void changeCurrentDeposit(WrongDepositDialog dialog);
        void keepCurrentDeposit(WrongDepositDialog dialog);
    }

    /**
     * Assigned in onAttach before onCreateDialog runs; both button handlers use it.
     */
    private WrongDepositDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof  WrongDepositDialogListener) {
            mListener = (WrongDepositDialogListener) activity;
        }
        else {
            // A host without the interface makes attaching throw, rather than failing later on a
            // tap.
            throw new RuntimeException(activity.getClass() + " doit implémenter " + WrongDepositDialogListener.class + "pour utiliser cette dialog");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
	                .setTitle(getString(R.string.tour_title_first_deposit))
	                .setMessage(getString(R.string.tour_label_first_deposit))
	                .setNegativeButton(R.string._no, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        // Only the two button clicks reach the host; closing the alert any
	                        // other way calls neither method.
	                        mListener.changeCurrentDeposit(WrongDepositDialog.this);
	                    }
	                })
	                .setPositiveButton(R.string._yes, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        mListener.keepCurrentDeposit(WrongDepositDialog.this);
	                    }
	                }).create();
    	
    	// Colours are applied here because the alert's buttons only exist after it is shown.
    	alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				Button btnNegative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				btnNegative.setTextColor(getResources().getColor(R.color.primary));
				Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				btnPositive.setTextColor(getResources().getColor(R.color.primary));
			}
		});
	        
        return alertDialog;
    }
    
    public static WrongDepositDialog newInstance() {
    	return new WrongDepositDialog();
    }
}
