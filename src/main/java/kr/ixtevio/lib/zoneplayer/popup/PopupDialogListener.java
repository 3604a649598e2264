package kr.ixtevio.lib.zoneplayer.popup;

/**
 * Hears a PopupDialog: the button pressed (with the dialog's state and code), or a touch outside
 * it.
 */
public interface PopupDialogListener {
    void onDialog(int state, int code, int result);

    void onCancel();
}
