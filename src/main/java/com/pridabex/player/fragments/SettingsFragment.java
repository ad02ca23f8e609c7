/*
 * Builds the settings screen, shows each stored option in a switch or label, and writes any change
 * straight back through ConfigurationManager, or through PreferenceUtil for the push flag. Picker
 * dialogs for the decoder, rotation and skip time call back into the two onDialog overloads, which
 * tell the settings apart by their type number. Repeated taps on the version row inside a timed
 * window open a code dialog that switches admin mode, which in turn shows or hides the admin
 * section. The storage label is rebuilt whenever the external SD choice changes.
 */
package com.pridabex.player.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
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

import com.pridabex.player.AppInterface;
import com.pridabex.player.MainActivity;
import com.pridabex.player.R;
import com.pridabex.player.interfaces.IBackPressedListener;
import com.pridabex.player.utils.PreferenceUtil;
import com.pridabex.player.widgets.CustomDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService4;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.network.CustomHTTPClient;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringCodec;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.EditTextDialog;
import kr.ixtevio.lib.zoneplayer.widget.SingleChoiceDialog;

import okhttp3.Call;
import okhttp3.Response;

public class SettingsFragment extends Fragment implements View.OnClickListener,
        IBackPressedListener, CompoundButton.OnCheckedChangeListener, BaseInterface, AppInterface, SingleChoiceDialogListener, EditTextDialogListener {

    /**
     * RESET_ADMIN_MODE is the message code the reset handler acts on, OK_ADMIN_MODE is how many
     * counted taps open the code dialog, and RESET_TIME is the tap window in milliseconds, started
     * by the first tap.
     */
    static final int RESET_ADMIN_MODE = 0;
    /**
     * Lib.getAdminCode combines this with the device UUID, and the entered text must equal that
     * result, not this string itself.
     */
    static final String ADMIN_CODE = "92984070";
    static final int OK_ADMIN_MODE = 7;
    static final int RESET_TIME = 4000;

    /**
     * The four admin switches are looked up only when admin mode is already on at view creation,
     * so otherwise they stay null and never match in onCheckedChanged.
     */
    private Switch swPush, swUseCell, swExtSD, swMiracastAllow,
            swCaptureAllow, swPlayRate4x, swDRMAuthOK, swDownloadNotification;
    Switch swPlayEndAlert, swDebug;
    private View viewDecoder, viewSkipTime, viewRotation;
    View viewVersion, ivSend;
    private TextView tvDecoder, tvSkipTime, tvRotation, tvUsableSize;
    TextView tvVersion, tvDeviceID;
    private View viewAdmin;
    /**
     * isAdminModeTry marks that the first tap has armed the window, and countAdminModeTryTouch
     * counts the taps after it.
     */
    boolean isAdminModeTry;
    int countAdminModeTryTouch;
    MainActivity activity = null;
    Toast toastAdminMode;
    /**
     * Clears the tap sequence when the delayed RESET_ADMIN_MODE message arrives, so any unfinished
     * sequence starts over.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initView(inflater, container);
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity against the fields that initView filled in.
        if (view == viewDecoder) {
            dialogDecoderSetting();
        } else if (view == viewRotation) {
            dialogRotationSetting();
        } else if (view == viewSkipTime) {
            dialogSkipSetting();
        } else if (view == viewVersion) {
            doAdminMode();
        } else if (view == ivSend) {
            sendSMS();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The push flag is stored in PreferenceUtil under PreferenceKey.USE_PUSH, not in ConfigurationManager.
        // initView reads the same key, with a default of false.
        if (compoundButton == swPush) {
            PreferenceUtil.getInstance(getContext()).putBoolean(PreferenceKey.USE_PUSH, isChecked);
        } else if (compoundButton == swUseCell) {
            ConfigurationManager.setAllowDataNetwork(getContext(), isChecked);
        } else if (compoundButton == swDownloadNotification) {
            ConfigurationManager.setUseDownloadNotification(getContext(), isChecked);
        } else if (compoundButton == swPlayEndAlert) {
            ConfigurationManager.setPlayEndAlert(getContext(), isChecked);
        } else if (compoundButton == swExtSD) {
            // A running download blocks the storage change, so the switch is set back.
            // CompoundButton does not notify again from inside its own listener, so this revert
            // does not re-enter the method.
            if (DownloadService4.getActiveDownload() != null) {
                dialogDownloadStatus();
                swExtSD.setChecked(!isChecked);
                return;
            }
            // setUseExtSDCard reports whether the chosen storage could be set up. Only then is the
            // choice stored and the file manager reinitialised, so the size label reads the new
            // volume.
            boolean isInit = ContentFileManager.getInstance(getActivity()).setUseExtSDCard(isChecked);
            if (isInit) {
                ConfigurationManager.setUseExtSDCard(getContext(), isChecked);
                ContentFileManager.getInstance(getActivity()).initialize();
                setStorageSize();
            } else {
                // On failure the stored flag and the switch are both forced off, even when the
                // user was turning it on.
                ConfigurationManager.setUseExtSDCard(getContext(), false);
                if (getActivity() != null) {
                    Lib.toaster(getActivity(), R.string.dialog_message_no_ext_sd);
                }
                swExtSD.setChecked(false);
            }
        } else if (compoundButton == swDebug) {
            ConfigurationManager.setDebug(getContext(), isChecked);
        } else if (compoundButton == swMiracastAllow) {
            ConfigurationManager.setAllowMiracast(getContext(), isChecked);
        } else if (compoundButton == swCaptureAllow) {
            ConfigurationManager.setAllowCapture(getContext(), isChecked);
        } else if (compoundButton == swPlayRate4x) {
            ConfigurationManager.setAllowRate4x(getContext(), isChecked);
        } else if (compoundButton == swDRMAuthOK) {
            ConfigurationManager.setAllowNonDRMAuth(getContext(), isChecked);
        }
    }

    @Override
    public void onDialog(int type, int value) {
        // Type 0 comes from dialogDecoderSetting and type 2 from dialogRotationSetting. The value
        // is the chosen row, so it must be a valid index into the matching string array.
        switch (type) {
            case 0:
                ConfigurationManager.setDecoderMode(getContext(), value);
                tvDecoder.setText(getResources().getStringArray(R.array.decoder_option)[value]);
                break;
            case 2:
                ConfigurationManager.setRotation(getContext(), value);
                tvRotation.setText(getResources().getStringArray(R.array.rotation_option)[value]);
                break;
        }
    }

    @Override
    public void onDialog(int type, String value) {
        switch (type) {
            case 1:
                // The entered code is compared with the result of Lib.getAdminCode for this
                // device. A match flips the stored admin flag and the section's visibility, and a
                // mismatch does nothing.
                if (getActivity() != null && StringUtil.equals(Lib.getAdminCode(Lib.getDeviceUUID(getActivity()), ADMIN_CODE), value)) {
                    if (ConfigurationManager.getIsAdmin(getActivity())) {
                        ConfigurationManager.setIsAdmin(getContext(), false);
                        Lib.toaster(getActivity(), R.string.message_un_administrator);
                        // Only the section's visibility changes here. The admin switches inside it
                        // stay unbound until the view is created again.
                        viewAdmin.setVisibility(View.GONE);
                    } else {
                        ConfigurationManager.setIsAdmin(getContext(), true);
                        Lib.toaster(getActivity(), R.string.message_change_administrator);
                        viewAdmin.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 2:
                // Type 2 here comes from dialogSkipSetting's text dialog, separate from the
                // rotation type 2 in the int overload.
                int seekTime = 0;
                try {
                    seekTime = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    Lib.toaster(getContext(), R.string.value_actually);
                    return;
                }
                // Accepted values are 5 to 60 inclusive. For example, "3" shows the 5-second
                // message, "75" the 60-second message, and "abc" fails parsing; none of these is
                // saved.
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
                    // The label uses the raw entered text, so " 10" would be shown with its space.
                    tvSkipTime.setText(value + getResources().getString(R.string.seconds));
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back from this screen goes to the home flow of the hosting MainActivity, if it is still
        // attached.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.goHomeProcess();
        }
    }

    private View initView(LayoutInflater inflater, ViewGroup container) {
        // Keeps the hosting MainActivity for toggleAccount and the logout dialog. The cast assumes
        // this fragment is only hosted there.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        swPush = view.findViewById(R.id.sw_push);
        swUseCell = view.findViewById(R.id.sw_use_data);
        viewDecoder = view.findViewById(R.id.layout_decoder);
        viewSkipTime = view.findViewById(R.id.layout_skip_time);
        viewRotation = view.findViewById(R.id.layout_rotation);
        tvDecoder = view.findViewById(R.id.tv_decoder_option);
        tvSkipTime = view.findViewById(R.id.tv_skip_time);
        tvRotation = view.findViewById(R.id.tv_rotation);
        swDownloadNotification = view.findViewById(R.id.sw_download_notification);
        swPlayEndAlert = view.findViewById(R.id.sw_play_end_alert);
        tvUsableSize = view.findViewById(R.id.tv_avail_size);
        swExtSD = view.findViewById(R.id.sw_use_extSD);

        // Push
        swPush.setChecked(PreferenceUtil.getInstance(getContext()).getBoolean(PreferenceKey.USE_PUSH, false));
        swPush.setOnCheckedChangeListener(this);

        swUseCell.setChecked(ConfigurationManager.getAllowDataNetwork(getContext()));
        swUseCell.setOnCheckedChangeListener(this);

        viewDecoder.setOnClickListener(this);
        // The stored decoder mode and rotation are used directly as array indexes, so they must
        // lie within their option arrays.
        tvDecoder.setText(getResources().getStringArray(R.array.decoder_option)[ConfigurationManager.getDecoderMode(getContext())]);
        viewSkipTime.setOnClickListener(this);
        tvSkipTime.setText(ConfigurationManager.getFastSeekTime(getContext()) + getResources().getString(R.string.seconds));
        viewRotation.setOnClickListener(this);
        tvRotation.setText(getResources().getTextArray(R.array.rotation_option)[ConfigurationManager.getRotation(getContext())]);
        swDownloadNotification.setChecked(ConfigurationManager.getUseDownloadNotification(getContext()));
        swDownloadNotification.setOnCheckedChangeListener(this);
        swPlayEndAlert.setChecked(ConfigurationManager.getPlayEndAlert(getContext()));
        swPlayEndAlert.setOnCheckedChangeListener(this);

        // The switch is set before its listener is attached, so loading the stored value does not
        // run the storage change logic.
        swExtSD.setChecked(ConfigurationManager.getUseExtSDCard(getContext()));
        swExtSD.setOnCheckedChangeListener(this);
        setStorageSize();

        swDebug = view.findViewById(R.id.sw_debug);
        swDebug.setChecked(ConfigurationManager.getDebug(getContext()));
        swDebug.setOnCheckedChangeListener(this);
        viewAdmin = view.findViewById(R.id.layout_admin);
        // The admin-only switches are found and wired only inside this branch.
        if (ConfigurationManager.getIsAdmin(getContext())) {
            viewAdmin.setVisibility(View.VISIBLE);
            swMiracastAllow = view.findViewById(R.id.sw_miracast_allow);
            swMiracastAllow.setChecked(ConfigurationManager.getAllowMiracast(getContext()));
            swMiracastAllow.setOnCheckedChangeListener(this);
            swCaptureAllow = view.findViewById(R.id.sw_capture_allow);
            swCaptureAllow.setChecked(ConfigurationManager.getAllowCapture(getContext()));
            swCaptureAllow.setOnCheckedChangeListener(this);
            swPlayRate4x = view.findViewById(R.id.sw_play_rate_4x);
            swPlayRate4x.setChecked(ConfigurationManager.getAllowRate4x(getContext()));
            swPlayRate4x.setOnCheckedChangeListener(this);
            swDRMAuthOK = view.findViewById(R.id.sw_drm_auth_ok);
            swDRMAuthOK.setChecked(ConfigurationManager.getAllowNonDRMAuth(getContext()));
            swDRMAuthOK.setOnCheckedChangeListener(this);
        }
        // Version and device ID labels are filled only while a Context is available.
        if (getContext() != null) {
            tvVersion = view.findViewById(R.id.tv_version);
            tvVersion.setText(Lib.getAppVersionName(getContext()));
            tvDeviceID = view.findViewById(R.id.tv_device_id);
            tvDeviceID.setText("ID: " + Lib.getDeviceUUID(getContext()));
        }

        viewVersion = view.findViewById(R.id.layout_version);
        viewVersion.setOnClickListener(this);
        ivSend = view.findViewById(R.id.iv_send);
        ivSend.setOnClickListener(this);

        return view;
    }

    void toggleAccount() {
        if (activity != null) {
            // Only runs when initView has stored the activity, and it moves to fragment 1 in
            // either branch.
            if (StringUtil.isNotBlank(PreferenceUtil.getInstance(getContext()).getString(PreferenceKey.USER_ID, ""))) {
                activity.switchFragment(1, null);
            } else {
                activity.switchFragment(1, null);
            }
        }
    }

    private void dialogLogout() {
        if (getFragmentManager() != null) {
            CustomDialog.getInstance(1003, new BaseDialogListener() {

                @Override
                public void onDialog(int type, int itemPosition, int buttonId) {
                    // Button 1 confirms. Logout clears the stored user ID only when a network is
                    // available; otherwise it only shows a longer toast.
                    if (buttonId == 1) {
                        // network 연결 여부 확인
                        if (Lib.isNetworkAvailable(activity)) {
                            PreferenceUtil.getInstance(getContext()).putString(PreferenceKey.USER_ID, "");
                            clearCookies(activity);
                            Lib.toaster(activity, R.string.message_logout);
                        } else {
                            Lib.toaster(activity, R.string.message_logout_on_network, Toast.LENGTH_LONG);
                        }
                    }
                }
            }).show(getFragmentManager(), "download-dialog");
        }
    }

    private void doAdminMode() {
        // The first tap only arms the window and starts the RESET_TIME timer. Later taps are
        // counted until the timer resets them.
        if (isAdminModeTry) {
            counting();
        } else {
            isAdminModeTry = true;
            resetAdminModeHandler.sendEmptyMessageDelayed(RESET_ADMIN_MODE, RESET_TIME);
        }
    }

    private void counting() {
        if (getFragmentManager() == null) return;
        // Example: the first tap arms the window, taps 2 to 7 raise the count from 1 to 6 and show
        // 6 down to 1 taps remaining, and tap 8 makes the count 7 and opens the dialog, all within
        // 4000 ms of the first tap.
        if (++countAdminModeTryTouch < OK_ADMIN_MODE) {
            // The previous toast is cancelled so rapid taps show only the latest remaining count.
            if (toastAdminMode != null) {
                toastAdminMode.cancel();
                toastAdminMode = null;
            }
            toastAdminMode = Toast.makeText(getActivity(), getResources().getString(R.string.message_admin_count_0) + (OK_ADMIN_MODE - countAdminModeTryTouch) + getResources().getString(R.string.message_admin_count_1), Toast.LENGTH_SHORT);
            toastAdminMode.show();
        } else {
            if (toastAdminMode != null) {
                toastAdminMode.cancel();
                toastAdminMode = null;
            }
            // Type 1 sends the entered code to the String overload of onDialog.
            EditTextDialog.getInstance(1, this).show(getFragmentManager(), "EDIT_TEXT_DIALOG");
        }
    }

    void sendSMS() {
        if (getContext() == null) return;
        try {
            // Opens an SMS composer with the device UUID as the body. A failure, such as no app
            // handling sms:, is caught and logged.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
            intent.putExtra("sms_body", Lib.getDeviceUUID(getContext()));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void clearCookies(Context context) {
    }

    private void setStorageSize() {
        String str = "";
        if (ConfigurationManager.getUseExtSDCard(getContext())) {
            str = getString(R.string.settings_external_storage);
        } else {
            str = getString(R.string.settings_internal_storage);
        }
        if (tvUsableSize != null) {
            // Both resource strings are joined into the format pattern itself, so a % in them
            // would be read as a format specifier. Dividing by 1073741824 (1024 cubed) turns the
            // byte counts into GB.
            tvUsableSize.setText(String.format("%s %s GB " + getString(R.string.settings_usable) + " / " + getString(R.string.settings_total) + " %s GB", str, Lib.formatFloat((float) ContentFileManager.getInstance(getActivity()).getCurrentUsableSpace() / 1073741824), Lib.formatFloat((float) ContentFileManager.getInstance(getActivity()).getCurrentTotalSpace() / 1073741824)));
        }
    }

    private void dialogDecoderSetting() {
        if (getActivity() == null || getFragmentManager() == null) return;
        // The current setting is passed so the dialog can preselect it, and type 0 routes the
        // result back to the int overload of onDialog.
        SingleChoiceDialog.getInstance(0, ConfigurationManager.getDecoderMode(getContext()), this).show(getFragmentManager(), "SINGLE_CHOICE_DIALOG");
    }

    private void dialogRotationSetting() {
        if (getActivity() == null || getFragmentManager() == null) return;
        SingleChoiceDialog.getInstance(2, ConfigurationManager.getRotation(getContext()), this).show(getFragmentManager(), "SINGLE_CHOICE_DIALOG");
    }

    private void dialogSkipSetting() {
        if (getFragmentManager() == null) return;
        EditTextDialog.getInstance(2, this).show(getFragmentManager(), "EDIT_TEXT_DIALOG");
    }

    private void dialogDownloadStatus() {
        if (getActivity() == null) return;
        // Type 38 shows a dialog with no listener, so closing it has no further effect here.
        CustomDialog.getInstance(38, 0, getString(R.string.message_unable_change_storage), null).show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    private void registrationKey() {
        if (getContext() == null) return;
        String encryptedUserId = PreferenceUtil.getInstance(getContext()).getString(PreferenceKey.USER_ID, "");
        String decryptedUserId = "";
        if (StringUtil.isNotBlank(encryptedUserId)) {
            try {
                String key = "AES_KEY_PLACEHOLD";
                // The stored user ID is decrypted with StringCodec.aesDecrypt under this key. A
                // null result leaves the ID empty, and it is still sent.
                byte[] decrypted = StringCodec.aesDecrypt(encryptedUserId.getBytes("UTF-8"), key.getBytes("UTF-8"), null);
                if (decrypted != null) {
                    decryptedUserId = new String(decrypted);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        String pushToken = PreferenceUtil.getInstance(getContext()).getString(PreferenceKey.PUSH_KEY, "");

        HashMap<String, String> params = new HashMap<>();
        params.put(KEY_USER_ID, decryptedUserId);
        params.put(KEY_PUSH_ID, pushToken);
        params.put(KEY_DEVICE_ID, Lib.getDeviceUUID(getContext()));
        params.put(KEY_DEVICE_MODEL, Build.MODEL);
        params.put(KEY_DEVICE_APP_VER, Lib.getAppVersionName(getContext()));
        params.put(KEY_DEVICE_OS, "android");
        // Sends the current push switch state as "1" or "0", so swPush must already be bound by
        // initView.
        params.put(KEY_USE, swPush.isChecked() ? "1" : "0");

        // The request runs asynchronously, and OkHttp calls these callbacks on a background
        // thread, so they must not touch views.
        new CustomHTTPClient().getAsync(getResources().getString(R.string.url_key_registration), null, params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reading the body with string() also closes it, and the failure branch closes the
                // response itself. Either way, the result is only logged.
                if (response.isSuccessful()) {
                    String output = response.body().string();
                    Lib.log(output);
                } else {
                    String msg = response.message();
                    Lib.log(msg);
                    response.close();
                }
            }
        });
    }
}
