/*
 * Drives SettingsFragment inside a real MainActivity as a user would: toggling switches, choosing
 * from the single-choice dialogs, typing skip times and the admin code, trying to change storage,
 * and reading the version and device ID. Results are checked both in ConfigurationManager and in
 * the views. Dialogs are looked up by fragment tag after running the main looper, because showing
 * them commits on that looper. Each test starts from reset app state and a fresh MainActivity.
 */
package com.pridabex.player.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pridabex.player.MainActivity;
import com.pridabex.player.R;
import com.pridabex.player.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService4;
import kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private MainActivity main;
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetAppState();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        context = main.getApplicationContext();
    }

    /** Opens Settings the way the user does, from the main screen's control. */
    private View openSettings() {
        main.findViewById(R.id.btn_settings).performClick();
        idle();
        // Returns the fragment's root view; all later row lookups in a test go through it.
        return main.getSupportFragmentManager().findFragmentById(R.id.layout_fragment).getView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the looper first because DialogFragment.show commits later, and fails the test when no
     * fragment has that tag.
     */
    private AlertDialog dialog(String tag) {
        idle();
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " not shown", fragment);
        return (AlertDialog) fragment.getDialog();
    }

    /**
     * Depth-first search for the first EditText, since the field sits inside the AlertDialog's own
     * layout.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void enterText(String tag, String text) {
        AlertDialog dialog = dialog(tag);
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        // The positive button hands the text to the listener; running the looper afterwards lets
        // toasts and view updates happen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Each switch here is saved when toggled. sw_use_extSD is left out and tested separately
     * below.
     */
    private static final int[] SWITCHES = {R.id.sw_push, R.id.sw_use_data, R.id.sw_download_notification,
            R.id.sw_play_end_alert, R.id.sw_debug, R.id.sw_miracast_allow, R.id.sw_capture_allow,
            R.id.sw_play_rate_4x, R.id.sw_drm_auth_ok};

    @Test
    public void everySwitchPersistsAndComesBack() {
        // Admin mode is switched on before opening, so the admin section is visible.
        ConfigurationManager.setIsAdmin(context, true);
        View view = openSettings();
        for (int id : SWITCHES) {
            Switch sw = view.findViewById(id);
            // Each switch is flipped from whatever value it loaded, so the test holds for any
            // defaults.
            sw.setChecked(!sw.isChecked());
        }
        boolean[] expected = new boolean[SWITCHES.length];
        for (int i = 0; i < SWITCHES.length; i++) {
            expected[i] = ((Switch) view.findViewById(SWITCHES[i])).isChecked();
        }
        // These two checks show that the flips reached storage: download notification is now false
        // and non-DRM auth is now true.
        assertFalse(ConfigurationManager.getUseDownloadNotification(context));
        assertTrue(ConfigurationManager.getAllowNonDRMAuth(context));

        // Back closes Settings; reopening builds a new fragment, which must read every value back
        // from storage.
        main.onBackPressed();
        view = openSettings();
        for (int i = 0; i < SWITCHES.length; i++) {
            assertEquals(context.getResources().getResourceEntryName(SWITCHES[i]),
                    expected[i], ((Switch) view.findViewById(SWITCHES[i])).isChecked());
        }
    }

    @Test
    public void decoderAndRotationChoicesAreStoredAndShown() {
        View view = openSettings();
        view.findViewById(R.id.layout_decoder).performClick();
        // Picks index 1 of the decoder list; the dialog reports it and closes itself.
        dialog("SINGLE_CHOICE_DIALOG").getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(1, ConfigurationManager.getDecoderMode(context));
        assertEquals("소프트웨어 디코더", ((TextView) view.findViewById(R.id.tv_decoder_option)).getText().toString());

        view.findViewById(R.id.layout_rotation).performClick();
        AlertDialog rotation = dialog("SINGLE_CHOICE_DIALOG");
        // The rotation list opens with index 0 checked before anything is chosen.
        assertEquals(0, rotation.getListView().getCheckedItemPosition());
        rotation.getListView().performItemClick(null, 2, 2);
        idle();
        assertEquals(2, ConfigurationManager.getRotation(context));
        assertEquals("세로 고정", ((TextView) view.findViewById(R.id.tv_rotation)).getText().toString());
    }

    @Test
    public void skipTimeTakesOnlyFiveToSixtySeconds() {
        View view = openSettings();
        // Each pair is an input and the toast it must cause; none of them may change the stored 10
        // seconds.
        String[][] refused = {{"abc", "숫자를 입력해 주세요."}, {"4", "5초 이상으로 입력해 주세요."}, {"61", "60초 이하로 입력해 주세요."}};
        for (String[] entry : refused) {
            view.findViewById(R.id.layout_skip_time).performClick();
            enterText("EDIT_TEXT_DIALOG", entry[0]);
            assertEquals(entry[1], ShadowToast.getTextOfLatestToast());
            assertEquals(10, ConfigurationManager.getFastSeekTime(context));
        }
        view.findViewById(R.id.layout_skip_time).performClick();
        enterText("EDIT_TEXT_DIALOG", "30");
        // 30 lies between 5 and 60, so it is stored and shown with the seconds suffix.
        assertEquals(30, ConfigurationManager.getFastSeekTime(context));
        assertEquals("30초", ((TextView) view.findViewById(R.id.tv_skip_time)).getText().toString());
    }

    @Test
    public void externalSdWithoutCardFallsBackToInternal() {
        View view = openSettings();
        Switch extSD = view.findViewById(R.id.sw_use_extSD);
        // No external card is found in this environment, so switching it on is undone at once.
        extSD.setChecked(true);

        assertFalse(extSD.isChecked());
        assertFalse(ConfigurationManager.getUseExtSDCard(context));
        assertEquals("외부 SD카드가 없어 내부 저장소를 사용합니다.", ShadowToast.getTextOfLatestToast());
        // The available-space line then describes internal storage.
        assertTrue(((TextView) view.findViewById(R.id.tv_avail_size)).getText().toString().startsWith("내부 저장소 "));
    }

    @Test
    public void storageCannotChangeDuringADownload() throws Exception {
        DownloadService4 service = Robolectric.buildService(DownloadService4.class).create().get();
        IDownloadService binder = IDownloadService.Stub.asInterface(service.onBind(new Intent(context, DownloadService4.class)));
        // A non-null active download set through the binder stands for a running download while
        // Settings is opened.
        binder.setActiveDownload(new ActiveDownload(new ZoneDownloadReqData(), null));

        View view = openSettings();
        Switch extSD = view.findViewById(R.id.sw_use_extSD);
        extSD.setChecked(true);

        assertFalse(extSD.isChecked());
        // A dialog tagged download-dialog is shown instead of a toast, and the switch stays off.
        assertNotNull(dialog("download-dialog"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void adminSectionOpensOnlyWithTheDeviceCode() {
        View view = openSettings();
        View admin = view.findViewById(R.id.layout_admin);
        assertEquals(View.GONE, admin.getVisibility());

        // After seven taps the toast says one tap remains, and the code dialog is not shown yet.
        for (int i = 0; i < 7; i++) {
            view.findViewById(R.id.layout_version).performClick();
        }
        idle();
        assertEquals("관리자 모드까지 1번 남았습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("EDIT_TEXT_DIALOG"));
        // The eighth tap opens the admin-code dialog.
        view.findViewById(R.id.layout_version).performClick();
        // This first code is refused, so the admin section stays hidden and the flag stays off.
        enterText("EDIT_TEXT_DIALOG", "00000000");
        assertEquals(View.GONE, admin.getVisibility());
        assertFalse(ConfigurationManager.getIsAdmin(context));

        view.findViewById(R.id.layout_version).performClick();
        // The accepted code is computed from the device UUID with Lib.getAdminCode, so the test
        // works with whatever ID the device has.
        enterText("EDIT_TEXT_DIALOG", Lib.getAdminCode(Lib.getDeviceUUID(context), "92984070"));
        assertEquals(View.VISIBLE, admin.getVisibility());
        assertTrue(ConfigurationManager.getIsAdmin(context));
    }

    @Test
    public void adminTapsResetAfterFourSeconds() {
        View view = openSettings();
        // Four taps, then 4 s of looper time, then four more taps: the count starts over, so eight
        // taps in total still do not open the dialog.
        for (int i = 0; i < 4; i++) {
            view.findViewById(R.id.layout_version).performClick();
        }
        // idleFor advances the looper clock, so any delayed reset runs without a real 4 s wait.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(4000));
        for (int i = 0; i < 4; i++) {
            view.findViewById(R.id.layout_version).performClick();
        }
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("EDIT_TEXT_DIALOG"));
    }

    @Test
    public void versionAndDeviceIdShowAndSmsCarriesTheId() {
        View view = openSettings();
        assertEquals("1.1.7", ((TextView) view.findViewById(R.id.tv_version)).getText().toString());
        String deviceId = Lib.getDeviceUUID(context);
        assertEquals("ID: " + deviceId, ((TextView) view.findViewById(R.id.tv_device_id)).getText().toString());

        view.findViewById(R.id.iv_send).performClick();
        // The SMS intent names no recipient and carries only the device ID as its body.
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:", sms.getDataString());
        assertEquals(deviceId, sms.getStringExtra("sms_body"));
    }
}
