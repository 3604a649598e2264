/*
 * Shows each dialog fragment of the widget package inside a Robolectric FragmentActivity, presses
 * a button or taps a list row, and checks what the dialog passes to its listener. Every listener
 * appends a formatted string to calls, so a single list comparison checks both the values and the
 * order of the callbacks. show runs the fragment transaction and idles the main looper, so the
 * dialog exists by the time show returns.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private final List<String> calls = new ArrayList<>();
    private FragmentActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Returns the AlertDialog for button and list checks, or null when the fragment's dialog is
     * not one. executePendingTransactions makes the fragment create its dialog now, and idling
     * runs anything it posted.
     */
    private AlertDialog show(DialogFragment dialog) {
        dialog.show(activity.getSupportFragmentManager(), "test");
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getDialog() instanceof AlertDialog ? (AlertDialog) dialog.getDialog() : null;
    }

    /**
     * The click goes through the real button so the dialog's own listener runs; idling then
     * delivers anything posted from it.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playerDialogReportsStateCodeAndChoice() {
        // Neutral, positive and cancel are expected to report choices 0, 1 and 2. The first
        // instance's second argument (1) does not come back as the code, which stays 0, while the
        // four-argument form passes its 7 through.
        click(show(PlayerDialog.getInstance(3, 1, (s, c, ch) -> calls.add(s + "," + c + "," + ch))), AlertDialog.BUTTON_NEUTRAL);
        click(show(PlayerDialog.getInstance(43, 7, "m", (s, c, ch) -> calls.add(s + "," + c + "," + ch))), AlertDialog.BUTTON_POSITIVE);
        // cancel() takes the cancel path rather than a button, so the looper is idled by hand
        // afterwards.
        show(PlayerDialog.getInstance(2, (s, c, ch) -> calls.add(s + "," + c + "," + ch))).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("3,0,0", "43,7,1", "2,0,2"), calls);
    }

    @Test
    public void editTextDialogHandsBackTheTextOrTheDefault() {
        // The state comes back as 2, together with whatever was typed into et_input.
        AlertDialog d = show(EditTextDialog.getInstance(EditTextDialog.STATE_SEEK_TIME, (s, t) -> calls.add(s + ":" + t)));
        ((EditText) d.findViewById(kr.ixtevio.lib.zoneplayer.R.id.et_input)).setText("25");
        click(d, AlertDialog.BUTTON_POSITIVE);
        // Negative on a fresh dialog, with nothing typed, is expected to give 10.
        click(show(EditTextDialog.getInstance(EditTextDialog.STATE_SEEK_TIME, (s, t) -> calls.add(s + ":" + t))), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("2:25", "2:10"), calls);
    }

    @Test
    public void singleChoiceDialogListsTheResourceArrayAndReportsTheIndex() {
        AlertDialog d = show(SingleChoiceDialog.getInstance(SingleChoiceDialog.ROTATION_OPTION, 0, (s, w) -> calls.add(s + ":" + w)));
        ListView list = d.getListView();
        // ROTATION_OPTION fills the list from R.array.rotation_option, so it has three rows and
        // row 1 matches the array's second string.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(activity.getResources().getStringArray(kr.ixtevio.lib.zoneplayer.R.array.rotation_option)[1],
                list.getAdapter().getItem(1).toString());
        // A tap on row 1 reports state 2 and index 1; the view argument may be null here.
        list.performItemClick(null, 1, 1);
        // DECODER_OPTION lists two entries. It is only shown, never tapped, so calls keeps a
        // single entry.
        d = show(SingleChoiceDialog.getInstance(SingleChoiceDialog.DECODER_OPTION, 1, (s, w) -> calls.add(s + ":" + w)));
        assertEquals(2, d.getListView().getAdapter().getCount());
        assertEquals(List.of("2:1"), calls);
    }

    @Test
    public void listDialogReportsTheTappedRow() {
        // The adapter is set on the fragment before show, so the list has its rows once the view
        // is created.
        ListDialog dialog = ListDialog.getInstance(5, 300, 400, null, (s, p, id) -> calls.add(s + "," + p + "," + id));
        dialog.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b"}));
        show(dialog);
        // ListDialog keeps its list in the fragment's own view rather than in an AlertDialog, so
        // the row is found there by id.
        ListView list = dialog.getView().findViewById(kr.ixtevio.lib.zoneplayer.R.id.lv_dialog);
        // ArrayAdapter's item id is its position, so row 1 reports position 1 and id 1, along with
        // state 5.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        assertEquals(List.of("5,1,1"), calls);
    }
}
