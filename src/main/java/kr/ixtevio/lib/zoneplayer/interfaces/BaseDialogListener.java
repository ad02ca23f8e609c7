package kr.ixtevio.lib.zoneplayer.interfaces;

public interface BaseDialogListener {

    /**
     * @param buttonIndex 1 confirms; any other value closes without confirming
     */
    void onDialog(int action, int type, int buttonIndex);
}
