package kr.ixtevio.lib.zoneplayer.popup;

/**
 * Hears how a PopupDialog closed: a button with its state, code and result
 * (PopupDialog.RESULT_OK for button 0, RESULT_CANCEL for button 1), or a touch outside it.
 */
public interface PopupDialogListener {
    void onDialog(int state, int code, int result);

    void onCancel();
}
