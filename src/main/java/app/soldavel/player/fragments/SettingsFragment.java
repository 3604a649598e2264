/*
 * Builds the settings screen and keeps each control in step with stored configuration. initView
 * inflates the layout, loads every switch and label from ConfigurationManager or PreferenceUtil,
 * and only then attaches this fragment as listener. Toggles are saved at once in onCheckedChanged.
 * Choice and text dialogs report back through the two onDialog overloads, keyed by a state code. A
 * hidden admin panel is unlocked by rapid taps on the version row followed by a code entry; the
 * tap flag and counter are shared with a delayed handler that resets them.
 */
package app.soldavel.player.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.soldavel.player.AppInterface;
import app.soldavel.player.MainActivity;
import app.soldavel.player.R;
import app.soldavel.player.interfaces.IBackPressedListener;
import app.soldavel.player.utils.PreferenceUtil;
import app.soldavel.player.widgets.CustomDialog;

import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService4;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.EditTextDialog;
import kr.ixtevio.lib.zoneplayer.widget.SingleChoiceDialog;

/**
 * The class is its own click, checked-change and dialog listener, so each handler tells its
 * sources apart by view reference or by the dialog's state code.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, IBackPressedListener, CompoundButton.OnCheckedChangeListener, BaseInterface, AppInterface, SingleChoiceDialogListener, EditTextDialogListener {

    /**
     * Each switch mirrors one stored flag, and a change is written back immediately in
     * onCheckedChanged.
     */
    private Switch swPush;
    private Switch swUseCell;
    private Switch swDownloadNotification;
    Switch swPlayEndAlert;
    private Switch swDRMAuthOK;

    private View viewDecoder;
    private View viewSkipTime;
    private View viewRotation;

    private TextView tvDecoder;
    private TextView tvRotation;
    private TextView tvSkipTime;
    private TextView tvUsableSize;

    private Switch swExtSD;

    Switch swDebug;
    private Switch swPlayRate4x;

    TextView tvVersion;
    TextView tvDeviceID;

    /**
     * The admin switches stay null until bindAdminSwitches runs; onDialog tests swMiracastAllow
     * for null to know whether that binding has happened yet.
     */
    private Switch swMiracastAllow;
    private Switch swCaptureAllow;

    View viewVersion;
    View ivSend;

    private View viewAdmin;

    Toast toastAdminMode;

    /**
     * These are the reset message code, the number of counted taps that opens the code dialog, and
     * the window in milliseconds, measured from the first tap, in which those taps must land.
     */
    static final int RESET_ADMIN_MODE = 0;
    static final int OK_ADMIN_MODE = 7;
    static final int RESET_TIME = 4000;
    static final String ADMIN_CODE = "92984070";
    /**
     * The counter holds taps made after the one that opened the window, and the flag marks the
     * window as open; the reset message sets them back to zero and false.
     */
    int countAdminModeTryTouch;
    boolean isAdminModeTry;

    /**
     * Handles the delayed message posted by doAdminMode and ends the window however many taps were
     * made, so someone who stops short of seven must start over.
     */
    private Handler resetAdminModeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == RESET_ADMIN_MODE) {
                isAdminModeTry = false;
                countAdminModeTryTouch = 0;
            }
        }
    };

    /**
     * This is cast from the host in initView and used by the account and logout helpers; it stays
     * null if the fragment has no activity at that point.
     */
    MainActivity activity = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initView(inflater, container);
    }

    @Override
    public void onClick(View v) {
        if (v == viewDecoder) {
            dialogDecoderSetting();
        } else if (v == viewRotation) {
            dialogRotationSetting();
        } else if (v == viewSkipTime) {
            dialogSkipSetting();
        } else if (v == viewVersion) {
            doAdminMode();
        } else if (v == ivSend) {
            sendSMS();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        if (v == swPush) {
            PreferenceUtil.getInstance(getContext()).putBoolean("use-push", isChecked);
        } else if (v == swUseCell) {
            ConfigurationManager.setAllowDataNetwork(getContext(), isChecked);
        } else if (v == swDownloadNotification) {
            ConfigurationManager.setUseDownloadNotification(getContext(), isChecked);
        } else if (v == swPlayEndAlert) {
            ConfigurationManager.setPlayEndAlert(getContext(), isChecked);
        } else if (v == swExtSD) {
            // Storage may not move while a download runs, so a notice is shown and the switch is
            // flipped back. CompoundButton does not re-notify from a setChecked made inside its
            // own callback, so the revert does not loop.
            if (DownloadService4.getActiveDownload() != null) {
                dialogDownloadStatus();
                swExtSD.setChecked(!isChecked);
                return;
            }
            // 변경하려는 경로가 사용 가능한지 확인
            if (ContentFileManager.getInstance(getActivity()).setUseExtSDCard(isChecked)) {
                // The choice is saved only after the manager accepts the path. The folder manager
                // is re-initialized next, then the label is refreshed; setStorageSize reads the
                // saved flag, so saving must come first.
                ConfigurationManager.setUseExtSDCard(getContext(), isChecked);
                // 폴더 관리자 새로고침
                ContentFileManager.getInstance(getActivity()).initialize();
                // 용량 변경
                setStorageSize();
            } else {
                // On refusal the stored flag is forced to false and the switch unchecked, so
                // turning it on with no usable card ends with the switch off.
                ConfigurationManager.setUseExtSDCard(getContext(), false);
                // 안내 메세지
                if (getActivity() != null) {
                    Lib.toaster(getActivity(), R.string.dialog_message_no_ext_sd);
                }
                swExtSD.setChecked(false);
            }
        } else if (v == swDebug) {
            ConfigurationManager.setDebug(getContext(), isChecked);
        } else if (v == swMiracastAllow) {
            ConfigurationManager.setAllowMiracast(getContext(), isChecked);
        } else if (v == swCaptureAllow) {
            ConfigurationManager.setAllowCapture(getContext(), isChecked);
        } else if (v == swPlayRate4x) {
            ConfigurationManager.setAllowRate4x(getContext(), isChecked);
        } else if (v == swDRMAuthOK) {
            ConfigurationManager.setAllowNonDRMAuth(getContext(), isChecked);
        }
    }

    /**
     * data is the chosen row and must be a valid index into the matching string array, or the
     * array read throws. For example, state 2 with data 1 stores rotation 1 and shows the second
     * entry of rotation_option.
     */
    @Override
    public void onDialog(int state, int data) {
        // 0: decoder choice, 2: rotation choice
        if (state == 0) {
            ConfigurationManager.setDecoderMode(getContext(), data);
            tvDecoder.setText(getResources().getStringArray(R.array.decoder_option)[data]);
        } else if (state == 2) {
            ConfigurationManager.setRotation(getContext(), data);
            tvRotation.setText(getResources().getStringArray(R.array.rotation_option)[data]);
        }
    }

    @Override
    public void onDialog(int state, String data) {
        // 1: admin code input, 2: skip time input
        if (state == 1) {
            if (getActivity() != null) {
                // The expected code comes from Lib.getAdminCode using the device UUID and
                // ADMIN_CODE. A blank result or a mismatch does nothing and shows no message.
                String dCode = Lib.getAdminCode(Lib.getDeviceUUID(getActivity()), ADMIN_CODE);
                if (StringUtil.isNotBlank(dCode) && StringUtil.equals(dCode, data)) {
                    // A correct code toggles admin mode. Turning it off hides the panel, while its
                    // switches stay bound with their listeners.
                    boolean b = ConfigurationManager.getIsAdmin(getActivity());
                    if (b) {
                        ConfigurationManager.setIsAdmin(getContext(), false);
                        Lib.toaster(getActivity(), R.string.message_un_administrator);
                        viewAdmin.setVisibility(View.GONE);
                    } else {
                        ConfigurationManager.setIsAdmin(getContext(), true);
                        Lib.toaster(getActivity(), R.string.message_change_administrator);
                        viewAdmin.setVisibility(View.VISIBLE);
                        // Binding happens only the first time, which covers a view built while
                        // admin mode was off; later toggles reuse the bound switches.
                        if (swMiracastAllow == null && getView() != null) {
                            bindAdminSwitches(getView());
                        }
                    }
                }
            }
        } else if (state == 2) {
            // The skip time must parse as an integer from 5 to 60 inclusive. "abc", "3" and "90"
            // each show their own toast and store nothing, while "30" stores 30.
            int seekTime = 0;
            try {
                seekTime = Integer.parseInt(data);
            } catch (NumberFormatException e) {
                Lib.toaster(getContext(), R.string.value_actually);
                return;
            }
            if (seekTime < 5) {
                Lib.toaster(getContext(), R.string.value_5sec_over);
                return;
            }
            if (seekTime > 60) {
                Lib.toaster(getContext(), R.string.value_60sec_under);
                return;
            }
            ConfigurationManager.setFastSeekTime(getContext(), seekTime);
            if (tvSkipTime != null) {
                // The label shows the text as the user typed it, followed by the seconds string,
                // rather than the parsed number.
                tvSkipTime.setText(data + getResources().getString(R.string.seconds));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // This local shadows the field. Back goes to the home screen through the activity instead
        // of the default back action.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.goHomeProcess();
        }
    }

    private View initView(LayoutInflater inf, ViewGroup container) {
        activity = (MainActivity) getActivity();
        // The view is inflated with attachToRoot false because the fragment manager attaches the
        // returned view itself.
        View layout = inf.inflate(R.layout.fragment_settings, container, false);
        swPush = layout.findViewById(R.id.sw_push);
        swUseCell = layout.findViewById(R.id.sw_use_data);
        viewDecoder = layout.findViewById(R.id.layout_decoder);
        viewSkipTime = layout.findViewById(R.id.layout_skip_time);
        viewRotation = layout.findViewById(R.id.layout_rotation);
        tvDecoder = layout.findViewById(R.id.tv_decoder_option);
        tvSkipTime = layout.findViewById(R.id.tv_skip_time);
        tvRotation = layout.findViewById(R.id.tv_rotation);
        swDownloadNotification = layout.findViewById(R.id.sw_download_notification);
        swPlayEndAlert = layout.findViewById(R.id.sw_play_end_alert);

        tvUsableSize = layout.findViewById(R.id.tv_avail_size);
        swExtSD = layout.findViewById(R.id.sw_use_extSD);

        // In every pair below, the saved value is set before the listener is attached, so building
        // the screen does not fire onCheckedChanged and write values back.
        swPush.setChecked(PreferenceUtil.getInstance(getContext()).getBoolean("use-push", false));
        swPush.setOnCheckedChangeListener(this);
        swUseCell.setChecked(ConfigurationManager.getAllowDataNetwork(getContext()));
        swUseCell.setOnCheckedChangeListener(this);
        viewDecoder.setOnClickListener(this);
        // The stored decoder mode is used directly as an array index, so it must be within
        // decoder_option; the same holds for rotation below.
        tvDecoder.setText(getResources().getStringArray(R.array.decoder_option)[ConfigurationManager.getDecoderMode(getContext())]);

        viewSkipTime.setOnClickListener(this);
        tvSkipTime.setText(ConfigurationManager.getFastSeekTime(getContext()) + getResources().getString(R.string.seconds));

        viewRotation.setOnClickListener(this);
        tvRotation.setText(getResources().getTextArray(R.array.rotation_option)[ConfigurationManager.getRotation(getContext())]);

        swDownloadNotification.setChecked(ConfigurationManager.getUseDownloadNotification(getContext()));
        swDownloadNotification.setOnCheckedChangeListener(this);

        swPlayEndAlert.setChecked(ConfigurationManager.getPlayEndAlert(getContext()));
        swPlayEndAlert.setOnCheckedChangeListener(this);

        swExtSD.setChecked(ConfigurationManager.getUseExtSDCard(getContext()));
        swExtSD.setOnCheckedChangeListener(this);

        // This runs after swExtSD is set so the label reflects the same stored storage choice.
        setStorageSize();

        swDebug = layout.findViewById(R.id.sw_debug);
        swDebug.setChecked(ConfigurationManager.getDebug(getContext()));
        swDebug.setOnCheckedChangeListener(this);

        viewAdmin = layout.findViewById(R.id.layout_admin);
        // The admin switches get their saved state and listener here when the view is built with
        // admin mode already on. Enabling admin from the dialog binds them at that point.
        if (ConfigurationManager.getIsAdmin(getContext())) {
            viewAdmin.setVisibility(View.VISIBLE);
            bindAdminSwitches(layout);
        }

        // The version and device ID are filled only when a context exists, and in that case the
        // two fields stay null.
        if (getContext() != null) {
            tvVersion = layout.findViewById(R.id.tv_version);
            tvVersion.setText(Lib.getAppVersionName(getContext()));

            tvDeviceID = layout.findViewById(R.id.tv_device_id);
            tvDeviceID.setText("ID: " + Lib.getDeviceUUID(getContext()));
        }
        // Taps on the version row feed the admin tap counter through doAdminMode.
        viewVersion = layout.findViewById(R.id.layout_version);
        viewVersion.setOnClickListener(this);
        ivSend = layout.findViewById(R.id.iv_send);
        ivSend.setOnClickListener(this);
        return layout;
    }



    /**
     * This acts only when the host activity was captured, and it switches the host to fragment 1
     * with no argument.
     */
    void toggleAccount() {
        if (activity != null) {
            String id = PreferenceUtil.getInstance(getContext()).getString("user-id", "");
            if (StringUtil.isNotBlank(id)) {
                activity.switchFragment(1, null);
            } else {
                activity.switchFragment(1, null);
            }
        }
    }

    void clearCookies(Context context) {

    }

    /**
     * When the dialog reports otherData 1 and a network is available, the stored user id is
     * cleared, clearCookies runs and a toast confirms. Without a network, the login is kept and a
     * long toast explains why.
     */
    private void dialogLogout() {

        if (getFragmentManager() != null) {
            CustomDialog dialog = CustomDialog.getInstance(1003, new BaseDialogListener() {
                @Override
                public void onDialog(int type, int btn, int otherData) {
                    if (otherData == 1) {
                        if (Lib.isNetworkAvailable(activity)) {
                            PreferenceUtil.getInstance(getContext()).putString("user-id", "");
                            clearCookies(activity);
                            Lib.toaster(activity, R.string.message_logout);
                        } else {
                            Lib.toaster(activity, R.string.message_logout_on_network, Toast.LENGTH_LONG);
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "download-dialog");
        }
    }



    /**
     * This shows a notice that storage cannot change during a download, and skips it when
     * detached.
     */
    private void dialogDownloadStatus() {
        if (getActivity() == null) {
            return;
        }
        String msg = getString(R.string.message_unable_change_storage);
        CustomDialog mDialog = CustomDialog.getInstance(38, 0, msg, null);
        mDialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    /**
     * The first tap opens a 4000 ms window and posts the reset; later taps go to counting. For
     * example, a first tap at 0 ms followed by seven more before 4000 ms opens the code dialog.
     */
    private void doAdminMode() {
        if (isAdminModeTry) {
            counting();
            return;
        }
        isAdminModeTry = true;
        resetAdminModeHandler.sendEmptyMessageDelayed(RESET_ADMIN_MODE, RESET_TIME);
    }

    /**
     * With no fragment manager the tap is not counted. Counts 1 to 6 show the remaining taps, so a
     * count of 3 shows 4. The previous toast is cancelled so messages do not queue up.
     */
    private void counting() {
        if (getFragmentManager() == null) {
            return;
        }
        countAdminModeTryTouch++;
        if (countAdminModeTryTouch < OK_ADMIN_MODE) {
            if (toastAdminMode != null) {
                toastAdminMode.cancel();
                toastAdminMode = null;
            }
            String s = getResources().getString(R.string.message_admin_count_0);
            s += (OK_ADMIN_MODE - countAdminModeTryTouch);
            s += getResources().getString(R.string.message_admin_count_1);
            toastAdminMode = Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT);
            toastAdminMode.show();
            return;
        } else {
            if (toastAdminMode != null) {
                toastAdminMode.cancel();
                toastAdminMode = null;
            }
            EditTextDialog dialog = EditTextDialog.getInstance(1, this);
            dialog.show(getFragmentManager(), "EDIT_TEXT_DIALOG");
        }
    }

    /**
     * This opens a messaging app with the device UUID as the body and no recipient. Any exception,
     * such as no app handling "sms:", is caught and printed, so the tap then has no visible
     * effect.
     */
    void sendSMS() {
        if (getContext() == null) {
            return;
        }
        try {
            Uri sms_uri = Uri.parse("sms:");
            Intent sms_intent = new Intent(Intent.ACTION_SENDTO, sms_uri);
            sms_intent.putExtra("sms_body", Lib.getDeviceUUID(getContext()));
            startActivity(sms_intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The label prefix comes from the stored flag. Both figures are divided by 1.0737418E09F,
     * which is 1024 cubed, so 2147483648 prints as 2 GB after Lib.formatFloat.
     */
    private void setStorageSize() {
        String strCard;

        if (ConfigurationManager.getUseExtSDCard(getContext())) {
            strCard = getString(R.string.settings_external_storage);
        } else {
            strCard = getString(R.string.settings_internal_storage);
        }

        if (tvUsableSize != null) {
            tvUsableSize.setText(String.format("%s %s GB " + getString(R.string.settings_usable) + " / " + getString(R.string.settings_total) + " %s GB",
                    strCard,
                    Lib.formatFloat(ContentFileManager.getInstance(getActivity()).getCurrentUsableSpace() / 1.0737418E09F),
                    Lib.formatFloat(ContentFileManager.getInstance(getActivity()).getCurrentTotalSpace() / 1.0737418E09F)));
        }
    }

    private void registrationKey() {
    }

    /**
     * This uses the same order of loading the value before attaching the listener. It runs from
     * initView when admin mode is already on, or from onDialog the first time admin mode is
     * enabled, and the layout must contain all four ids.
     */
    private void bindAdminSwitches(View layout) {
        swMiracastAllow = layout.findViewById(R.id.sw_miracast_allow);
        swMiracastAllow.setChecked(ConfigurationManager.getAllowMiracast(getContext()));
        swMiracastAllow.setOnCheckedChangeListener(this);

        swCaptureAllow = layout.findViewById(R.id.sw_capture_allow);
        swCaptureAllow.setChecked(ConfigurationManager.getAllowCapture(getContext()));
        swCaptureAllow.setOnCheckedChangeListener(this);

        swPlayRate4x = layout.findViewById(R.id.sw_play_rate_4x);
        swPlayRate4x.setChecked(ConfigurationManager.getAllowRate4x(getContext()));
        swPlayRate4x.setOnCheckedChangeListener(this);

        swDRMAuthOK = layout.findViewById(R.id.sw_drm_auth_ok);
        swDRMAuthOK.setChecked(ConfigurationManager.getAllowNonDRMAuth(getContext()));
        swDRMAuthOK.setOnCheckedChangeListener(this);
    }

    /**
     * The dialog opens with state 0 and the current decoder preselected, and the choice comes back
     * through onDialog(int, int).
     */
    private void dialogDecoderSetting() {
        if (getActivity() == null || getFragmentManager() == null) {
            return;
        }
        SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(0, ConfigurationManager.getDecoderMode(getContext()), this);
        dialog.show(getFragmentManager(), "SINGLE_CHOICE_DIALOG");
    }

    /**
     * State 2 preselects the stored rotation, and the answer is handled in the same onDialog
     * branch that sets rotation.
     */
    private void dialogRotationSetting() {
        if (getActivity() == null || getFragmentManager() == null) {
            return;
        }
        SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(2, ConfigurationManager.getRotation(getContext()), this);
        dialog.show(getFragmentManager(), "SINGLE_CHOICE_DIALOG");
    }

    /**
     * State 2 marks the text as a skip time, which onDialog(int, String) then checks against the 5
     * to 60 range.
     */
    private void dialogSkipSetting() {
        if (getFragmentManager() == null) {
            return;
        }
        EditTextDialog dialog = EditTextDialog.getInstance(2, this);
        dialog.show(getFragmentManager(), "EDIT_TEXT_DIALOG");
    }
}
