/*
 * Shows one crowdsourced photo full screen and lets the user share it or save it to the gallery.
 * onCreate builds the photo's address from the bundle's "dt" and "pic_id" values and starts two
 * background tasks. DownloadImageTask fetches and decodes the picture under a progress dialog.
 * UpdateImpressionTask sends one GET for the same picture id, and its reply is not used. The
 * decoded picture is kept in the static bitmap field, which both buttons read, and each button
 * does nothing until the download has set that field to a non-null value.
 */
package com.norlabex.sgsweather;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CrowdsourceViewActivity extends AppCompatActivity {
    Norlabex sims;
    /**
     * Static, so every instance of this screen shares it; onCreate clears it, and
     * DownloadImageTask's onPostExecute sets it, to null when the connection or the decode failed.
     */
    private static Bitmap bitmap;
    private DownloadImageTask downloadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crowdsource_view);

        // Edge-to-edge drawing is switched on by hand only for API levels 30 to 34; the insets
        // listener below then pads rootView by the system bar sizes so the content stays clear of
        // the status and navigation bars.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R && Build.VERSION.SDK_INT<Build.VERSION_CODES.VANILLA_ICE_CREAM){
            getWindow().setDecorFitsSystemWindows(false);
        }

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootView), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        sims = Norlabex.getInstance(this);
        ImageButton shareBtn = findViewById(R.id.shareImageBtn);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(bitmap!=null) {
                    share();
                }
            }
        });

        ImageButton saveBtn = findViewById(R.id.saveImageBtn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(bitmap!=null) {
                    // saveImageToGallery reports success as a boolean, and the toast text is
                    // chosen from it.
                    boolean is_saved=sims.saveImageToGallery(getApplicationContext(),bitmap);
                    if(is_saved){
                        Toast.makeText(getApplicationContext(), "Photo saved to Gallery.", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getApplicationContext(), "Photo failed to be saved.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        ImageView imageView = findViewById(R.id.photo);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        // The "dt" string is parsed with the app's datetime format and formatted twice, as yyyyMM
        // and as yyyyMMddHHmmss; these fill the first two placeholders of url_crowdsource_pic_org,
        // and pic_id fills the third.
        Date date = sims.stringToDate(bundle.getString("dt"), sims.variable.datetime_format);
        String date_ym = sims.getDateFormat(date, "yyyyMM");
        String date_string = sims.getDateFormat(date, "yyyyMMddHHmmss");
        String url = String.format(sims.variable.url_crowdsource_pic_org, date_ym, date_string, bundle.getString("pic_id"));
        // The last screen's photo is not this one's.
        bitmap = null;
        (downloadTask = new DownloadImageTask(imageView)).execute(url);

        // The impression request runs alongside the download; no reference to it is kept, so
        // onDestroy does not cancel it.
        new UpdateImpressionTask().execute(sims.getUrlCrowdsourcePhotoView(bundle.getString("pic_id")));

    }

    @Override
    protected void onDestroy() {
        // A download still running belongs to this screen's views and dialog, e.g. when the
        // device turns; the new screen downloads the photo again.
        downloadTask.cancel(true);
        downloadTask.loading.dismiss();
        super.onDestroy();
    }

    //Share photo
    private void share(){
        //request permission if android version between 6 and 12
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // When the permission is missing it is requested and this call returns without
            // sharing, so the user has to tap again after granting.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Variable.MY_WRITE_EXTERNAL_STORAGE);
                return;
            }
        }

        try {
            //creating uri for the bitmap

            File file = sims.saveBitmapToFile(bitmap,getApplicationContext());
            // The bitmap is written to a file and turned into a Uri through sims;
            // FLAG_GRANT_READ_URI_PERMISSION below lets the receiving app read that Uri.
            Uri uri=sims.getUriForFile(this,file);

            //creating share intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Share"));
        } catch (Throwable e) {
            // Any failure in writing the file, building the Uri or starting the chooser, errors as
            // well as exceptions, ends in the same toast.
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Photo failed to be shared.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes one URL and downloads and decodes it off the main thread, then on the main thread
     * publishes the result to the static bitmap and to the given ImageView.
     */
    private class DownloadImageTask extends AsyncTask<String,Void,Bitmap>{
        ImageView bmImage;
        ProgressDialog loading;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected void onPreExecute(){
            super.onPreExecute();
            // The dialog is indeterminate and can be cancelled; execute runs onPreExecute before
            // it returns, so loading is set by the time onCreate finishes.
            loading= ProgressDialog.show(CrowdsourceViewActivity.this,"Downloading Photo","Please wait...",true,true);
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap downloadedBitmap = null;
            try {
                // Only urls[0] is used. decodeStream returns null for data that is not an image,
                // and any exception also leaves the result null, so onPostExecute gets null in
                // both cases.
                InputStream in = new java.net.URL(urldisplay).openStream();
                downloadedBitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return downloadedBitmap;
        }

        /**
         * Runs only when the task was not cancelled; a null result empties the ImageView and
         * leaves the share and save buttons inert.
         */
        protected void onPostExecute(Bitmap result) {
            bitmap = result;
            bmImage.setImageBitmap(result);
            bmImage.setBackgroundColor(getResources().getColor(R.color.colorBlack));
            loading.dismiss();
        }
    }

    /**
     * Sends a single GET and returns the body for status 200 or 201, otherwise an empty string;
     * its caller ignores the returned value.
     */
    private class UpdateImpressionTask extends AsyncTask<String, Void, String> {

        public UpdateImpressionTask() {
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-length", "0");
                urlConnection.setUseCaches(false);
                urlConnection.setAllowUserInteraction(false);
                // Connect and read timeouts of 5000 ms each bound how long the background thread
                // waits.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);
                urlConnection.connect();

                int status = urlConnection.getResponseCode();

                // Any status other than 200 or 201 leaves the switch and ends at the empty-string
                // return, after finally has disconnected.
                switch (status) {
                    case 200:
                    case 201:
                        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            // Each line gets a newline appended, so the body always ends with "\n"
                            // when it is not empty.
                            sb.append(line + "\n");
                        }
                        br.close();
                        return sb.toString();
                }

            } catch (MalformedURLException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            } finally {
                if (urlConnection != null) {
                    try {
                        urlConnection.disconnect();
                    } catch (Exception ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            return "";
        }
    }
}
