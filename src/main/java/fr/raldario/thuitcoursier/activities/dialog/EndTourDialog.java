/*
 * Asks the user to confirm ending the current tour through a yes/no alert. onAttach requires an
 * EndTourDialogListener host and keeps it. The alert's yes button, wired in onCreateDialog, calls
 * endCurrentTour on that host, and no closes the alert without a callback. Button colours are
 * applied after the alert becomes visible.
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

public class EndTourDialog extends DialogFragment {
	
    /**
     * Interface à implementer par l'activity appelant la EndTourDialog.
     * Une callback endCurrentTour() sera executée en cas de validation de la part de l'utilisateur.
     */
    public interface EndTourDialogListener {
        void endCurrentTour(EndTourDialog dialog);
    }

    /**
     * Filled in onAttach. The framework attaches the fragment before calling onCreateDialog, so
     * the yes handler sees it set.
     */
    private EndTourDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof  EndTourDialogListener) {
            mListener = (EndTourDialogListener) activity;
        }
        else {
            // The message joins the host class and the interface class, so the crash names both.
            throw new RuntimeException(activity.getClass() + " doit implémenter " + EndTourDialogListener.class + "pour utiliser cette dialog");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
	                .setTitle(getString(R.string.tour_title_end_tour))
	                .setMessage(getString(R.string.tour_label_end_tour))
	                .setNegativeButton(R.string._no, null)
	                .setPositiveButton(R.string._yes, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        mListener.endCurrentTour(EndTourDialog.this);
	                    }
	                }).create();
    	
    	alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				// getButton returns null before the alert is shown, which is why the tint happens
				// in onShow.
				Button btnNegative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				btnNegative.setTextColor(getResources().getColor(R.color.primary));
				Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				btnPositive.setTextColor(getResources().getColor(R.color.primary));
			}
		});
	        
        return alertDialog;
    }
    
    /**
     * Factory with no arguments; the link to the host comes later from onAttach, not from here.
     */
    public static EndTourDialog newInstance() {
    	return new EndTourDialog();
    }
}
