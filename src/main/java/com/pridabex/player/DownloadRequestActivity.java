/*
 * A launcher activity that shows no screen: it closes itself at once and hands the data URI of the
 * intent that opened it to a background task. The task saves that URI string into the default
 * shared preferences under one fixed key. When the save has run, the main thread starts an
 * in-package activity whose URI is built from scheme and host string resources. getDownloadReq
 * reads the same key back.
 */
package com.pridabex.player;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.net.URISyntaxException;

public class DownloadRequestActivity extends AppCompatActivity {

    private static final String URL_DOWNLOAD_REQ = "url_download_req";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The task below still holds this activity, so getIntent() and startActivity() keep
        // working after finish().
        finish();
        new DownloadRequestAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void setDownloadReq(@NonNull final Context context, final String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(URL_DOWNLOAD_REQ, value);
        // apply() updates the in-memory preferences at once and writes to disk later, so a
        // getDownloadReq call made right after this already sees the new value.
        editor.apply();
    }

    public static String getDownloadReq(@NonNull final Context context) {
        // Returns "" when no value was ever stored or the stored value was removed.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(URL_DOWNLOAD_REQ, "");
    }

    private class DownloadRequestAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            final Intent intent = getIntent();
            // An intent without data gives null here; putString with null removes the key, so
            // getDownloadReq then returns "".
            DownloadRequestActivity.setDownloadReq(getApplicationContext(), intent.getDataString());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the main thread only after doInBackground returns, so the URI
            // is saved before the next screen opens.
            startMainActivity();
        }
    }

    private void startMainActivity() {
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(getString(R.string.scheme_player))
                .authority(getString(R.string.host_download_working));

        Intent intent = null;
        try {
            // A string without the "intent:" prefix is parsed as a VIEW intent whose data is that
            // URI.
            intent = Intent.parseUri(builder.toString(), Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Together with the BROWSABLE category, this limits the match to this app's own
            // handlers for that scheme and host.
            intent.setPackage(getPackageName());
            startActivity(intent);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }
}
