package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * Hears which button closed a PlayerDialog: the dialog's state, its code and the choice
 * (-1 negative, 0 neutral, 1 positive, 2 back-key cancel).
 */
public interface BaseDialogListener {
    void onDialog(int state, int code, int choice);
}
