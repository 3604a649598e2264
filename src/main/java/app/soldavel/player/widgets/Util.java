/*
 * Shows Material Snackbar messages through one static Snackbar shared by every caller, so a new
 * message first dismisses a still-visible one and replaces it. The getSnack overloads build the
 * bar and store it in that field. The snack overloads show it, optionally after adding an action
 * button. isSnack and dismissSnack query and clear the same field, so they only see bars made
 * here.
 */
package app.soldavel.player.widgets;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class Util {
    private static Snackbar snackbar;

    /**
     * A stored bar that is no longer shown is not dismissed; the field is simply overwritten.
     */
    private static Snackbar getSnack(View contents, String msg, int len) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
        }
        snackbar = Snackbar.make(contents, msg, len);
        return snackbar;
    }

    /**
     * msg is passed to the Snackbar.make overload that takes a string resource id.
     */
    private static Snackbar getSnack(View contents, int msg, int len) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
        }
        snackbar = Snackbar.make(contents, msg, len);
        return snackbar;
    }

    public static boolean isSnack() {
        return snackbar != null && snackbar.isShown();
    }

    public static void snack(View contents, String msg, int len) {
        getSnack(contents, msg, len).show();
    }

    public static void snack(View contents, int msg, int len) {
        getSnack(contents, msg, len).show();
    }

    public static void snack(View contents, String msg, int len, String msg2, View.OnClickListener listener) {
        // The action is set on the field getSnack just filled, so show must follow in the same
        // call.
        getSnack(contents, msg, len);
        snackbar.setAction(msg2, listener);
        snackbar.show();
    }

    public static void snack(View contents, int msg, int len, String msg2, View.OnClickListener listener) {
        getSnack(contents, msg, len);
        snackbar.setAction(msg2, listener);
        snackbar.show();
    }

    public static void snack(View contents, String msg, int len, int msg2, View.OnClickListener listener) {
        getSnack(contents, msg, len);
        snackbar.setAction(msg2, listener);
        snackbar.show();
    }

    public static void snack(View contents, int msg, int len, int msg2, View.OnClickListener listener) {
        getSnack(contents, msg, len);
        snackbar.setAction(msg2, listener);
        snackbar.show();
    }

    public static void dismissSnack() {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
        }
    }
}
