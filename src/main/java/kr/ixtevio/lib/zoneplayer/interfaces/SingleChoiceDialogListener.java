package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * Hears the index of the item picked in a SingleChoiceDialog, together with the dialog's state.
 */
public interface SingleChoiceDialogListener {
    void onDialog(int state, int which);
}
