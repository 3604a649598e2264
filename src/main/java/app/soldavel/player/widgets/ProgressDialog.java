package app.soldavel.player.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.soldavel.player.R;

/**
 * A spinner with a waiting message, shown while files and rows are deleted. It cannot be cancelled
 * by the user; the caller dismisses it.
 */
public class ProgressDialog extends DialogFragment {
    /**
     * Every caller passes 0; there is only the one waiting message.
     */
    public static ProgressDialog getInstance(int type) {
        ProgressDialog dialog = new ProgressDialog();
        dialog.setCancelable(false);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        layout.addView(new ProgressBar(getActivity()));

        TextView message = new TextView(getActivity());
        message.setPadding(padding, 0, 0, 0);
        message.setText(R.string.dialog_message_waiting);
        layout.addView(message);

        return new AlertDialog.Builder(getActivity()).setView(layout).create();
    }
}
