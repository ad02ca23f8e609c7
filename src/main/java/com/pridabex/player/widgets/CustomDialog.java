/*
 * A dialog whose action, type and message live in its arguments, read back in onCreateDialog,
 * while the listener is set directly by getInstance. The buttons map to buttonIndex 1 and 0
 * through report.
 */
package com.pridabex.player.widgets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pridabex.player.R;

import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;

/**
 * A message with confirm and cancel buttons. The listener, which may be null, hears
 * onDialog(action, type, 1) on confirm and onDialog(action, type, 0) on cancel.
 * Actions: 1001 update, 1003 logout, 38 download status.
 */
public class CustomDialog extends DialogFragment {

    private static final String ARG_ACTION = "action";
    private static final String ARG_TYPE = "type";
    private static final String ARG_MESSAGE = "message";

    private BaseDialogListener mListener;

    public static CustomDialog getInstance(int action, int type, String message, BaseDialogListener listener) {
        CustomDialog dialog = new CustomDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_ACTION, action);
        args.putInt(ARG_TYPE, type);
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        // The listener lives only in this field, not in the arguments bundle.
        dialog.mListener = listener;
        return dialog;
    }

    /**
     * The action's own message: for 1003, the logout question.
     */
    public static CustomDialog getInstance(int action, BaseDialogListener listener) {
        // type becomes 0 and the message null, so the text comes from the default chosen in
        // onCreateDialog.
        return getInstance(action, 0, null, listener);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int action = requireArguments().getInt(ARG_ACTION);
        final int type = requireArguments().getInt(ARG_TYPE);
        String message = requireArguments().getString(ARG_MESSAGE);
        // Only action 1003 has a fallback text; any other action without a message shows a dialog
        // with only its buttons.
        if (message == null && action == 1003) {
            message = getString(R.string.dialog_message_logout);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setMessage(message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        report(action, type, 1);
                    }
                });
        // Action 38 gets only the confirm button, so its listener only ever hears buttonIndex 1.
        if (action != 38) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    report(action, type, 0);
                }
            });
        }
        return builder.create();
    }

    private void report(int action, int type, int buttonIndex) {
        // With a null listener, a click only closes the dialog.
        if (mListener != null) {
            mListener.onDialog(action, type, buttonIndex);
        }
    }
}
