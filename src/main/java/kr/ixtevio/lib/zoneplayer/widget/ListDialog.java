/*
 * Shows a dialog fragment of a set size that holds a list and an OK button, and reports the tapped
 * row through a ListDialogListener. getInstance puts the state code and window size into the
 * arguments, and onCreate copies them into fields. onCreateView builds the list and its handlers,
 * and onStart applies the size to the dialog window. The adapter comes only from setAdapter, which
 * must be called before the view is created; without it the list gets an empty string adapter.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.interfaces.ListDialogListener;

public class ListDialog extends DialogFragment {

	private static final String KEY_STATE = "state";
	private static final String KEY_WIDTH = "width";
	private static final String KEY_HEIGHT = "height";

	private int state;
	private int width;
	private int height;
	
	private ListView lvDialog;
	private Button btnOk;
	private ListAdapter adapter;
	
	/**
	 * Held per instance and set by getInstance.
	 */
	private ListDialogListener listener;

	public static final String DIALOG_TAG = "ZONEPLAYER_DIALOG_LIST";
	
	public static ListDialog getInstance(int _state, int _width, int _height, ListAdapter _adapter, ListDialogListener _listener) {
		ListDialog instance = new ListDialog();
		instance.listener = _listener;		
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_STATE, _state);
		bundle.putInt(KEY_WIDTH, _width);
		bundle.putInt(KEY_HEIGHT, _height);		
		instance.setArguments(bundle);		
		return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		state = getArguments().getInt(KEY_STATE);
		width = getArguments().getInt(KEY_WIDTH);
		height = getArguments().getInt(KEY_HEIGHT);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Dialog dialog = getDialog();
		
		View rootView = inflater.inflate(R.layout.fragment_list_button, container, false);
		
		dialog.setTitle(R.string.dialog_title_bookmark);
		lvDialog = (ListView) rootView.findViewById(R.id.lv_dialog);		
		btnOk = (Button) rootView.findViewById(R.id.btn_ok);		
		btnOk.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// Rows respond to taps only when a listener was set at creation; a tap closes the dialog
		// first, then passes the state, the position and the adapter's row id narrowed to int.
		if (listener != null) {
			lvDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					dialog.dismiss();
					
					if (listener != null) {
						listener.onListDialog(state, position, (int) id);
					}
				}
			});
		}
		
		if (adapter != null) {
			lvDialog.setAdapter(adapter);
		} else {
			// Fallback with no items, so the list shows nothing rather than having no adapter at
			// all.
			ArrayAdapter<String> tmpAdapter = new ArrayAdapter<String>(
					getActivity().getApplicationContext(),
					android.R.layout.simple_list_item_1);
			lvDialog.setAdapter(tmpAdapter);
		}
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// width and height go straight to Window.setLayout, so the dialog is resized this way each
		// time it starts.
		getDialog().getWindow().setLayout(width, height);
	}
	
	public void setAdapter(ListAdapter _adapter) {
		adapter = _adapter;
	}
}
