package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * Hears the row tapped in a ListDialog: the dialog's state, the row position and the row id.
 */
public interface ListDialogListener {
    void onListDialog(int state, int pos, int id);
}
