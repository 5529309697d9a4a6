/*
 * Runs a camera screen for weather photos. It shows a live preview, takes a picture, rotates it
 * and scales it to 1080x1440, then draws two on-screen text layers onto it, saves it and offers
 * share and post. onCreate reads location extras and fills the weather text from the shared
 * Norlabex data, then calls retake(), which opens the camera and wires every button. The fields
 * mCamera, lastCaptureBitmap and uri carry state between preview, capture, share and upload.
 * onStop releases the camera and sets stopped, so that onResume runs retake() again.
 */
package com.norlabex.sgsweather;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CrowdsourceUploadActivity extends AppCompatActivity {
    /**
     * Initialised with the activity before onCreate has run; onCreate fetches it again if this
     * gave null.
     */
    private Norlabex sims = Norlabex.getInstance(this);
    private android.hardware.Camera mCamera;
    private CameraPreview mPreview;
    /**
     * Stays null until a capture has been saved to a file; the share and post buttons do nothing
     * while it is null.
     */
    private android.net.Uri uri;
    /**
     * Holds the finished photo with both text layers drawn on; uploadFile sends this bitmap.
     */
    private Bitmap lastCaptureBitmap;
    private String gps_region = "";
    private String gps_region_code = "";
    /**
     * onCreate replaces these defaults with the intent extras, and the upload parses them with
     * Double.valueOf, so they must hold decimal text such as "1.35".
     */
    private String latitude = "0";
    private String longitude = "0";
    private String address = "";

    /** Upload Image Section Begin **/
    public String getStringImage(Bitmap bmp){
        // Compresses at JPEG quality 100, then encodes with Base64.DEFAULT, which wraps the output
        // into lines of 76 characters.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }

    private void uploadFile() {
        // onPreExecute and onPostExecute run on the UI thread and doInBackground runs off it, so
        // the encoding and the network POST never block the screen.
        class UploadImage extends AsyncTask<Bitmap,Void,String> {

            ProgressDialog loading;
            RequestHandler rh = new RequestHandler();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The trailing true, true make the dialog indeterminate and cancellable;
                // cancelling it only hides the dialog and does not stop the upload.
                loading = ProgressDialog.show(CrowdsourceUploadActivity.this, "Uploading Image", "Please wait...",true,true);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                loading.dismiss();
                // The toast shows whatever text postRequest returned, so the server's reply is
                // what the user sees.
                Toast.makeText(getApplicationContext(),s,Toast.LENGTH_LONG).show();
            }

            @Override
            protected String doInBackground(Bitmap... params) {
                Bitmap bitmap = params[0];
                String uploadImage = getStringImage(bitmap);

                HashMap<String,String> data = new HashMap<>();
                data.put("photo", uploadImage);

                // The target URL is built from the coordinates, and the image goes in the single
                // form field "photo".
                String result = rh.postRequest(sims.getUrlUploadCrowdsource(Double.valueOf(latitude),Double.valueOf(longitude)),data);
                return result;
            }
        }

        // The bitmap is read when the user confirms; a later capture does not change what this
        // task sends.
        new UploadImage().execute(lastCaptureBitmap);
    }
    /** Upload Image Section End **/

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow is enabled in init_camera; after finishing, the item is still passed to
        // super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private String TAG = "CrowdsourceUploadActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crowdsource_upload);
        
        // Apply edge-to-edge on API 30 to 34
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Lets content draw behind the system bars on API 30 to 34; the inset listener below
            // pads rootView so that controls stay clear of them.
            getWindow().setDecorFitsSystemWindows(false);
        }
        
        // Handle window insets for edge-to-edge
        View rootView = findViewById(R.id.rootView);
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            androidx.core.graphics.Insets systemBars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            // Returning the insets unchanged leaves them available to child views as well.
            return insets;
        });

        // A missing extra yields null; a null or empty gps_region_code selects the nationwide
        // branch below, and a null address leaves the layout text as it is.
        gps_region = getIntent().getStringExtra("gps_region");
        gps_region_code = getIntent().getStringExtra("gps_region_code");
        address = getIntent().getStringExtra("address");
        latitude = getIntent().getStringExtra("latitude");
        longitude = getIntent().getStringExtra("longitude");
        Log.d("Location","extras : "+getIntent().getExtras().toString());
        if(sims == null){
            sims = Norlabex.getInstance(this);
        }
        // The camera and button state are set before the weather text is filled, so a JSON error
        // below cannot prevent capture.
        retake();
        /** weather object **/
        Log.d(TAG, this.getClass().getSimpleName() + " -> " + new Object(){}.getClass().getEnclosingMethod().getName() + " > jsonWeather");
        // When no weather data is loaded, every weather view keeps its layout default.
        if(sims.jsonWeather != null){
            try {
                Log.d("param_summary_data",sims.jsonWeather.toString());
                ((TextView)findViewById(R.id.deviceId)).setText("User ID "+sims.getMyDeviceId());
                ((TextView)findViewById(R.id.dateNow)).setText(sims.getDateFormat(0,sims.variable.dateyrtime_nice));
                TextView address = ((TextView)findViewById(R.id.address));
                if(this.address != null) {
                    address.setText(this.address);
                }

                if(gps_region_code != null && !gps_region_code.equalsIgnoreCase("")){
                    // Regional branch: reads local[gps_region_code] and moves each "(" onto a new
                    // line, so "Cloudy (Showers)" becomes "Cloudy " then "(Showers)".
                    JSONObject main_data = sims.jsonWeather.getJSONObject("local").getJSONObject(gps_region_code);
                    ((TextView)findViewById(R.id.description)).setText(main_data.getString("status").replace("(","\n("));
                    ((TextView)findViewById(R.id.regionText)).setText(gps_region.toUpperCase());
                    // "small_fair.png" while pod is "n" gives the moon; otherwise the prefix and
                    // suffix are stripped to a mipmap name, so "small_rain.png" becomes
                    // "@mipmap/rain". getIdentifier returns 0 when no resource matches.
                    int image = (main_data.getString("pic").equalsIgnoreCase("small_fair.png") && sims.jsonWeather.getString("pod").equals("n")?R.mipmap.moon:getResources().getIdentifier("@mipmap/"+main_data.getString("pic").replace("small_","").replace(".png",""),null,getPackageName()));
                    Bitmap bm = BitmapFactory.decodeResource(getResources(), image);
                    Bitmap bm2 = sims.addBitmapShadow(bm, bm.getHeight(), bm.getWidth(), Color.BLACK, 3, 1.0f,3.0f);
                    ((ImageView)findViewById(R.id.weatherIcon)).setImageBitmap(bm2);
                }else {
                    // Nationwide branch: uses the entry keyed by today's date and falls back to
                    // the key for offset -86400. If neither exists, getJSONObject throws and the
                    // catch below ends the setup.
                    String date_today = sims.getDate(0);
                    String date_yesterday = sims.getDate(-86400);
                    JSONObject main_data;
                    if(sims.jsonWeather.has(date_today)) {
                        main_data = sims.jsonWeather.getJSONObject(date_today);
                    }else{
                        main_data = sims.jsonWeather.getJSONObject(date_yesterday);
                    }
                    String desc = main_data.getString("desc");
                    ((TextView) findViewById(R.id.description)).setText(desc.contains(" Warning")?desc.substring(0,desc.indexOf(" Warning")):desc);
                    // Shows "Singapore @ " followed by the entry's date, converted from
                    // date_format into date_nice.
                    String region = "Singapore @ "+sims.getDateFormat(sims.stringToDate(main_data.getString("date"),sims.variable.date_format),sims.variable.date_nice);
                    ((TextView) findViewById(R.id.regionText)).setText(region);

                    Context mContext = getApplicationContext();
                    Resources res = mContext.getResources();
                    int resImg = 0;
                    // Unlike the regional branch, no "small_" prefix is stripped here, and the
                    // moon replaces "fair.png" only at night.
                    int resImg_res = res.getIdentifier("@mipmap/" + main_data.getString("pic").replace(".png", ""), null, mContext.getPackageName());
                    if (sims.jsonWeather.getString("pod").equals("n") && main_data.getString("pic").equalsIgnoreCase("fair.png")) {
                        resImg = R.mipmap.moon;
                    } else {
                        resImg = resImg_res;
                    }

                    Bitmap bm = BitmapFactory.decodeResource(getResources(), resImg);
                    Bitmap bm2 = sims.addBitmapShadow(bm, bm.getHeight(), bm.getWidth(), Color.BLACK, 3, 1.0f,3.0f);
                    ((ImageView)findViewById(R.id.weatherIcon)).setImageBitmap(bm2);
                }
            } catch (JSONException e) {
                // A JSON error leaves the remaining views unset but keeps the activity running.
                e.printStackTrace();
                Log.d(TAG, this.getClass().getSimpleName() + " -> " + new Object() {}.getClass().getEnclosingMethod().getName() + " >>> ERROR >>> " + e.toString());
            }
        }
    }

    /**
     * The permission request is asynchronous, so Camera.open is still tried at once. If it fails,
     * onRequestPermissionsResult calls this method again after a grant.
     */
    private void init_camera(){
        // Check for the presence of the camera hardware
        if(checkCameraHardware()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //Checking the camera permission
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    //Requesting for the permission
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, Variable.MY_PERMISSIONS_REQUEST_CAMERA);
                }
            }
            // Try to open a camera instance if null.
            if (mCamera == null) {
                mCamera = getCameraInstance();
                if (mCamera != null) {
                    FrameLayout preview = findViewById(R.id.camera_preview);
                    ViewGroup.LayoutParams params = preview.getLayoutParams();
                    // Sets a 3:4 portrait frame from the layout width; a width of 1080 gives a
                    // height of 1440, the same shape as the final photo.
                    params.height = (int)(params.width / 3f * 4f);
                    preview.setLayoutParams(params);
                    mPreview = new CameraPreview(this, mCamera);

                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle("SG Air Camera");
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        getSupportActionBar().setDisplayShowHomeEnabled(true);
                    }
                    // The preview view is attached only when a camera was opened, so the frame
                    // stays empty otherwise.
                    preview.addView(mPreview);
                }else{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        //Checking the camera permission
                        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            //Requesting for the permission
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, Variable.MY_PERMISSIONS_REQUEST_CAMERA);
                        }
                    }
                }
            }
        }else{
            // Without camera hardware, none of the camera setup runs and only the alert is shown.
            sims.alert("No Camera found.");
        }
    }

    /**
     * Set by onStop and read by onResume, so retake() reruns only after a real stop, not on the
     * first resume.
     */
    private boolean stopped = false;
    /**
     * Opens the camera if needed, hides retake, share and post, and shows capture. Each call
     * installs fresh listeners that replace the earlier ones.
     */
    private void retake(){
        init_camera();
        Button retake_button = findViewById(R.id.button_retake);
        retake_button.setVisibility(View.GONE);
        retake_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCamera != null) {
                    // The Camera API stops the preview after takePicture, so it must be restarted
                    // before the next shot.
                    mCamera.startPreview();
                }
                retake();
            }
        });
        Button share_button = findViewById(R.id.button_share);
        share_button.setVisibility(View.GONE);
        share_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(uri != null){
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    // Lets the receiving app read the content URI without holding storage
                    // permission itself.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent,"Share"));
                }
            }
        });
        Button post_button = findViewById(R.id.button_post);
        post_button.setVisibility(View.GONE);
        post_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The post button is gated on uri, but the upload sends lastCaptureBitmap, which
                // the same capture set.
                if(uri != null){
                    new AlertDialog.Builder(new ContextThemeWrapper(CrowdsourceUploadActivity.this, R.style.myDialog))
                            .setTitle("Terms of Service").setMessage("Firstly, and most importantly, you MUST own the copyright of the image. By uploading an image to our website/app you are granting us license to use it for display on our website/app in any size or format, and on any pages that we deem suitable. Content that is illegal and/or violates any Country laws, or used to promote, spam, or send unsolicited marketing messages are not allowed.")
                            .setPositiveButton("I Agreed & Post",// Button Caption on Dialog Box
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The upload starts only after the user accepts the
                                            // terms; Cancel just closes the dialog.
                                            uploadFile();
                                        }
                                    }).setNeutralButton("Cancel", new DialogInterface.OnClickListener() { // Button Caption on Dialog Box
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Do Nothing
                                }
                            }).show();
                }
            }
        });
        ImageButton capture_button = findViewById(R.id.button_capture);
        capture_button.setVisibility(View.VISIBLE);
        capture_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press requests at most one missing permission: camera first, then storage
                // write on API 23 to 32. The user presses again after granting it, and only a
                // press with every needed permission takes a picture.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //Checking the camera permission
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        //Requesting for the permission
                        ActivityCompat.requestPermissions(CrowdsourceUploadActivity.this, new String[]{Manifest.permission.CAMERA}, Variable.MY_PERMISSIONS_REQUEST_CAMERA);
                    }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        //Checking the storage write permission
                        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            //Requesting for the permission
                            ActivityCompat.requestPermissions(CrowdsourceUploadActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Variable.MY_WRITE_EXTERNAL_STORAGE);
                        } else {
                            // The camera may have been released by onStop or may have failed to
                            // open earlier, so opening is retried before giving up quietly.
                            if (mCamera == null) {
                                init_camera();
                            }
                            if (mCamera == null) {
                                return;
                            }
                            // get an image from the camera
                            v.setVisibility(View.GONE);
                            // Capture was hidden on the line above, so a second press cannot start
                            // another takePicture while this one is pending; mPicture later shows
                            // retake.
                            mCamera.takePicture(null, null, mPicture);
                        }
                    }else {
                        if (mCamera == null) {
                            init_camera();
                        }
                        if (mCamera == null) {
                            return;
                        }
                        // get an image from the camera
                        v.setVisibility(View.GONE);
                        mCamera.takePicture(null, null, mPicture);
                    }
                }else {
                    if (mCamera == null) {
                        init_camera();
                    }
                    if (mCamera == null) {
                        return;
                    }
                    // get an image from the camera
                    v.setVisibility(View.GONE);
                    mCamera.takePicture(null, null, mPicture);
                }
            }
        });
    }


    /**
     * Decodes the JPEG bytes and rotates them by a fixed 90 degrees whatever the device
     * orientation. It then scales to exactly 1080x1440 without filtering, so a 1920x1440 frame
     * becomes 1440x1920 and then 1080x1440 with no distortion, while other aspect ratios are
     * stretched.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            lastCaptureBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            lastCaptureBitmap = Bitmap.createBitmap(lastCaptureBitmap, 0, 0, lastCaptureBitmap.getWidth(), lastCaptureBitmap.getHeight(), matrix, true);
            lastCaptureBitmap = Bitmap.createScaledBitmap(lastCaptureBitmap, 1080, 1440, false);
            try {
                // Title layer, drawn over the top of the photo
                View child = findViewById(R.id.textTitleLayer);
                // Snapshots the layer as currently rendered; createBitmap copies it before the
                // cache is disabled and possibly freed.
                child.setDrawingCacheEnabled(true);
                Bitmap textbitmap = Bitmap.createBitmap(child.getDrawingCache());
                child.setDrawingCacheEnabled(false);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                textbitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                // Title layer: scaled down to the photo width if it is wider, then drawn at the
                // top-left corner.
                lastCaptureBitmap = overlayBitmap(lastCaptureBitmap,textbitmap,true);

                Log.d(TAG,"bitmap: "+lastCaptureBitmap.getWidth()+"x"+lastCaptureBitmap.getHeight()+" vs texttitlelayout: "+textbitmap.getWidth()+"x"+textbitmap.getHeight());

                // Content layer, drawn centred at the bottom of the photo
                child = findViewById(R.id.textContentLayer);
                child.setDrawingCacheEnabled(true);
                textbitmap = Bitmap.createBitmap(child.getDrawingCache());
                child.setDrawingCacheEnabled(false);
                stream = new ByteArrayOutputStream();
                textbitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                // Content layer: drawn at the bottom edge and centred, capped at half the photo
                // height.
                lastCaptureBitmap = overlayBitmap(lastCaptureBitmap,textbitmap,false);

                // uri comes from the saved file and gates the share and post buttons. The buttons
                // below are shown only if every step above succeeded; on any exception only retake
                // shows.
                boolean saveimage = sims.saveImageToGallery(getApplicationContext(),lastCaptureBitmap);
                // A separate file is written to obtain a shareable content URI, whatever the
                // result of the gallery save.
                File fileimage = sims.saveBitmapToFile(lastCaptureBitmap,getApplicationContext());
                uri = sims.getUriForFile(getApplicationContext(),fileimage);
                if(saveimage){
                    Toast.makeText(getApplicationContext(),"Photo captured and saved.",Toast.LENGTH_SHORT).show();
                }
                findViewById(R.id.button_retake).setVisibility(View.VISIBLE);
                findViewById(R.id.button_share).setVisibility(View.VISIBLE);
                findViewById(R.id.button_post).setVisibility(View.VISIBLE);
            } catch (Throwable e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),"Photo failed to be saved.",Toast.LENGTH_SHORT).show();
                findViewById(R.id.button_retake).setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Returns a new bitmap the size and config of the background, with the foreground drawn on
     * top; neither input is changed.
     */
    private Bitmap overlayBitmap(Bitmap bgBitmap, Bitmap fgBitmap, Boolean isTitle){
        Bitmap result = Bitmap.createBitmap(bgBitmap.getWidth(),
                bgBitmap.getHeight(),
                bgBitmap.getConfig());
        Bitmap bitmapToAdd = fgBitmap;
        // A foreground wider than the background is scaled to fit its width, e.g. 2160x400 onto
        // 1080 wide gives ratio 0.5 and 1080x200.
        if(bitmapToAdd.getWidth() > bgBitmap.getWidth()){
            float ratio = (float)bgBitmap.getWidth()/(float)bitmapToAdd.getWidth();
            float newheight = (float)bitmapToAdd.getHeight() * ratio;
            float newwidth = (float)bitmapToAdd.getWidth() * ratio;
            bitmapToAdd  = Bitmap.createScaledBitmap (bitmapToAdd, (int)newwidth, (int)newheight, false);
        }
        if(!isTitle){
            // Content only: the height is capped at half the background using integer division. A
            // 1080x900 layer on a 1440-high photo gets ratio 720/900 = 0.8 and becomes 864x720.
            if(bitmapToAdd.getHeight() > (bgBitmap.getHeight()/2)){
                float ratio = (float)(bgBitmap.getHeight()/2)/(float)bitmapToAdd.getHeight();
                float newheight = (float)bitmapToAdd.getHeight() * ratio;
                float newwidth = (float)bitmapToAdd.getWidth() * ratio;
                bitmapToAdd  = Bitmap.createScaledBitmap (bitmapToAdd, (int)newwidth, (int)newheight, false);
            }
        }
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bgBitmap, new Matrix(), null);
        Paint paint = new Paint();
        if(isTitle){
            canvas.drawBitmap(bitmapToAdd, new Matrix(), paint);
        }else {
            int left = 0;
            if(bgBitmap.getWidth() != bitmapToAdd.getWidth()){
                // Continuing that example, left = (1080 - 864)/2 = 108 and top = 1440 - 720 = 720;
                // a centred offset below 1 leaves the layer at x = 0.
                int centredLeft = (bgBitmap.getWidth() - bitmapToAdd.getWidth())/2;
                if(centredLeft >= 1){
                    left = centredLeft;
                }
            }
            canvas.drawBitmap(bitmapToAdd, left, bgBitmap.getHeight() - bitmapToAdd.getHeight(), paint);
        }

        return result;
    }

    private boolean checkCameraHardware() {
        Context mContext = getApplicationContext();
        PackageManager packageManager = mContext.getPackageManager();
        // FEATURE_CAMERA reports a camera facing away from the screen, so a device with only a
        // front camera gets the "No Camera found." alert.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }
    /** A safe way to get an instance of the Camera object. */
    public static Camera getCameraInstance(){
        // Camera.open opens the first back-facing camera and returns null if there is none; it
        // throws when the camera is in use or permission is missing. c is assigned before the
        // parameters are set, so if continuous-picture focus is rejected, an open camera is still
        // returned without that focus mode.
        Camera c = null;
        Log.d("Camera","getCameraInstance");
        try {
            c = Camera.open(); // attempt to get a Camera instance
            Camera.Parameters p = c.getParameters();
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            c.setParameters(p);
        }
        catch (Exception e){
            e.printStackTrace();
            // Camera is not available (in use or does not exist)
            Log.w("Camera",e.toString());
        }
        return c; // returns null if camera is unavailable
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // After a camera grant, the preview is set up and the storage request follows on API 23 to
        // 32. Results for the storage request reach the default case and change nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("ddddddcu", this.getClass().getSimpleName() + " -> " + new Object(){}.getClass().getEnclosingMethod().getName());
        switch (requestCode) {
            case Variable.MY_PERMISSIONS_REQUEST_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    init_camera();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
                        //Checking the storage write permission
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            //Requesting for the permission
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Variable.MY_WRITE_EXTERNAL_STORAGE);
                        }
                    }
                }
                return;
            default:
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume after onCreate skips this, because onCreate already called retake().
        if(stopped) {
            retake();
            stopped = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Other apps may use the camera meanwhile; onResume opens it again through retake().
        if (mCamera != null) {
            ((FrameLayout) findViewById(R.id.camera_preview)).removeView(mPreview);
            // Releasing the camera frees it for other apps, and clearing mCamera makes init_camera
            // open a fresh instance on return.
            mCamera.release();
            mCamera = null;
        }
        stopped = true;
    }
}
