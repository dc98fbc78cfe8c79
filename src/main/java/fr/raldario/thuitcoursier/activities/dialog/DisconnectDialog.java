/*
 * Confirms a disconnection with a yes/no alert. onAttach checks the host activity and stores it as
 * a DisconnectDialogListener. In the alert built by onCreateDialog, yes calls disconnect on that
 * stored host and no only dismisses. Once shown, both buttons take the primary colour.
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

public class DisconnectDialog extends DialogFragment {
	
    /**
     * Interface à implementer par l'activity appelant la DisconnectDialog.
     * Une callback disconnect() sera executée en cas de validation de la part de l'utilisateur.
     */
    public interface DisconnectDialogListener {
        void disconnect(DisconnectDialog dialog);
    }

    /**
     * Assigned from the host in onAttach, which precedes onCreateDialog, so it is non-null
     * whenever yes can be tapped.
     */
    private DisconnectDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof  DisconnectDialogListener) {
            mListener = (DisconnectDialogListener) activity;
        }
        else {
            // A host that does not implement the listener makes attaching throw, which surfaces
            // the mistake before the dialog appears.
            throw new RuntimeException(activity.getClass() + " doit implémenter " + DisconnectDialogListener.class + "pour utiliser cette dialog");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
	                .setTitle(getString(R.string._label_exit_title))
	                .setMessage(getString(R.string._label_exit))
	                .setNegativeButton(R.string._no, null)
	                .setPositiveButton(R.string._yes, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        // Passes this fragment to the host, not the DialogInterface received
	                        // by onClick.
	                        mListener.disconnect(DisconnectDialog.this);
	                    }
	                }).create();
    	
    	// Buttons are only created when the alert is shown, so tinting them must wait for this
    	// callback.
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
    
    public static DisconnectDialog newInstance() {
    	return new DisconnectDialog();
    }
}
