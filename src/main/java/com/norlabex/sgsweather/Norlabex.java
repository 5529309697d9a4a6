/*
 * Gives the app's screens one shared helper object, obtained through getInstance, for signed
 * server URLs, HTTP fetches, file and preference storage, date formatting and bitmap drawing. The
 * signing getUrl* methods copy request fields into a JSONObject and sum them through buildkey_all
 * into a checksum. They put a random five-digit prefix in front of that sum and fill a URL
 * template from variable with the encoded values; valid_key runs the matching check on replies
 * through buildkey_json. Most URL builders read the member record from myDB, and the file helpers
 * prefix the static path, so both must be set before use. The network helpers block the calling
 * thread, and dialogs go through the stored context, which getInstance replaces once its Activity
 * is destroyed.
 */
package com.norlabex.sgsweather;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

//singleton
public class Norlabex extends Activity {
    /**
     * The instance that getInstance hands out; it is static, so it and the context it holds live
     * as long as the process.
     */
    private static Norlabex single_instance = null;

    /**
     * File names that readFile and writeBinary2File append straight to the static path; of these,
     * only _user_filename is read in this class, by getEmail.
     */
    String _cookies_filename = "cookies.dat";
    String _user_filename = "user.dat";
    String _setting_filename = "setting.dat";
    String _token_filename = "token.dat";
    String _device_filename = "device.dat";
    String _update_filename = "update.dat";
    String _receipt_filename = "receipt.dat";
    String _status_filename = "status.mp3";

    String _user_udid = "udid";
    String _user_keychain = "simspass";
    /**
     * Digit count of the random prefix: get_prekey draws from 10^(5-1)=10000 up to 10^5-1=99999,
     * so every prefix is five digits and valid_key can strip exactly that many characters.
     */
    int _user_prekey = 5;
    /**
     * buildkey_string puts this in front of each value before summing its characters, so every
     * value adds this string's character total plus its own.
     */
    String _user_mykey = "norlabex";
    /**
     * buildkey_all and buildkey_json add this once more after their loops, but only when at least
     * one value was counted.
     */
    String _user_appendkey = "end";

    /**
     * Builds an instance around the given context without making it the shared one; getInstance is
     * the path that reuses a single object.
     */
    public Norlabex(Context context){
        this.context = context;
    };
    /**
     * Used for package info, preferences, the content resolver and dialogs; getUrlRegisterDevice
     * and hideSoftKeyboard cast it to Activity, so those two need an Activity here.
     */
    private Context context;

    /**
     * Its url_* strings serve as String.format templates, so their format specifiers must match
     * the count and order of the arguments each getUrl* method passes.
     */
    public Variable variable = new Variable();

    /**
     * Directory prefix shared by all instances. The file helpers join it to a file name with
     * concat and no separator, so it must end in a path separator and be set before any file read
     * or write, or concat on null throws.
     */
    static String path;
    public JSONObject jsonWeather;
    /**
     * Assigned from outside. Its get_info must supply "token" and a "json" member record with an
     * "email" field before the signed URL builders and getPayload run.
     */
    public MyDatabase myDB;

    /**
     * The first call fixes the context, and later calls ignore their argument unless the held
     * context is an Activity that has been destroyed. E.g. screen A calls first, A is closed and
     * screen B calls: B's context is swapped in and the same instance is returned.
     */
    public static Norlabex getInstance(Context context) {
        if (single_instance == null) {
            single_instance = new Norlabex(context);
        } else if (single_instance.context instanceof Activity && ((Activity) single_instance.context).isDestroyed()) {
            // A destroyed screen can show no dialog, so the caller's context takes its place.
            single_instance.context = context;
        }
        return single_instance;
    }

    public String getUrlRegisterDevice(){
        Log.d("getUrlRegisterDevice", "in function");
        String url_new_query = variable.url_member_register_device;
        // The token from the stored record goes both into the checksum and into the URL.
        ContentValues contentValues = myDB.get_info();
        String token = contentValues.getAsString("token");

        JSONObject jsonObject = new JSONObject();
        try {
            Log.d("getUrlRegisterDevice", "try");
            jsonObject.put("device", getMyDeviceId());
            // The date is formatted with English digits so the checksum sums the same ASCII
            // characters whatever the device locale.
            jsonObject.put("dt", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()));
            jsonObject.put("token", token);
            jsonObject.put("action", "register_device");
            // The key is a random five-digit prefix followed by buildkey_all's sum over device,
            // dt, token and action; the "action" value counts in the sum although it is not itself
            // placed in the URL.
            String key = String.format(Locale.ENGLISH, "%d%d", get_prekey(), buildkey_all(jsonObject));
            String version = getAppVersion();
            // getAppVersion yields null when the package lookup fails, and then "0.1" is sent
            // instead.
            if(null == version) version = "0.1";

            //get screen size
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The shorter screen side in pixels, e.g. 1080 for a 1080×2400 display, so the same
            // number is sent whatever the current orientation.
            int limitingSize = Math.min(metrics.widthPixels, metrics.heightPixels);

            // Arguments fill the template in this order: device, token, date, key, model, version,
            // shorter side, SDK level. Only the first five are URL-encoded; the version string is
            // passed as it is.
            String url = String.format(url_new_query
                    , encodeUrl(jsonObject.getString("device"))
                    , encodeUrl(jsonObject.getString("token"))
                    , encodeUrl(jsonObject.getString("dt"))
                    , encodeUrl(key)
                    , encodeUrl(android.os.Build.MODEL)
                    , version
                    , limitingSize
                    , android.os.Build.VERSION.SDK_INT
                    );
            Log.d("getUrlRegisterDevice", "url: " + url);

            return url;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("getUrlRegisterDevice", "errorrrrrrrrrr");
        // On a JSONException the caller gets an empty string, not a URL.
        return "";
    }

