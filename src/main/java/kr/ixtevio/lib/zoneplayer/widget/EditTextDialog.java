/*
 * Shows a one-line input dialog whose kind is an int type kept in the fragment arguments. When OK
 * is pressed, it passes that type and the typed text to a listener. Build it through getInstance,
 * because onCreateDialog reads the type with requireArguments and throws when there are none.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;

/**
 * One line of input; OK reports the text as typed. Type 1 asks for the admin code (hidden),
 * type 2 for the skip time in seconds.
 */
public class EditTextDialog extends DialogFragment {

    private static final String ARG_TYPE = "type";

    /**
     * Only getInstance sets this field, and it is not saved in the arguments. A fragment the
     * system recreates therefore has none, and its OK press reports nothing because of the null
     * check below.
     */
    private EditTextDialogListener mListener;

    public static EditTextDialog getInstance(int type, EditTextDialogListener listener) {
        EditTextDialog dialog = new EditTextDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        dialog.setArguments(args);
        dialog.mListener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int type = requireArguments().getInt(ARG_TYPE);
        final EditText editText = new EditText(requireContext());
        editText.setSingleLine(true);
        // Any type other than 1, such as type 2 for seconds, gets a numeric keyboard instead of
        // hidden text.
        editText.setInputType(type == 1
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_NUMBER);
        return new AlertDialog.Builder(requireContext())
                .setTitle(type == 1 ? R.string.dialog_title_admin_code : R.string.dialog_title_skip_time)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            // The text goes out exactly as typed, even when empty; no parsing or
                            // range check happens here.
                            mListener.onDialog(type, editText.getText().toString());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
