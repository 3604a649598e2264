/*
 * Builds an alert dialog for the player, choosing its title, text and buttons from an integer
 * state kept in the fragment arguments, and reports button presses to an optional
 * BaseDialogListener. The static getInstance factories write the state, and optionally a code and
 * a message, into a Bundle and set the listener field directly. onCreateDialog reads these back
 * and switches on the state. Each button handler dismisses the fragment and then calls
 * onDialog(state, detail, choice), where choice is one of the DIALOG_CHOICE constants. A back-key
 * cancel reports DIALOG_CANCEL through onCancel.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

public class PlayerDialog extends DialogFragment implements BaseInterface {

    /**
     * Tag for callers to pass to a fragment manager when showing this dialog; nothing in this
     * class reads it.
     */
    public static final String DIALOG_TAG = "ZONEPLAYER_DIALOG";
    /**
     * Sent as the choice argument of onDialog only from onCancel, never from a button, and its
     * value 2 stays apart from the button choices -1, 0 and 1.
     */
    public static final int DIALOG_CANCEL = 2;
    /**
     * Choice codes sent as the third onDialog argument: negative, neutral and positive buttons
     * report -1, 0 and 1. DIALOG_CHOICE_NEUTRAL also fills the second argument in most states,
     * where there is no detail to pass on.
     */
    public static final int DIALOG_CHOICE_NEGATIVE = -1;
    public static final int DIALOG_CHOICE_NEUTRAL = 0;
    public static final int DIALOG_CHOICE_POSITIVE = 1;

    private static final String KEY_STATE = "state";
    private static final String KEY_CODE = "code";
    private static final String KEY_MESSAGE = "message";

    /**
     * Set only by the factories and never stored in the arguments, so an instance the fragment
     * manager rebuilds after a configuration change has no listener, and each null check below
     * then skips the callback.
     */
    private BaseDialogListener listener;
    /**
     * Stays 0 unless a factory stored a code. State 3 uses it to decide on the extra button, state
     * 10 shows it in the message, state 43 passes it back to the listener, and the default branch
     * prints it in its prefix.
     */
    private int code;
    private int state;
    /**
     * Optional text shown by states 5, 21, 24 and 43 and by the default branch; it stays null
     * unless the four-argument factory was used.
     */
    private String message;

    /**
     * No listener is set, so a press here only closes the dialog; code stays 0 and message stays
     * null.
     */
    public static PlayerDialog getInstance(int state) {
        PlayerDialog dialog = new PlayerDialog();

        Bundle args = new Bundle();

        args.putInt(KEY_STATE, state);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Same as the one-argument factory, but button presses and a back-key cancel are reported to
     * the listener.
     */
    public static PlayerDialog getInstance(int state, BaseDialogListener listener) {
        PlayerDialog dialog = new PlayerDialog();

        dialog.listener = listener;

        Bundle args = new Bundle();

        args.putInt(KEY_STATE, state);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Adds a code so state 3 can offer the extra button (code 1), state 10 can show the number,
     * and state 43 can return it to the listener.
     */
    public static PlayerDialog getInstance(int state, int code, BaseDialogListener listener) {
        PlayerDialog dialog = new PlayerDialog();

        dialog.listener = listener;

        Bundle args = new Bundle();

        args.putInt(KEY_STATE, state);
        args.putInt(KEY_CODE, code);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * The only factory that supplies message text. States 5, 21, 24 and 43 display it, and the
     * default branch uses it when it is not blank.
     */
    public static PlayerDialog getInstance(int state, int code, String message, BaseDialogListener listener) {
        PlayerDialog dialog = new PlayerDialog();

        dialog.listener = listener;

        Bundle args = new Bundle();

        args.putInt(KEY_STATE, state);
        args.putInt(KEY_CODE, code);
        args.putString(KEY_MESSAGE, message);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Runs each time the fragment needs its dialog, including after recreation, so every per-state
     * choice is derived again from the arguments and not from fields set earlier.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Bundle args = getArguments();

        // getInt returns 0 for a missing key, and 0 matches no case, so a dialog built without a
        // state falls into the default branch.
        state = args.getInt(KEY_STATE);

        // The containsKey checks leave code at 0 and message at null when the factory did not
        // store them.
        if(args.containsKey(KEY_CODE)) {
            code = args.getInt(KEY_CODE);
        }

        if(args.containsKey(KEY_MESSAGE)) {
            message = args.getString(KEY_MESSAGE);
        }

        // The cases are not in numeric order. States 4 and 6, and every other unlisted value, use
        // the default error layout at the end.
        switch(state) {
            case 1:
                builder.setMessage(R.string.dialog_message_network_warning);
                builder.setPositiveButton(R.string.play, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The handler dismisses the fragment before calling the listener, so the
                        // listener runs after this dialog has been told to close. Without a
                        // listener, the press only closes the dialog.
                        PlayerDialog.this.dismiss();
                        // For this state, Play reports (1, 0, 1) and Finish reports (1, 0, -1).
                        if (listener != null) listener.onDialog(state, DIALOG_CHOICE_NEUTRAL, DIALOG_CHOICE_POSITIVE);
                    }
                });
                builder.setNegativeButton(R.string.finish, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerDialog.this.dismiss();
                        if (listener != null) listener.onDialog(state, DIALOG_CHOICE_NEUTRAL, DIALOG_CHOICE_NEGATIVE);
                    }
                });
                break;
            case 2:
                builder.setTitle(R.string.dialog_title_finish_yes_no);
                builder.setMessage(R.string.dialog_message_finish_yes_no);
                builder.setPositiveButton(R.string.finish, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerDialog.this.dismiss();
                        if (listener != null) listener.onDialog(state, DIALOG_CHOICE_NEUTRAL, DIALOG_CHOICE_POSITIVE);
                    }
                });
                // Cancel here only closes the dialog and tells the listener nothing, unlike the
                // negative buttons of the other states.
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerDialog.this.dismiss();
                    }
                });
                break;
            case 3:
                builder.setMessage(R.string.dialog_message_end_reached);
                builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerDialog.this.dismiss();
                        if (listener != null) listener.onDialog(state, DIALOG_CHOICE_NEUTRAL, DIALOG_CHOICE_POSITIVE);
                    }
                });
                builder.setNegativeButton(R.string.replay_first, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerDialog.this.dismiss();
                        if (listener != null) listener.onDialog(state, DIALOG_CHOICE_NEUTRAL, DIALOG_CHOICE_NEGATIVE);
                    }
                });

                // The third button appears only when code is exactly 1. getInstance(3, listener)
                // leaves code at 0, so that dialog shows only Close and Replay.
                if(code == 1) {
                    builder.setNeutralButton(R.string.play_next, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PlayerDialog.this.dismiss();
                            // Reports choice 0, the neutral constant, which the listener can tell
                            // apart from a back-key cancel because a cancel reports 2.
                            if (listener != null) listener.onDialog(state, DIALOG_CHOICE_NEUTRAL, DIALOG_CHOICE_NEUTRAL);
                        }
                    });
                }
                break;
            case 5:
                // Displays the caller's message unchanged; this state depends on the four-argument
                // factory for its text.
                builder.setMessage(message);
                builder.setPositiveButton(R.string.play_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerDialog.this.dismiss();
                        if (listener != null) listener.onDialog(state, DIALOG_CHOICE_NEUTRAL, DIALOG_CHOICE_POSITIVE);
                    }
                });
                builder.setNegativeButton(R.string.play_first, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerDialog.this.dismiss();
                        if (listener != null) listener.onDialog(state, DIALOG_CHOICE_NEUTRAL, DIALOG_CHOICE_NEGATIVE);
                    }
                });
                break;
            case 21:
                builder.setMessage(message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerDialog.this.dismiss();
                        // States 21, 24, 26 and 42 pass their own state number as the second
                        // argument instead of 0, so OK here reports (21, 21, 1).
                        if (listener != null) listener.onDialog(state, 21, DIALOG_CHOICE_POSITIVE);
                    }
                });
                break;
            case 24:
                builder.setMessage(message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerDialog.this.dismiss();
                        if (listener != null) listener.onDialog(state, 24, DIALOG_CHOICE_POSITIVE);
                    }
                });
                builder.setNegativeButton(R.string.finish, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerDialog.this.dismiss();
                        if (listener != null) listener.onDialog(state, 24, DIALOG_CHOICE_NEGATIVE);
                    }
                });
                break;
            case 26:
                builder.setMessage(getResources().getString(R.string.dialog_message_detect_capture));
                builder.setPositiveButton(R.string.finish, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerDialog.this.dismiss();
                        if (listener != null) listener.onDialog(state, 26, DIALOG_CHOICE_POSITIVE);
                    }
                });
                break;
            case 42:
                builder.setMessage(getResources().getString(R.string.dialog_overlay_permission));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerDialog.this.dismiss();
                        if (listener != null) listener.onDialog(state, 42, DIALOG_CHOICE_POSITIVE);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerDialog.this.dismiss();
                        if (listener != null) listener.onDialog(state, 42, DIALOG_CHOICE_NEGATIVE);
                    }
                });
                break;
            case 43:
                builder.setTitle(R.string.dialog_title_common);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerDialog.this.dismiss();
                        // This is the only branch that hands the stored code back to the listener:
                        // getInstance(43, 500, text, l) reports (43, 500, 1) on OK.
                        if (listener != null) listener.onDialog(state, code, DIALOG_CHOICE_POSITIVE);
                    }
                });
                break;
            case 7:
                builder.setMessage(R.string.dialog_message_network_change);
                builder.setPositiveButton(R.string.play, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerDialog.this.dismiss();
                        if (listener != null) listener.onDialog(state, DIALOG_CHOICE_NEUTRAL, DIALOG_CHOICE_POSITIVE);
                    }
                });
                builder.setNegativeButton(R.string.finish, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerDialog.this.dismiss();
                        if (listener != null) listener.onDialog(state, DIALOG_CHOICE_NEUTRAL, DIALOG_CHOICE_NEGATIVE);
                    }
                });
                break;
            case 8:
                builder.setMessage(R.string.dialog_message_update_yes_no);
                builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerDialog.this.dismiss();
                        if (listener != null) listener.onDialog(state, DIALOG_CHOICE_NEUTRAL, DIALOG_CHOICE_POSITIVE);
                    }
                });
                builder.setNegativeButton(R.string.finish, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerDialog.this.dismiss();
                        if (listener != null) listener.onDialog(state, DIALOG_CHOICE_NEUTRAL, DIALOG_CHOICE_NEGATIVE);
                    }
                });
                break;
            case 9:
                builder.setMessage(getResources().getString(R.string.dialog_message_media_error));
                builder.setPositiveButton(R.string.finish, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerDialog.this.dismiss();
                        if (listener != null) listener.onDialog(state, DIALOG_CHOICE_NEUTRAL, DIALOG_CHOICE_POSITIVE);
                    }
                });
                break;
            case 10:
                // The resource string is used as a format pattern with code as its argument; when
                // no code was stored, the pattern receives 0.
                builder.setMessage(String.format(getResources().getString(R.string.dialog_message_data_info_error), code));
                builder.setPositiveButton(R.string.finish, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerDialog.this.dismiss();
                        if (listener != null) listener.onDialog(state, DIALOG_CHOICE_NEUTRAL, DIALOG_CHOICE_POSITIVE);
                    }
                });
                break;
            case 11:
                builder.setMessage(R.string.dialog_message_network_fail);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerDialog.this.dismiss();
                        if (listener != null) listener.onDialog(state, DIALOG_CHOICE_NEUTRAL, DIALOG_CHOICE_POSITIVE);
                    }
                });
                break;
            case 12:
                builder.setMessage(R.string.dialog_message_miracast_detect);
                builder.setPositiveButton(R.string.finish, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerDialog.this.dismiss();
                        if (listener != null) listener.onDialog(state, DIALOG_CHOICE_NEUTRAL, DIALOG_CHOICE_POSITIVE);
                    }
                });
                break;
            // Fallback for any unlisted state. It always shows the common title and a
            // "[state:code]" prefix: state 99 with code 3 and message "x" shows "[99:3] x".
            default:
                builder.setTitle(R.string.dialog_title_common);

                // A null or blank message falls back to the generic error text, which still gets
                // the prefix.
                if (StringUtil.isNotBlank(message)) {
                    builder.setMessage("[" + state + ":" + code + "] " + message);
                } else {
                    builder.setMessage("[" + state + ":" + code + "] " + getResources().getString(R.string.dialog_message_error_finish));
                }

                builder.setPositiveButton(R.string.finish, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerDialog.this.dismiss();
                        if (listener != null) listener.onDialog(state, DIALOG_CHOICE_NEUTRAL, DIALOG_CHOICE_POSITIVE);
                    }
                });
                break;
        }

        AlertDialog dialog = builder.create();

        return dialog;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * 백키에 대한 cancel 동작
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // A back-key cancel reports choice 2 with detail 0 in every state, including state 2,
        // whose Cancel button reports nothing.
        if (listener != null) listener.onDialog(state, DIALOG_CHOICE_NEUTRAL, DIALOG_CANCEL);
    }
}
