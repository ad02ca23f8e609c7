/*
 * Callback carrying a dialog's type and the int value it returns.
 */
package kr.ixtevio.lib.zoneplayer.interfaces;

public interface SingleChoiceDialogListener {

    void onDialog(int type, int value);
}
