/*
 * Receives an incoming link and stores its data string in the default SharedPreferences under a
 * private key. It then hands control to the app by launching a URI built from the app's scheme and
 * host string resources. The activity finishes itself in onCreate before the background task runs,
 * and the task's onPostExecute starts the follow-up screen. setDownloadReq and getDownloadReq are
 * static so other code can read the stored request without an instance; a missing value reads back
 * as an empty string.
 */
package app.soldavel.player;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URISyntaxException;

public class DownloadRequestActivity extends AppCompatActivity {
    private static final String URL_DOWNLOAD_REQ = "url_download_req";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();

        new DownloadRequestAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void setDownloadReq(Context c, String req) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(URL_DOWNLOAD_REQ, req);
        editor.apply();
    }

    public static String getDownloadReq(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString(URL_DOWNLOAD_REQ, "");
    }

    private class DownloadRequestAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            Intent intent = getIntent();

            // Overwrites any previously stored request with this intent's data URI string, so only
            // the most recent link is kept.
            setDownloadReq(getApplicationContext(), intent.getDataString());

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // start main activity
            startMainActivity();
        }
    }

    private void startMainActivity() {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(getString(R.string.scheme_player))
                .authority(getString(R.string.host_download_working));

        try {
            // URI_INTENT_SCHEME parses the built URI as an intent, which throws URISyntaxException
            // if the text is malformed; in that case only a stack trace is printed and nothing is
            // launched.
            Intent i = Intent.parseUri(uriBuilder.toString(), Intent.URI_INTENT_SCHEME);

            i.addCategory(Intent.CATEGORY_BROWSABLE);
            // Restricting the package keeps the browsable intent from resolving to another app
            // that handles the same scheme.
            i.setPackage(getPackageName());
            startActivity(i);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }
}
