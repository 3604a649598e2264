/*
 * Shows a single modal message overlay inside a caller-supplied ViewGroup, with up to two buttons
 * and a touch-to-cancel area. The static with() factory is the entry point. It removes any dialog
 * still showing, builds a new one and stores it in the static instance. It then calls the
 * parameterised init, which fills in the text, wires the handlers and adds the view to the parent.
 * Every handler reads and clears that static instance, so one dialog at a time is tracked and
 * closed through it.
 */
package kr.ixtevio.lib.zoneplayer.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

public class PopupDialog extends FrameLayout {
    /**
     * Result codes passed to onDialog: RESULT_OK comes from the first button and RESULT_CANCEL
     * from the second.
     */
    public static final int RESULT_OK       = 0b00;
    public static final int RESULT_CANCEL   = 0b01;

    View layoutDialog;

    TextView tvMessage;
    TextView tvBtn0;
    TextView tvBtn1;
    PopupDialogListener listener;
    ViewGroup rootView;

    /**
     * Holds the dialog currently shown. with() sets it before init runs. It is cleared when a
     * button, the cancel touch or a new with() call removes the dialog.
     */
    private static PopupDialog instance;

    public PopupDialog(Context context) {
        super(context);
        init();
    }

    public PopupDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PopupDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init(){
        inflate(getContext(), R.layout.dialog_popup, this);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Being clickable makes this full-size frame consume touches, so they do not reach views
        // under the overlay.
        setClickable(true);

        layoutDialog    = findViewById(R.id.layout_dialog);
        tvMessage       = findViewById(R.id.tv_message);
        tvBtn0          = findViewById(R.id.tv_button_0);
        tvBtn1          = findViewById(R.id.tv_button_1);
    }

    /**
     * Expects the static instance to already be this object, because rootView and listener are
     * written through it; with() guarantees that order. A blank msg leaves the layout's own text
     * in place.
     */
    void init(final int state, final int code, String msg, String textBtn0, String textBtn1, ViewGroup parent, PopupDialogListener listener){
        if (StringUtil.isNotBlank(msg)){
            tvMessage.setText(msg);
        }
        instance.rootView = parent;
        instance.listener = listener;

        // A press (ACTION_DOWN) on this view cancels the dialog: onCancel runs before the view is
        // removed, and true is returned to consume the gesture. Other actions return false.
        layoutDialog.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if ( instance != null && instance.rootView != null) {

                        if (instance.listener != null) {
                            instance.listener.onCancel();
                        }
                        instance.rootView.removeView(instance);
                        instance = null;
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        // A button is shown and wired only when its text is not blank; otherwise it keeps whatever
        // visibility the layout gives it.
        if (StringUtil.isNotBlank(textBtn0)){
            TextView tvButton = findViewById(R.id.tv_button_0);
            tvButton.setText(textBtn0);
            tvButton.setVisibility(View.VISIBLE);
            tvButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view is removed before the listener runs and instance is cleared
                    // afterwards, so the callback still sees this dialog in the static field.
                    instance.rootView.removeView(instance);
                    if (instance.listener != null) instance.listener.onDialog(state, code, RESULT_OK);
                    instance = null;
                }
            });
        }

        if (StringUtil.isNotBlank(textBtn1)){
            TextView tvButton = findViewById(R.id.tv_button_1);
            tvButton.setText(textBtn1);
            tvButton.setVisibility(View.VISIBLE);
            tvButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    instance.rootView.removeView(instance);
                    if (instance.listener != null) instance.listener.onDialog(state, code, RESULT_CANCEL);
                    instance = null;
                }
            });
        }

        // Adding to the parent is the last step, so the dialog appears only once all its text and
        // handlers are set.
        parent.addView(instance);
    }

    public static PopupDialog with(Context context, final int state, final int code, String message, String textBtn0, String textBtn1, ViewGroup root, PopupDialogListener listener){
        if (context == null) return null;
        // Tears down the previous dialog first and drops its listener, so that listener gets no
        // callback for this replacement.
        if(instance != null) {
            instance.rootView.removeView(instance);
            instance.listener = null;
            instance = null;
        }

        instance = new PopupDialog(context);
        instance.init(state, code, message, textBtn0, textBtn1, root, listener);

        return instance;
    }
}
