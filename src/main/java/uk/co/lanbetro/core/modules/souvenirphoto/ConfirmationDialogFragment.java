/*
 * Builds a two-button permission dialog whose message, permissions, request code and refusal text
 * travel in the fragment arguments. newInstance packs them, and onCreateDialog reads them back
 * each time the dialog is built.
 */
package uk.co.lanbetro.core.modules.souvenirphoto;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import uk.co.lanbetro.core.localisation.Localiser;

/**
 * Explains why a permission is needed. OK asks for the permissions through the activity with the
 * given request code, so the result reaches the screen that asked; Cancel shows the not-granted
 * toast.
 */
public class ConfirmationDialogFragment extends DialogFragment {

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_PERMISSIONS = "permissions";
    private static final String ARG_REQUEST_CODE = "request_code";
    private static final String ARG_NOT_GRANTED_MESSAGE = "not_granted_message";

    /**
     * The values go in a Bundle rather than in fields because the framework restores a recreated
     * fragment with its arguments, for example after a rotation.
     */
    public static ConfirmationDialogFragment newInstance(String message, String[] permissions, int requestCode, String notGrantedMessage) {
        ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putStringArray(ARG_PERMISSIONS, permissions);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        args.putString(ARG_NOT_GRANTED_MESSAGE, notGrantedMessage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Declared final so that both click listeners can read the same arguments after
        // onCreateDialog has returned.
        final Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Requesting through the activity sends the grant result to the activity's
                        // onRequestPermissionsResult with this request code, not to this fragment.
                        ActivityCompat.requestPermissions(getActivity(), args.getStringArray(ARG_PERMISSIONS), args.getInt(ARG_REQUEST_CODE));
                    }
                })
                .setNegativeButton(Localiser.INSTANCE.stringForIdentifier("BaseCancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the negative button runs this listener; dismissing the dialog any
                        // other way, such as with back, shows no toast.
                        Toast.makeText(getActivity(), args.getString(ARG_NOT_GRANTED_MESSAGE), Toast.LENGTH_SHORT).show();
                    }
                })
                .create();
    }
}
