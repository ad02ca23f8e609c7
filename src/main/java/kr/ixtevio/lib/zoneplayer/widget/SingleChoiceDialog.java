/*
 * Shows a single-choice list chosen by the type argument, with the stored index checked. A tap
 * reports the type and the tapped index to a listener, then the dialog closes itself. Type and
 * checked index travel in the arguments; the listener is a plain field set by getInstance.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;

/**
 * A list of options with one checked; a tap reports the option's index and closes the dialog.
 * Type 0 lists array/decoder_option, type 2 array/rotation_option.
 */
public class SingleChoiceDialog extends DialogFragment {

    private static final String ARG_TYPE = "type";
    private static final String ARG_CHECKED = "checked";

    private SingleChoiceDialogListener mListener;

    public static SingleChoiceDialog getInstance(int type, int checked, SingleChoiceDialogListener listener) {
        SingleChoiceDialog dialog = new SingleChoiceDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putInt(ARG_CHECKED, checked);
        dialog.setArguments(args);
        dialog.mListener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int type = requireArguments().getInt(ARG_TYPE);
        // Every type other than 2, not only 0, falls through to the decoder list.
        int items = type == 2 ? R.array.rotation_option : R.array.decoder_option;
        return new AlertDialog.Builder(requireContext())
                .setSingleChoiceItems(items, requireArguments().getInt(ARG_CHECKED), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onDialog(type, which);
                        }
                        // Dismissal happens whether or not a listener is set, so any tap closes
                        // the list.
                        dismiss();
                    }
                })
                .create();
    }
}
