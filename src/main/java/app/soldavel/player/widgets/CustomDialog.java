/*
 * Builds an alert dialog whose message and buttons are chosen by an int id, and reports the
 * outcome to a listener along with that id and a caller-chosen code. getInstance stores the id,
 * the code and an optional message in the fragment arguments, and keeps the listener in a field.
 * onCreateDialog reads the arguments back into the id and code fields before any button can report
 * them. A positive press reports 1, a negative press reports -1, and a cancel reports 2.
 */
package app.soldavel.player.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.soldavel.player.R;

import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * The app's prompts, chosen by id, with PlayerDialog's factory methods. The button pressed is
 * reported through BaseDialogListener.onDialog(id, code, choice) with the code the dialog was
 * given (a list position, an index or a download id), so callers can tell which item it was about.
 * The listener may be null.
 */
public class CustomDialog extends DialogFragment {
    /**
     * Cancel has its own value, so callers can tell Back or an outside touch apart from either
     * button.
     */
    public static final int DIALOG_CANCEL = 2;
    public static final int DIALOG_CHOICE_NEGATIVE = -1;
    public static final int DIALOG_CHOICE_POSITIVE = 1;

    private static final String KEY_ID = "id";
    private static final String KEY_CODE = "code";
    private static final String KEY_MESSAGE = "message";

    /**
     * The listener is held only in this field, not in the arguments. A dialog the framework
     * recreates, for example after rotation, therefore has a null listener and reports nothing.
     */
    private BaseDialogListener listener;
    private int id;
    private int code;

    public static CustomDialog getInstance(int id, BaseDialogListener listener) {
        // The code defaults to 0 and there is no message, so this overload only suits ids that
        // carry their own message text.
        return getInstance(id, 0, null, listener);
    }

    public static CustomDialog getInstance(int id, int code, BaseDialogListener listener) {
        return getInstance(id, code, null, listener);
    }

    public static CustomDialog getInstance(int id, int code, String message, BaseDialogListener listener) {
        CustomDialog dialog = new CustomDialog();
        dialog.listener = listener;

        Bundle args = new Bundle();
        args.putInt(KEY_ID, id);
        args.putInt(KEY_CODE, code);
        args.putString(KEY_MESSAGE, message);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Bundle args = requireArguments();
        id = args.getInt(KEY_ID);
        code = args.getInt(KEY_CODE);
        String message = args.getString(KEY_MESSAGE);

        switch (id) {
            case 1:
                builder.setMessage(R.string.dialog_message_network_alert);
                setButtons(builder, R.string.download, R.string.cancel);
                break;
            case 16:
                // Id 16 inserts the given message into the delete text. A null or blank message
                // falls back to the R.string.item word.
                builder.setMessage(getString(R.string.dialog_message_delete,
                        StringUtil.isNotBlank(message) ? message : getString(R.string.item)));
                setButtons(builder, R.string.delete, R.string.cancel);
                break;
            case 20:
                builder.setMessage(R.string.dialog_message_invalid_cert_term);
                setButtons(builder, R.string.ok, 0);
                break;
            case 23:
                builder.setMessage(R.string.dialog_message_no_download);
                setButtons(builder, R.string.ok, 0);
                break;
            case 25:
                builder.setMessage(R.string.dialog_message_no_storage);
                setButtons(builder, R.string.ok, 0);
                break;
            case 27:
                builder.setMessage(R.string.dialog_message_delete_active_download);
                setButtons(builder, R.string.delete, R.string.cancel);
                break;
            case 28:
                builder.setMessage(R.string.dialog_message_delete_all_download);
                setButtons(builder, R.string.delete, R.string.cancel);
                break;
            case 29:
                builder.setMessage(R.string.dialog_message_delete_download);
                setButtons(builder, R.string.delete, R.string.cancel);
                break;
            case 31:
                builder.setMessage(R.string.dialog_message_low_storage);
                setButtons(builder, R.string.ok, 0);
                break;
            case 32:
                builder.setMessage(R.string.dialog_message_exist_active_download);
                setButtons(builder, R.string.ok, 0);
                break;
            case 33:
                builder.setMessage(R.string.dialog_message_no_network_retry);
                setButtons(builder, R.string.retry, R.string.cancel);
                break;
            case 34:
                builder.setMessage(R.string.dialog_message_media_unmounted);
                setButtons(builder, R.string.ok, 0);
                break;
            case 1001:
                // Id 1001 shows only the caller's text, so it needs the four-argument getInstance
                // to say anything.
                builder.setMessage(message);
                setButtons(builder, R.string.update, R.string.close);
                break;
            case 1003:
                builder.setMessage(R.string.dialog_message_logout);
                setButtons(builder, R.string.logout, R.string.cancel);
                break;
            default:
                // 21, 30, 35, 38 and any other id show the message they were given.
                builder.setMessage(message);
                setButtons(builder, R.string.ok, 0);
                break;
        }

        return builder.create();
    }

    private void setButtons(AlertDialog.Builder builder, int positive, int negative) {
        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // dismiss does not trigger onCancel, so a button press reports exactly one choice
                // and never also DIALOG_CANCEL.
                dismiss();
                report(DIALOG_CHOICE_POSITIVE);
            }
        });
        // A negative label of 0 means no negative button. Ids built with R.string.ok and 0 can
        // only be confirmed or cancelled.
        if (negative != 0) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                    report(DIALOG_CHOICE_NEGATIVE);
                }
            });
        }
    }

    private void report(int choice) {
        if (listener != null) {
            // The id and code come from the fields set in onCreateDialog; the buttons that call
            // this exist only after that method has run.
            listener.onDialog(id, code, choice);
        }
    }

    /**
     * Back key or a touch outside.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // The base handling runs first. The cancel is then reported with the same id and code a
        // button would use.
        super.onCancel(dialog);
        report(DIALOG_CANCEL);
    }
}