    /**
     * Returns the template unchanged, with no checksum or parameters.
     */
    public String getUrlMemberRegister(){
        return variable.url_member_register;
    }

    public String getUrlTestAlert(){
        String url_test_alert = variable.url_alert_test;
        ContentValues contentValues = myDB.get_info();
        String token = contentValues.getAsString("token");

        JSONObject jsonObject = new JSONObject();

        try {
            // The member record is stored as JSON text, and its "email" is both summed and sent.
            JSONObject jsonMember = new JSONObject(contentValues.getAsString("json"));

            jsonObject.put("device", getMyDeviceId());
            jsonObject.put("email", jsonMember.getString("email"));
            jsonObject.put("dt", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()));
            jsonObject.put("action", "test_alert");

            // The sum covers device, email, dt and action, all four values that were put in
            // jsonObject.
            String key = String.format(Locale.ENGLISH,"%d%d", get_prekey(), buildkey_all(jsonObject));

            // Template order is email, device, date, key, then the token as given.
            String url = String.format(url_test_alert, encodeUrl(jsonObject.getString("email"))
                    , encodeUrl(jsonObject.getString("device"))
                    , encodeUrl(jsonObject.getString("dt"))
                    , encodeUrl(key)
                    , token
            );

            return url;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    public String getUrlSettingDownload(){
        String url_setting_download = variable.url_setting_download;
        ContentValues contentValues = myDB.get_info();

        JSONObject jsonObject = new JSONObject();

        try {
            JSONObject jsonMember = new JSONObject(contentValues.getAsString("json"));

            jsonObject.put("device", getMyDeviceId());
            jsonObject.put("email", jsonMember.getString("email"));
            jsonObject.put("dt", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()));
            jsonObject.put("action", "download_setting");

            // Same scheme as getUrlTestAlert, but without the token in the sum or in the URL.
            String key = String.format(Locale.ENGLISH,"%d%d", get_prekey(), buildkey_all(jsonObject));

            String url = String.format(url_setting_download, encodeUrl(jsonObject.getString("email"))
                    , encodeUrl(jsonObject.getString("device"))
                    , encodeUrl(jsonObject.getString("dt"))
                    , encodeUrl(key)
            );

            return url;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Signs only pic_id, device and action; pic_id goes into the URL without encoding.
     */
    public String getUrlCrowdsourcePhotoView(String picID){
        String url_crowdsource_viewphoto = variable.url_crowdsource_viewphoto;

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("pic_id", picID);
            jsonObject.put("device", getMyDeviceId());
            jsonObject.put("action", "simplekey");

            String key = String.format(Locale.ENGLISH,"%d%d", get_prekey(), buildkey_all(jsonObject));

            String url = String.format(url_crowdsource_viewphoto, encodeUrl(jsonObject.getString("device"))
                    , encodeUrl(key)
                    , jsonObject.getString("pic_id")
            );

            return url;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    public String getUrlUploadCrowdsource(double lat, double lng){
        String url_crowdsource_upload = variable.url_crowdsource_upload;

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("lat", String.valueOf(lat));
            jsonObject.put("lng", String.valueOf(lng));
            jsonObject.put("device", getMyDeviceId());
            jsonObject.put("action", "simplekey");

            String key = String.format(Locale.ENGLISH,"%d%d", get_prekey(), buildkey_all(jsonObject));

            // lat and lng were summed as their String.valueOf text, e.g. 1.35 as "1.35", and the
            // same strings are read back here, so the signed text and the sent text match.
            String url = String.format(url_crowdsource_upload, encodeUrl(jsonObject.getString("device"))
                    , encodeUrl(key)
                    , jsonObject.getString("lat")
                    , jsonObject.getString("lng")
            );

            return url;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * The five alert settings arrive as strings; pm25_alert is summed under the key psi_alert.
     */
    public String getUrlSettingUpdate(String warning_alert, String rain_alert, String pm25_alert, String daytime_alert, String weekday_alert){
        String url_setting_update = variable.url_setting_update;
        ContentValues contentValues = myDB.get_info();
        String token = contentValues.getAsString("token");

        JSONObject jsonObject = new JSONObject();

        try {
            JSONObject jsonMember = new JSONObject(contentValues.getAsString("json"));

            jsonObject.put("device", getMyDeviceId());
            jsonObject.put("email", jsonMember.getString("email"));
            jsonObject.put("rain_alert", rain_alert);
            jsonObject.put("warning_alert", warning_alert);
            jsonObject.put("psi_alert", pm25_alert);
            jsonObject.put("daytime", daytime_alert);
            jsonObject.put("weekday", weekday_alert);
            jsonObject.put("dt", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()));
            jsonObject.put("action", "update_setting");

            // The checksum covers device, email, all five settings, dt and action.
            String key = String.format(Locale.ENGLISH,"%d%d", get_prekey(), buildkey_all(jsonObject));

            // The settings go into the URL unencoded between the date and the key, and the token
            // follows the key.
            String url = String.format(url_setting_update, encodeUrl(jsonObject.getString("email"))
                    , encodeUrl(jsonObject.getString("device"))
                    , encodeUrl(jsonObject.getString("dt"))
                    , warning_alert
                    , rain_alert
                    , pm25_alert
                    , daytime_alert
                    , weekday_alert
                    , encodeUrl(key)
                    , encodeUrl(token)
            );

            // Logs under this method's own name, taken from the top frame of a fresh stack trace.
            Log.d(new Exception().getStackTrace()[0].getMethodName(), url);

            return url;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    public String getUrlAlertList(){
        String url_alert_list = variable.url_alert_list;
        ContentValues contentValues = myDB.get_info();

        JSONObject jsonObject = new JSONObject();

        try {
            JSONObject jsonMember = new JSONObject(contentValues.getAsString("json"));

            jsonObject.put("device", getMyDeviceId());
            jsonObject.put("email", jsonMember.getString("email"));
            jsonObject.put("action", "simplekey");

            // No date is included here, so for a given member, device and prefix this checksum is
            // the same every day.
            String key = String.format(Locale.ENGLISH,"%d%d", get_prekey(), buildkey_all(jsonObject));

            String url = String.format(url_alert_list, encodeUrl(jsonObject.getString("email"))
                    , encodeUrl(jsonObject.getString("device"))
                    , encodeUrl(key)
            );

            return url;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    public String getUrlAlertAdd(String id, String rowelement, double lat, double lng){
        String url_alert_add = variable.url_alert_add;
        ContentValues contentValues = myDB.get_info();

        JSONObject jsonObject = new JSONObject();

        try {
            JSONObject jsonMember = new JSONObject(contentValues.getAsString("json"));

            jsonObject.put("id", id);
            jsonObject.put("location", rowelement);
            jsonObject.put("lat", String.valueOf(lat));
            jsonObject.put("lng", String.valueOf(lng));
            jsonObject.put("device", getMyDeviceId());
            jsonObject.put("email", jsonMember.getString("email"));
            jsonObject.put("action", "simplekey");

            // id, location, lat, lng, device, email and action are all summed; in the URL only
            // email, device, key and location are encoded.
            String key = String.format(Locale.ENGLISH,"%d%d", get_prekey(), buildkey_all(jsonObject));

            String url = String.format(url_alert_add, encodeUrl(jsonObject.getString("email"))
                    , encodeUrl(jsonObject.getString("device"))
                    , encodeUrl(key)
                    , id
                    , encodeUrl(jsonObject.getString("location"))
                    , jsonObject.getString("lat")
                    , jsonObject.getString("lng")
            );

            return url;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    public String getUrlAlertDelete(String id){
        String url_alert_delete = variable.url_alert_delete;
        ContentValues contentValues = myDB.get_info();

        JSONObject jsonObject = new JSONObject();

        try {
            JSONObject jsonMember = new JSONObject(contentValues.getAsString("json"));

            jsonObject.put("id", id);
            jsonObject.put("device", getMyDeviceId());
            jsonObject.put("email", jsonMember.getString("email"));
            jsonObject.put("action", "simplekey");

            // Signs id, device, email and action; the id goes into the URL unencoded.
            String key = String.format(Locale.ENGLISH,"%d%d", get_prekey(), buildkey_all(jsonObject));

            String url = String.format(url_alert_delete, encodeUrl(jsonObject.getString("email"))
                    , encodeUrl(jsonObject.getString("device"))
                    , encodeUrl(key)
                    , id
            );

            return url;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    public String getUrlAdrBuy(String receipt){
        String url_adr_buy = variable.url_adr_buy;
        ContentValues contentValues = myDB.get_info();

        JSONObject jsonObject = new JSONObject();

        try {
            JSONObject jsonMember = new JSONObject(contentValues.getAsString("json"));

            jsonObject.put("receipt", receipt);
            jsonObject.put("device", getMyDeviceId());
            jsonObject.put("email", jsonMember.getString("email"));
            jsonObject.put("action", "buy");

            // The receipt and the literal action "buy" enter the sum; the receipt is then placed
            // unencoded after the key.
            String key = String.format(Locale.ENGLISH,"%d%d", get_prekey(), buildkey_all(jsonObject));

            String url = String.format(url_adr_buy, encodeUrl(jsonObject.getString("email"))
                    , encodeUrl(jsonObject.getString("device"))
                    , encodeUrl(key)
                    , receipt
            );

            return url;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns the versionName of the installed package, or null if the package lookup throws.
     */
    private String getAppVersion(){
        try {
            PackageInfo pInfo = context.getApplicationContext().getPackageManager().getPackageInfo(
                    context.getApplicationContext().getPackageName(),
                    0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW for it; if no app handles it,
     * startActivity throws ActivityNotFoundException.
     */
    public void popup(String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Any exception, including the one raised when no network is active, is reported as offline
     * (false).
     */
    private boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (Exception e) {
            return false;
        }
    }

    private String get_path() {return path;}

    /**
     * Returns null when the file is missing, empty or not a JSON object.
     */
    public JSONObject readJsonFrom(String filename) {
        String file_string = readFile(filename);
        JSONObject json = null;
        if(file_string != null) if(!file_string.isEmpty()) {
            try {
                json = new JSONObject(file_string);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Returns "" for an empty name, a missing path or non-file, or a read error. Otherwise it
     * returns the lines joined with "\n" without the final line break, e.g. "a\nb\n" gives "a\nb".
     */
    public String readFile(String filename) {
        if(filename.isEmpty()) return "";

        File file = new File(get_path().concat(filename));
        FileInputStream file_input_stream = null;
        String result = "";

        try {
            if(file.exists() && file.isFile()) {
                file_input_stream = new FileInputStream(file);
                BufferedReader buffer_reader = new BufferedReader(new InputStreamReader(file_input_stream));
                StringBuilder sb = new StringBuilder();

                String line;
                while((line = buffer_reader.readLine()) != null) {
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(line);
                }
                result = sb.toString();

                return result;
            } else
                return "";
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(null != file_input_stream) {
                try {
                    file_input_stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return "";
    }

    /**
     * Returns null for a null or empty URL, a failed fetch, or a body that is not a JSON object.
     */
    public JSONObject jsonFromUrl(String url){
        if(null  == url || url.isEmpty()) return null;

        JSONObject json = null;
        String str = stringFromUrl(url);

        if(null != str) if(!str.isEmpty()) {
            try {
                json = new JSONObject(str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Tries once with a 10 s connect timeout and, if that gives null or empty text, once more with
     * 20 s; a caller can wait through both attempts before getting null.
     */
    public String stringFromUrl(String url){
        if(null  == url || url.isEmpty()) return null;

        String str = getStr(url, 10 * 1000);
        if(null != str) if(!str.isEmpty()) return str;

        str = getStr(url, 20 * 1000);

        return str;
    }

    /**
     * Returns the body only for status 200 or 201, with "\n" after every line including the last.
     * Any other status, a malformed URL or an I/O error gives null.
     */
    private String getStr(String s, int timeout_ms){
        String str = null;
        HttpURLConnection http = null;
        try {
            URL url = new URL(s);
            http = (HttpURLConnection) url.openConnection();
            http.setRequestMethod("GET");
            http.setRequestProperty("Content-length", "0");
            http.setUseCaches(false);
            http.setAllowUserInteraction(false);
            http.setConnectTimeout(timeout_ms);
            http.connect();

            int res = http.getResponseCode();
            if(res == 200 || res == 201){
                BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                reader.close();
                str = sb.toString();
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        }finally {
            // disconnect runs on every path, including non-2xx responses whose stream was never
            // read.
            if (http != null){
                try{
                    http.disconnect();
                } catch (Exception ex) {
                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        return str;
    }

    /**
     * Static, so it works without an instance. It returns null on I/O failure, and also when
     * decodeStream cannot make an image from the data.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bmp = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bmp;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("getBmpFromUrl error: ", String.valueOf(e.getMessage()));
            return null;
        }
    }

    /**
     * Adds up the char codes of _user_mykey followed by stringx; character order does not matter,
     * so "ab" and "ba" give the same total.
     */
    private int buildkey_string(String stringx) {
        String internal_key_str = _user_mykey + stringx;
        int internal_key = 0;
        for (int i = 0, max = internal_key_str.length(); i < max; i++) {
            internal_key += (int) internal_key_str.charAt(i);
        }
        return internal_key;
    }

    /**
     * Sums only the listed fields, so extra fields in a reply, including "key" itself, do not
     * change the result. An empty or non-matching object yields 0, with no _user_appendkey added.
     */
    private long buildkey_json(JSONObject data_json){
        if(null == data_json) return 0;
        String data_str;
        long key = 0;

        Iterator<String> iter = keysOf(data_json);
        while (iter.hasNext()) {
            String key_x = iter.next();
            try {
                if(key_x.equalsIgnoreCase("email")
                        || key_x.equalsIgnoreCase("pass")
                        || key_x.equalsIgnoreCase("alert_exp")
                        || key_x.equalsIgnoreCase("ads_exp")
                        || key_x.equalsIgnoreCase("max_device")
                        || key_x.equalsIgnoreCase("max_bookmark")
                        || key_x.equalsIgnoreCase("dt")
                        || key_x.equalsIgnoreCase("device")
                        || key_x.equalsIgnoreCase("alert_rain")
                        || key_x.equalsIgnoreCase("alert_psi")
                        || key_x.equalsIgnoreCase("pass")
                        || key_x.equalsIgnoreCase("daytime")
                        || key_x.equalsIgnoreCase("weekday")
                ) {
                    // String.valueOf makes numbers and booleans count by their text, e.g. 3 counts
                    // as "3".
                    data_str = String.valueOf(data_json.get(key_x));
                    key += buildkey_string(data_str);
                }

            } catch (JSONException e) { }
        }
        // The extra term is skipped for 0, so an object with no counted fields stays at 0.
        if(key > 0) key = key + buildkey_string(_user_appendkey);
        return key;
    }

    /**
     * Strips the five-digit prefix from "key", parses the rest as an int and compares it with
     * buildkey_json over the same object; e.g. key "123459876" compares 9876. A missing key, a key
     * of five characters or fewer, or a number too large for int all return false.
     */
    public boolean valid_key(JSONObject json){
        try {
            String key = json.getString("key");
            // The prefix length is measured on a fresh random prefix; this works because every
            // prefix has the same digit count.
            int key_id_length = String.valueOf(get_prekey()).length();
            long expected_key = buildkey_json(json);
            int given_key = Integer.parseInt(key.substring(key_id_length, key.length()));
            return (given_key == expected_key);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) { }
        return false;
    }

    /**
     * Unlike buildkey_json, this counts every field. Addition does not depend on order, so the
     * iteration order of keys() does not affect the sum.
     */
    private long buildkey_all(JSONObject data_json){
        String data_str;
        long key = 0;

        Iterator<String> iter = keysOf(data_json);
        while (iter.hasNext()) {
            String key_x = iter.next();
            try {
                data_str = String.valueOf(data_json.get(key_x));
                key += buildkey_string(data_str);
            } catch (JSONException e) { }
        }
        // Example: an object with one field whose value is "a" yields (mykey total + 97) + (mykey
        // total + appendkey total).
        if(key > 0) key = key + buildkey_string(_user_appendkey);
        return key;
    }

    /**
     * Returns a value from `from` to to-1, because Math.random() is below 1 and the cast
     * truncates; e.g. (10000, 99999) never returns 99999.
     */
    public int get_random_number_from(int from, int to){
        return (int)(from + Math.random() * (to - from));
    }

    private int get_prekey(){
        return get_random_number_from((int)Math.pow(10, (_user_prekey-1)), (int)Math.pow(10, _user_prekey)-1);
    }

    /**
     * Gives true when strDate1 is the same day as strDate2 or later. It returns null, not false,
     * when either string fails to parse, so unboxing the result without a check throws.
     */
    private Boolean dateCompare(String strDate1,String strDate2)
    {
        try {
            Date date1 = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH).parse(strDate1);
            Date date2 = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH).parse(strDate2);
            return (date1.after(date2) || strDate1.equalsIgnoreCase(strDate2));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Formats in GMT+8 whatever the device zone; the offset added to now is days_from_today × 1000
     * milliseconds, so getDate(0) is today's date in GMT+8.
     */
    public String getDate(int days_from_today) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        Date date = new Date(System.currentTimeMillis()+(days_from_today*1000L));
        return dateFormat.format(date);
    }

    /**
     * Same offset rule as getDate, with the time of day in 24-hour form.
     */
    public String getDateTime(int days_from_today) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        Date date = new Date(System.currentTimeMillis()+(days_from_today*1000L));
        return dateFormat.format(date);
    }

    public String getDateFormat(int days_from_today, String pattern) {
        DateFormat dateFormat = new SimpleDateFormat(pattern);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        Date date = new Date(System.currentTimeMillis()+(days_from_today*1000L));
        return dateFormat.format(date);
    }

    /**
     * A null date means now.
     */
    public String getDateFormat(Date date, String pattern) {
        DateFormat dateFormat = new SimpleDateFormat(pattern);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        if(null == date) date = new Date();
        return dateFormat.format(date);
    }

    /**
     * A null pattern defaults to date plus 24-hour time; the string is read as GMT+8, and null is
     * returned on a parse failure.
     */
    public Date stringToDate(String strDate, String pattern) {
        if(null == pattern) pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        Date date = null;
        try {
            date = formatter.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Gives true when the text has no character outside ASCII letters and digits, so "" also gives
     * true.
     */
    private boolean alphanumeric_only(String text){
        final Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
        return !pattern.matcher(text).find();
    }

    /**
     * Uses form encoding, so a space becomes "+" and "@" becomes "%40"; any exception, including
     * one from a null argument, gives "".
     */
    public String encodeUrl(String url){
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Overwrites any existing file and returns filename on success, "" on failure.
     */
    private String writeBinary2File(byte[] data, String filename){
        try {
            FileOutputStream out = new FileOutputStream(get_path().concat(filename));
            out.write(data);
            out.flush();
            out.close();
            return filename;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Stores UTF-8 bytes, so non-ASCII text does not depend on the device's default charset.
     */
    public String writeString2File(String data, String filename){
        return writeBinary2File(data.getBytes(Charset.forName("UTF-8")), filename);
    }

    /**
     * The view must already have a non-zero size from layout, because createBitmap rejects a width
     * or height of 0.
     */
    public Bitmap getBitmapFromView(final View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(returnedBitmap);

        view.draw(canvas);

        return returnedBitmap;
    }

    /**
     * Always writes the same shared_image.png in the app's external Pictures directory, so each
     * call replaces the previous image; a failure to delete or create it is raised as IOException.
     */
    public File saveBitmapToFile(Bitmap finalBitmap, Context context)
            throws IOException {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(directory, "shared_image.png");
        if (file.exists() && !file.delete()) {
            throw new IOException("Failed to delete existing file: " + file.getAbsolutePath());
        }
        if (!file.createNewFile()) {
            throw new IOException("Failed to create new file: " + file.getAbsolutePath());
        }
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        }
        return file;
    }

    /**
     * The authority string must match a FileProvider declared for the app, or getUriForFile throws
     * IllegalArgumentException; the file must also lie in a path that provider exposes.
     */
    public Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context,
                "com.norlabex.sgsweather.fileprovider",
                file);
    }

    /**
     * Inserts a new MediaStore entry under Pictures/SG Weather on each call and writes a PNG into
     * it. It returns false if the insert gives no URI or the write fails. RELATIVE_PATH is
     * honoured from API 29.
     */
    public boolean saveImageToGallery(Context context, Bitmap finalBitmap) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/SG Weather");

        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        if (uri != null) {
            try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri)) {
                if (outputStream != null) {
                    finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                }
            } catch (IOException e) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * ANDROID_ID, the per-device setting string used as "device" in every signed request.
     */
    public String getMyDeviceId(){
        return Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * commit writes synchronously on the calling thread, so the value is on disk when this
     * returns.
     */
    private void storeToSharedPreferences(String key, String value){
        SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences("Norlabex", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns null when the key was never stored.
     */
    private String readFromSharedPreferences(String key){
        String value = null;
        try{
            SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences("Norlabex", Context.MODE_PRIVATE);
            value = sharedPref.getString(key, null);
        }catch (NullPointerException ex){
            ex.printStackTrace();
        }

        return value;
    }

    /**
     * Looks up a key ignoring case and returns the value of the first match in keys() order, or
     * null if there is none.
     */
    private Object getObjectFromJson(JSONObject json, String key){
        Object obj = null;
        Iterator<String> iter = keysOf(json);
        while (iter.hasNext()) {
            String key_x = iter.next();
            try {
                if(key_x.equalsIgnoreCase(key)){
                    obj = json.get(key_x);
                    break;
                }
            } catch (JSONException e) {
                //Something went wrong!
            }
        }
        return obj;
    }

    private Iterator<String> keysOf(JSONObject json){
        return json.keys();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Static, so one value is shared by every instance and survives getInstance swapping the
     * context.
     */
    private static String video_ads = "";

    public static String getVideo_ads() {
        return video_ads;
    }

    public static void setVideo_ads(String video_ads) {
        Norlabex.video_ads = video_ads;
    }

    /**
     * Reads "email" from user.dat under path; gives "" when the file is missing, cannot be parsed
     * or lacks the field.
     */
    public String getEmail(){
        JSONObject json = readJsonFrom(_user_filename);
        String email = "";
        if (json == null) return email;
        try {
            email = json.getString("email");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return email;
    }

    /**
     * Returns 0 for null or non-numeric text, so a stored "0" and a bad value look the same.
     */
    public int parseInt(String strInt){
        try {
            return Integer.parseInt(strInt);
        }catch(NumberFormatException ex){
        }
        return 0;
    }

    /**
     * Posts to the UI thread and builds the dialog on the stored context, which must be a live
     * Activity for show() to succeed; the positive button only dismisses.
     */
    public void alert(final String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle("Message")
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        })
                        .setIcon(R.drawable.ic_info_outline_black_48dp)
                        .show();
            }
        });
    }

    /**
     * Same dialog as alert, with the warning icon.
     */
    public void warning(final String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle("Message")
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        })
                        .setIcon(R.drawable.ic_warning_black_48dp)
                        .show();
            }
        });
    }

    /**
     * The output is shadowWidth × shadowHeight, with height before width in the parameters. The
     * bitmap is fitted and centred into the box minus (dx, dy). The mask holds a copy shifted by
     * (dx, dy), and SRC_OUT cuts it away wherever the unshifted copy lies, leaving only the offset
     * rim. That rim is blurred by size pixels in shadowColor and drawn under the fitted bitmap.
     */
    public Bitmap addBitmapShadow(final Bitmap bmp, final int shadowHeight, final int shadowWidth,
                                        int shadowColor, final int size, final float dx, final float dy) {
        Bitmap shadow = Bitmap.createBitmap(shadowWidth, shadowHeight, Bitmap.Config.ALPHA_8);

        Matrix scaleToFit = new Matrix();
        RectF bmpRect = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
        RectF shadowRect = new RectF(0, 0, shadowWidth - dx, shadowHeight - dy);
        scaleToFit.setRectToRect(bmpRect, shadowRect, Matrix.ScaleToFit.CENTER);
        Matrix dropShadow = new Matrix(scaleToFit);
        dropShadow.postTranslate(dx, dy);

        Canvas maskCanvas = new Canvas(shadow);
        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskCanvas.drawBitmap(bmp, scaleToFit, maskPaint);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        maskCanvas.drawBitmap(bmp, dropShadow, maskPaint);

        final BlurMaskFilter filter = new BlurMaskFilter(size, BlurMaskFilter.Blur.NORMAL);
        Paint shadowPaint = new Paint();
        shadowPaint.reset();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(shadowColor);
        shadowPaint.setMaskFilter(filter);
        shadowPaint.setFilterBitmap(true);

        Bitmap ret = Bitmap.createBitmap(shadowWidth, shadowHeight, Bitmap.Config.ARGB_8888);
        Canvas retCanvas = new Canvas(ret);
        retCanvas.drawBitmap(shadow, 0, 0, shadowPaint);
        retCanvas.drawBitmap(bmp, scaleToFit, null);
        // The temporary mask is released at once; ret does not depend on it after drawing.
        shadow.recycle();

        return ret;
    }

    /**
     * getIdentifier returns 0 when no such resource exists; -1 comes only from an exception.
     */
    public int getResourceId(String pVariableName, String pResourcename, String pPackageName){
        try {
            return context.getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * versionName must be a plain decimal such as "1.2"; a value like "1.2.3" makes parseFloat
     * throw NumberFormatException, which this method does not catch. A missing package gives 0.
     */
    public float get_version(Context cxt){
        float version = 0;
        try {
            PackageInfo pInfo = cxt.getPackageManager().getPackageInfo(cxt.getPackageName(), 0);
            version = Float.parseFloat(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Builds "A", then the millisecond timestamp, then enough random digits to reach 19 digits.
     * E.g. a 13-digit timestamp leaves room for 6 of the 10 random digits, giving 20 characters in
     * all; each random part is five digits.
     */
    public String getUniqueID(){
        String timestamp = String.valueOf(new Date().getTime());
        String random = String.valueOf(get_random_number_from(11111, 99999)) + String.valueOf(get_random_number_from(11111, 99999));
        int expected_len = 19 - timestamp.length();
        return "A" + timestamp + random.substring(0, expected_len);
    }

    /**
     * Requires an Activity context. With no focused view, getCurrentFocus returns null and the
     * resulting NullPointerException is swallowed, so nothing happens.
     */
    public void hideSoftKeyboard() {
        InputMethodManager imm =(InputMethodManager) ((Activity)context).getSystemService(Activity.INPUT_METHOD_SERVICE);
        try {
            imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);
        }catch(NullPointerException ex){

        }
    }

    /**
     * Keeps the aspect ratio, because CENTER takes the smaller of the two scale factors. E.g.
     * 200×100 into 100×100 gives scale 0.5 and a 100×50 result, not the full target size.
     */
    public Bitmap scaleBitmap(Bitmap scaleMe, int width, int height){
        Matrix scaleToFit = new Matrix();
        RectF bmpRect = new RectF(0, 0, scaleMe.getWidth(), scaleMe.getHeight());
        RectF targetRect = new RectF(0, 0, width, height);
        scaleToFit.setRectToRect(bmpRect, targetRect, Matrix.ScaleToFit.CENTER);
        scaleMe = Bitmap.createBitmap(scaleMe, 0, 0, scaleMe.getWidth(), scaleMe.getHeight(),
                scaleToFit, true);
        return scaleMe;
    }

    /**
     * SRC_ATOP paints color only where the image has alpha, so shapes keep their outline and
     * transparency but take a single colour.
     */
    public Bitmap filterColor(Bitmap image, int color) {

        Bitmap finalImage = Bitmap.createBitmap(image.getWidth(),
                image.getHeight(), image.getConfig());
        Canvas canvas = new Canvas(finalImage);
        Paint paint = new Paint();
        ColorFilter filter = new PorterDuffColorFilter(color,
                PorterDuff.Mode.SRC_ATOP);
        paint.setColorFilter(filter);
        canvas.drawBitmap(image, 0, 0, paint);

        return finalImage;
    }

    /**
     * Returns a rounded label sized to the text plus a 6 dp margin on each side, or null on any
     * failure.
     */
    public Bitmap getBitmapMarker(Context context, String text, int textSize, int textColor, int backgroundColor){

        try {
            Resources resources = context.getResources();
            // Text size and margin are given in dp and multiplied by this density.
            float scale = resources.getDisplayMetrics().density;
            Bitmap greyMarker = BitmapFactory.decodeResource(resources, R.drawable.blank);

            Bitmap.Config bitmapConfig = greyMarker.getConfig();
            // set default bitmap config if none
            if (bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }
            // resource bitmaps are imutable,
            // so we need to convert it to mutable one
            greyMarker = greyMarker.copy(bitmapConfig, true);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Text size
            paint.setTextSize((int) (textSize * scale));
            // Text shadow
            paint.setShadowLayer(1f, 0f, 1f, Color.DKGRAY);
            // Draw Text
            int margin = (int) (6 * scale);
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            // Short text such as a single digit is taller than half its width; it is measured
            // again at 60 % size, e.g. textSize 20 at density 2 becomes 24 px instead of 40.
            if(bounds.height() > bounds.width()/2){
                paint.setTextSize((int) (textSize * 0.6 * scale));
                paint.getTextBounds(text, 0, text.length(), bounds);
            }

            // The blank drawable is stretched to the text's width and height plus a margin on each
            // side.
            Bitmap marker = Bitmap.createScaledBitmap(greyMarker, bounds.width()+2*margin, bounds.height()+2*margin, true);
            Canvas canvas = new Canvas(marker);
            paint.setColor(backgroundColor);
            RectF oval = new RectF(0, 0, marker.getWidth(), marker.getHeight());
            // The corner radius is a third of the height under integer division, e.g. 16 px for a
            // 50 px tall marker.
            canvas.drawRoundRect(oval, marker.getHeight()/3, marker.getHeight()/3, paint);
            paint.setColor(textColor);
            // drawText takes a baseline, so y is set to the text height plus the margin to keep
            // the glyphs inside the top margin.
            canvas.drawText(text, margin, bounds.height()+margin, paint);


            return marker;
        }catch (Exception ex){
        }
        return null;
    }

    /**
     * Rotates about the origin; createBitmap enlarges the result to the rotated bounding box, e.g.
     * 100×50 at 90° becomes 50×100.
     */
    public Bitmap rotateBitmap(Bitmap rotateMe, int degrees){
        Matrix rotateToFit = new Matrix();
        rotateToFit.postRotate(degrees);
        rotateMe = Bitmap.createBitmap(rotateMe, 0, 0, rotateMe.getWidth(), rotateMe.getHeight(),
                rotateToFit, true);

        return rotateMe;
    }

    /**
     * Builds a signed token from the member's email, the product and the literal "payload",
     * returned as the random prefix followed by the sum; gives "" on a JSON failure.
     */
    public String getPayload(String product){
        try {
            ContentValues contentValues = myDB.get_info();
            JSONObject jsonMember = new JSONObject(contentValues.getAsString("json"));
            JSONObject jsonKey = new JSONObject();
            jsonKey.put("email", jsonMember.getString("email"));
            jsonKey.put("product", product);
            jsonKey.put("payload", "payload");
            long iResult = buildkey_all(jsonKey);
            String key = String.format("%d%d", get_prekey(), iResult);
            return key;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Great-circle distance in kilometres by the spherical law of cosines: arc in degrees × 60
     * nautical miles × 1.1515 statute miles × 1.609344 km. E.g. one degree of latitude along a
     * meridian gives about 111.19 km.
     */
    public double distance(double lat1, double lon1, double lat2, double lon2) {
        // Identical points return exactly 0 instead of going through acos, where rounding can push
        // the cosine slightly above 1 and yield NaN.
        if ((lat1 == lat2) && (lon1 == lon2)) {
            return 0;
        }
        else {
            double theta = lon1 - lon2;
            double dist = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(theta));
            dist = Math.toDegrees(Math.acos(dist));
            dist = dist * 60 * 1.1515;
            dist = dist * 1.609344;

            return (dist);
        }
    }
}
