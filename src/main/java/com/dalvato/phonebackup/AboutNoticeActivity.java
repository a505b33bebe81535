package com.dalvato.phonebackup;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * This class is in charge of displaying the legal notice screen
 * of the application.
 */
public class AboutNoticeActivity extends Activity {
    /**
     * Called when the activity is first created. This is where you should do
     * all of your normal static set up: create views, bind data to lists, and
     * so on. This method is passed a Bundle object containing the activity's
     * previous state, if that state was captured. Always followed by onStart().
     * 
     * @param savedInstanceState Bundle object that contains the last data this Activity
     *            stored in {@link android.app.Activity#onSaveInstanceState}.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, or Android throws at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about_notice_activity);

        // Start to load file
        RawDataAyncLoader loader = new RawDataAyncLoader();
        // The raw file is read off the UI thread. The WebView is filled in onPostExecute.
        loader.execute(R.raw.legal_notice);
    }

    /**
     * Return content of a raw resource text file into a string.
     * 
     * @param ressourceId Id of the raw resource.
     * @return Content of file.
     */
    protected String getRawRessourcesString(int ressourceId) {
        // The whole resource is read into memory one byte at a time. If a read fails, the bytes
        // read up to that point are still decoded and returned.
        InputStream in_s = getResources().openRawResource(ressourceId);

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

        try {
            // Read input stream
            int read_c = in_s.read();
            while (read_c != -1) {
                byteStream.write(read_c);
                read_c = in_s.read();
            }
            in_s.close();
        } catch (IOException e) {
            if (AppConfig.DEBUG) {
                e.printStackTrace();
            }
        }

        String textString = null;
        try {
            // This must be the same charset that onPostExecute passes to the WebView.
            textString = byteStream.toString("utf-8");
        } catch (UnsupportedEncodingException e) {
            if (AppConfig.DEBUG) {
                e.printStackTrace();
            }
        }

        // This is null only when the charset cannot be decoded.
        return textString;
    }

    /**
     * This class load and update the ui file with its content
     * in a asynchronous way (outside the ui thread).
     */
    private class RawDataAyncLoader extends AsyncTask<Integer, Void, String> {
        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected String doInBackground(Integer... params) {
            // Exactly one resource id is expected. Calling execute() with no id throws here.
            int ressourceId = params[0];

            return getRawRessourcesString(ressourceId);
        }

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A null result leaves the WebView empty.
            if (result != null) {
                WebView webview = (WebView) findViewById(R.id.legal_notice_webview);
                if (webview != null) {
                    webview.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);
                }
            }
        }
    }
}
