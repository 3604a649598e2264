/*
 * Shows an AlertDialog with a text field and reports the entered text to an
 * EditTextDialogListener, together with the state code it was created with. getInstance stores the
 * state in the fragment arguments, onCreateDialog reads it back to pick the layout and buttons,
 * and the two click listeners read the state and et fields set there. The listener lives only in
 * an instance field, not in the arguments, so a fragment rebuilt by the system has none, and the
 * null checks leave its buttons only dismissing.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;

public class EditTextDialog extends DialogFragment {

	private static final String KEY_STATE = "state";

	public static final int STATE_ADMIN_MODE = 1;
	public static final int STATE_SEEK_TIME = 2;

	public static final String DIALOG_TAG = "EDIT_TEXT_DIALOG";

	private int state;
	private EditText et;
	private EditTextDialogListener listener;

	public static EditTextDialog getInstance(int state, EditTextDialogListener l) {
		EditTextDialog instance = new EditTextDialog();
		instance.listener = l;
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_STATE, state);
		instance.setArguments(bundle);
		return instance;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		state = getArguments().getInt(KEY_STATE);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view;
		// Any state other than the two constants gives a dialog with no view and no buttons, so et
		// stays null but no handler can run to read it.
		switch (state) {
		case STATE_ADMIN_MODE: // 관리자 모드 입장시
			view = inflater.inflate(R.layout.dialog_edittext, null);
			et = (EditText) view.findViewById(R.id.et_input);
			builder.setView(view);
			builder.setPositiveButton(R.string.ok, dismissListener);
			break;
		case STATE_SEEK_TIME:
			view = inflater.inflate(R.layout.dialog_seek_time, null);
			et = (EditText) view.findViewById(R.id.et_input);
			builder.setView(view);
			builder.setPositiveButton(R.string.ok, dismissListener);
			builder.setNegativeButton(R.string.value_default, defaultListener);
			break;
		}

		return builder.create();
	}

	DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (listener != null) {
				listener.onDialog(state, et.getText().toString());
			}
			dialog.dismiss();
		}
	};

	DialogInterface.OnClickListener defaultListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (listener != null) {
				// Sends the fixed text "10" instead of the field contents, under the same state
				// code as the OK button.
				listener.onDialog(state, "10");
			}
			dialog.dismiss();
		}
	};

}
