/*
 * A startup screen. It hides the system bars, then waits 600 ms on a pool thread. After the wait
 * it opens MainActivity when the guide flag is set and storage write permission is held; otherwise
 * it opens GuideActivity. Both branches close this screen. versionCheck asks the API for the
 * latest version and may show an update dialog (action 1001). onDialog answers that dialog: it
 * either opens the store page or closes the app screen.
 */
package com.pridabex.player;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.pridabex.player.data.APIInterface;
import com.pridabex.player.data.dto.AppVersion;
import com.pridabex.player.utils.PreferenceUtil;
import com.pridabex.player.widgets.CustomDialog;

import java.util.HashMap;
import java.util.Locale;

import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.CustomHTTPClient;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

@SuppressWarnings("FieldCanBeLocal")
public class IntroActivity extends AppCompatActivity implements AppInterface, BaseDialogListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        removeControlBar();
        // The thread-pool executor runs the delay in parallel and does not wait behind other tasks
        // on the default serial executor.
        new IntroAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDialog(int action, int type, int buttonIndex) {
        // 1001: update dialog
        if (action == 1001) {
            // Button index 1 opens the store. Any other index, such as 0 or -1, closes this screen
            // without updating.
            if (buttonIndex == 1) {
                updateStore();
            } else {
                finish();
            }
        }
    }

    private void removeControlBar() {
        // Below Jelly Bean the value stays 0, so no system bar is hidden.
        int uiOptions = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                // In sticky immersive mode, a swipe shows the bars only for a moment; they then
                // hide again without clearing these flags.
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
        }
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiOptions);
    }

    void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    void startGuideActivity() {
        startActivity(new Intent(this, GuideActivity.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    void versionCheck() {
        HashMap<String, String> params = new HashMap<>();
        // The request carries only device=android, which the server uses to choose the platform's
        // version record.
        params.put(KEY_DEVICE, "android");

        Retrofit retrofit = CustomHTTPClient.getRetrofit(getString(R.string.url_api));
        APIInterface apiInt = retrofit.create(APIInterface.class);

        Call<AppVersion> versionCall = apiInt.getAppVersion(params);
        versionCall.enqueue(new Callback<AppVersion>() {
            @Override
            public void onResponse(Call<AppVersion> call, Response<AppVersion> response) {
                if (response.isSuccessful()) {
                    AppVersion data = response.body();
                    if (data != null) {
                        if (StringUtil.isNotBlank(data.lastVersion)) {
                            // The dialog appears only when the server returns a non-blank
                            // lastVersion and Lib.isLowerReqVersion reports true. The early return
                            // then keeps this screen open until a dialog button is chosen.
                            if (Lib.isLowerReqVersion(getApplicationContext(), data.lastVersion)) {
                                dialogUpdate(data.updateMessage);
                                return;
                            }
                        }
                    }
                }
                // Every other result reaches this point and goes on to MainActivity after a 200 ms
                // pause: an HTTP error, a null body, or a blank or non-newer version.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                startMainActivity();
            }

            @Override
            public void onFailure(Call<AppVersion> call, Throwable t) {
                // A network failure does not stop startup; the app simply skips the version check.
                startMainActivity();
            }
        });
    }

    public void setLocaleConfiguration(String lang) {
        // The new Configuration holds only this locale; for example "ko" gives Korean resources.
        // All other fields keep their default values when the resource configuration is replaced.
        Locale locale = new Locale(lang);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, null);
    }

    private void updateStore() {
        finish();
        if (getPackageName() == null) return;

        // The store URL prefix from resources is joined with the package name, for example prefix
        // + "com.pridabex.player".
        Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + getPackageName());
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private class IntroAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                // Gives the splash layout 600 ms on screen before routing.
                Thread.sleep(600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            boolean isGuide = PreferenceUtil.getInstance(getApplicationContext()).getBoolean(PreferenceKey.IS_GUIDE, false);
            // Both conditions are needed. A user who finished the guide but later revoked the
            // permission returns to the guide, which then shows only its two permission slides.
            if (isGuide && checkPermission()) {
                startMainActivity();
            } else {
                startGuideActivity();
            }
        }
    }

    // 다이얼로그 - 업데이트
    private void dialogUpdate(String text) {
        // Id 1001 is the action value that onDialog checks; the type is passed as -1.
        CustomDialog dialog = CustomDialog.getInstance(1001, -1, text, this);
        dialog.show(getSupportFragmentManager(), "download-dialog");
    }

    public boolean checkPermission() {
        // Below API 23 permissions are granted at install, so they count as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }
}
