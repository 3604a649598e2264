package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * Hears the text an EditTextDialog closed with, together with the dialog's state.
 */
public interface EditTextDialogListener {
    void onDialog(int state, String text);
}
