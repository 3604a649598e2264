/*
 * Shows a single-choice list for one of three option kinds and reports the tapped index to an
 * optional SingleChoiceDialogListener. The factories store the kind and the preselected index in
 * the arguments and set the listener field. The four-argument factory also copies the MrlData
 * titles into an array. onCreateDialog reads these back and fills the list from a string-array
 * resource or from that title array. Tapping a row reports onDialog(state, index) and closes the
 * dialog, while the single button only closes it.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.MrlData;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;

public class SingleChoiceDialog extends DialogFragment {

    public static final String DIALOG_TAG = "SINGLE_CHOICE_DIALOG";
    public static final int DECODER_OPTION = 0;
    public static final int VIDEO_QUALITY = 1;
    public static final int ROTATION_OPTION = 2;

    private static final String KEY_STATE = "state";
    private static final String KEY_SELECTED = "selected";

    /**
     * The listener, like titleArray, lives only in fields, so a dialog rebuilt by the fragment
     * manager has neither: taps are then not reported, and the video quality list loses its
     * titles.
     */
    private SingleChoiceDialogListener listener;
    private int state;
    private String [] titleArray;
    private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };
    /**
     * Fires on a tap of a list row, not on a button, so a choice takes effect at once. which is
     * the row index, so tapping the third quality reports (VIDEO_QUALITY, 2).
     */
    private DialogInterface.OnClickListener selectItemListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (listener != null) listener.onDialog(state, which);
            dialog.dismiss();
        }
    };

    public static SingleChoiceDialog getInstance(int state) {
        SingleChoiceDialog dialog = new SingleChoiceDialog();

        Bundle args = new Bundle();

        args.putInt(KEY_STATE, state);
        dialog.setArguments(args);

        return dialog;
    }

    public static SingleChoiceDialog getInstance(int state, SingleChoiceDialogListener l) {
        SingleChoiceDialog dialog = new SingleChoiceDialog();

        dialog.listener = l;

        Bundle args = new Bundle();

        args.putInt(KEY_STATE, state);
        dialog.setArguments(args);

        return dialog;
    }

    public static SingleChoiceDialog getInstance(int state, int selected, SingleChoiceDialogListener l) {
        SingleChoiceDialog dialog = new SingleChoiceDialog();

        dialog.listener = l;

        Bundle args = new Bundle();

        args.putInt(KEY_STATE, state);
        args.putInt(KEY_SELECTED, selected);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Copies titles in list order so the index reported on selection matches the position in
     * arrayList; a null list leaves titleArray null.
     */
    public static SingleChoiceDialog getInstance(int state, int selected, ArrayList<MrlData> arrayList, SingleChoiceDialogListener l) {
        SingleChoiceDialog dialog = new SingleChoiceDialog();

        if(arrayList != null) {
            dialog.titleArray = new String[arrayList.size()];

            for(int i=0; i<arrayList.size(); i++) {
                MrlData data = arrayList.get(i);
                dialog.titleArray[i] = data.title;
            }
        }

        dialog.listener = l;

        Bundle args = new Bundle();

        args.putInt(KEY_STATE, state);
        args.putInt(KEY_SELECTED, selected);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Bundle args = getArguments();

        state = args.getInt(KEY_STATE);
        // A missing selected key gives 0, so the factories that store no index preselect the first
        // row.
        int selectedIndex = args.getInt(KEY_SELECTED);

        // Any other state matches no case, so the dialog gets neither a title nor items.
        switch(state) {
            case DECODER_OPTION:
                builder.setTitle(R.string.decoder);
                builder.setSingleChoiceItems(R.array.decoder_option, selectedIndex, selectItemListener);
                // The positive slot carries the cancel label and only dismisses, with no callback
                // to the listener.
                builder.setPositiveButton(R.string.cancel, dismissListener);
                break;
            case VIDEO_QUALITY:
                builder.setTitle(R.string.video_quality);
                builder.setSingleChoiceItems(titleArray, selectedIndex, selectItemListener);
                builder.setPositiveButton(R.string.cancel, dismissListener);
                break;
            case ROTATION_OPTION:
                builder.setTitle(R.string.rotation);
                builder.setSingleChoiceItems(R.array.rotation_option, selectedIndex, selectItemListener);
                builder.setPositiveButton(R.string.cancel, dismissListener);
                break;
        }

        AlertDialog dialog = builder.create();

        return dialog;
    }
}
