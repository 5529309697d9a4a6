/*
 * Runs the settings screen: it inserts SettingFragment, connects a Google Play Billing client, and
 * wires the fragment's preferences to purchases, support email, store pages, info screens and
 * locally stored display settings. A purchase click starts do_purchase on a thread, which queries
 * product details and calls buynow. The purchase result comes back through onPurchasesUpdated,
 * which hands the token and receipt JSON to submit_receipt on a background thread; on success it
 * refreshes the stored membership JSON and calls update_membership on the UI thread.
 * update_membership fills summaries and notification switches from the MyDatabase info row, and
 * switch changes go through update_setting and update_firebase_topic. MyDatabase is shared with
 * the Norlabex helper.
 */
package com.norlabex.sgsweather;

import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All preference lookups go through settingFragment, which onCreate adds before onPostCreate runs.
 * Every lookup is null-checked, so a missing preference key only skips its listener or summary,
 * except in update_setting and update_firebase_topic, which dereference their switches directly.
 */
public class SettingActivity extends AppCompatActivity {

    /**
     * Shared prefix of the four in-app product ids. Changing it changes every id sent to
     * queryProductDetailsAsync, and do_purchase only proceeds when the returned product id matches
     * the requested one.
     */
    static final String SKU_PREFIX = "com.norlabex.sgsweather";
    /**
     * Product ids are the package-style prefix plus a suffix. For example, SKU_ALERT is
     * "com.norlabex.sgsweather.alertv2".
     */
    static final String SKU_MAXDEVICE = String.format("%s.%s", SKU_PREFIX ,"maxdevice");
    /**
     * Bought through list value "1" of the inappbilling preference and through the
     * notification_service row.
     */
    static final String SKU_ALERT = String.format("%s.%s", SKU_PREFIX ,"alertv2");
    /**
     * Bought through list value "2" and through the remove_banner row.
     */
    static final String SKU_BANNER = String.format("%s.%s", SKU_PREFIX ,"adsv2");
    /**
     * Bought through list value "3" and through the alert_location row; SKU_MAXDEVICE is reachable
     * only through list value "4".
     */
    static final String  SKU_MAXALERT= String.format("%s.%s", SKU_PREFIX ,"maxalert");

    /**
     * Created and initialised in onCreate, then assigned to sims.myDB so that the activity and the
     * helper read and write the same object. It holds the info row (json, setting, token columns)
     * and the param map.
     */
    private MyDatabase myDB;
    /**
     * Helper used here for building server URLs, fetching JSON over HTTP, parsing dates, showing
     * alert and warning dialogs, and reading the device id.
     */
    private Norlabex sims;
    /**
     * Holds this activity so that anonymous listeners, where "this" is the listener, can build
     * explicit Intents.
     */
    private Context context;
    /**
     * Built and connected in onCreate. It is then used by the history check, the product query,
     * launchBillingFlow and every consumeAsync call.
     */
    private BillingClient billingClient;
    /**
     * One listener is shared by every consumeAsync call in this class. Its body does nothing, so
     * consume results are not inspected anywhere.
     */
    private ConsumeResponseListener consumeResponseListener;

    /**
     * Created in onCreate, and the only source of Preference objects for every handler below.
     */
    private SettingFragment settingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        // Decor fitting is turned off only on API levels from R up to, but not including,
        // VANILLA_ICE_CREAM. The insets listener below then supplies the padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().setDecorFitsSystemWindows(false);
        }

        // Pads the root view by the system-bar insets so content does not sit under the status and
        // navigation bars. The insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootView), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return windowInsets;
        });

        // Kept for the Intents built inside click listeners in onPostCreate.
        context = this;

        // sims is null on every fresh instance, so a new Norlabex is always made here. It shares
        // this activity's database object.
        if(sims == null) sims = new Norlabex(this);
        // init_db runs before the object is handed to sims and before onPostCreate reads params
        // and the info row.
        myDB = new MyDatabase(this);
        myDB.init_db();
        sims.myDB = myDB;

        // Uses the platform android.app FragmentManager rather than the AndroidX one, because
        // SettingFragment's findPreference results are used as android.preference classes.
        android.app.FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        settingFragment = new SettingFragment();
        // id from the layout where the fragment is inserted
        fragmentTransaction.add(R.id.settingFragment, settingFragment);
        // commit schedules the add; the preferences are not looked up here but later, in
        // onPostCreate.
        fragmentTransaction.commit();

        // The PurchasesUpdatedListener receives the outcome of every launchBillingFlow started by
        // buynow.
        billingClient = BillingClient.newBuilder(this)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        // Only an OK result with a non-null list is handled. Cancelled or failed
                        // flows fall through without any message to the user.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && purchases != null) {
                            for (Purchase purchase : purchases) {
                                Log.d("billing", "onPurchasesUpdated: " + purchase.toString());
                                // Only purchases that are PURCHASED and not yet acknowledged are
                                // forwarded. For example, a purchase reported as PENDING is
                                // skipped here and submitted only when a later update reports it
                                // as PURCHASED.
                                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    if (!purchase.isAcknowledged()) {
                                        // Copied into a final local so the anonymous Runnable can
                                        // capture it for this loop iteration.
                                        final Purchase cur_purchase = purchase;

                                        // submit_receipt makes blocking HTTP calls through
                                        // sims.jsonFromUrl, so it runs off the main thread and
                                        // posts its UI updates back with runOnUiThread.
                                        new Thread(new Runnable() {
                                            public void run() {
                                                submit_receipt(cur_purchase.getPurchaseToken(), cur_purchase.getOriginalJson());
                                            }
                                        }).start();
                                    }
                                }
                            }
                        }
                    }
                }).enablePendingPurchases().build();

        // Connection is asynchronous. The purchase history is checked only after setup reports OK;
        // a failed setup is only logged.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d("billing", "onBillingSetupFinished ===> " + billingResult.toString());
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    Log.d("billing", "billing ok");
                    checkPurchaseHistory();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Disconnection is only logged here.
                Log.d("billing", "billing onBillingServiceDisconnected");
            }
        });

        // No-op consume callback; see the field comment.
        consumeResponseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
            }
        };

        new NorlabexNotification(this);
    }

    /**
     * Looks up past INAPP purchases once billing setup succeeds. Each record with an empty
     * developer payload is either consumed directly, when it is older than the cut-off, or has its
     * receipt submitted again on its own thread. Records with a non-empty payload are left alone.
     * For example, a purchaseTime of 1,600,000,000,000 ms becomes 1,600,000,000 s, which is not
     * below the cut-off, so that receipt is resubmitted.
     */
    private void checkPurchaseHistory() {
        billingClient.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult,
                                                          List<PurchaseHistoryRecord> purchaseHistoryRecordList ) {

                        // A non-OK result or a null list leaves every record untouched.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && purchaseHistoryRecordList != null) {
                            for (PurchaseHistoryRecord purchase : purchaseHistoryRecordList) {
                                // The payload test is case-insensitive against "", so only records
                                // with an empty payload reach the branch below.
                                if( purchase.getDeveloperPayload().equalsIgnoreCase("") ) {
                                    // purchases older than the cut-off timestamp (seconds) are consumed without resubmitting
                                    if( purchase.getPurchaseTime() / 1000L < 1559318400L) {
                                        // Consuming the token releases the in-app item so it can
                                        // be bought again, and no receipt is sent to the server
                                        // for it.
                                        ConsumeParams consumeParams =
                                                ConsumeParams.newBuilder()
                                                        .setPurchaseToken(purchase.getPurchaseToken())
                                                        .build();
                                        billingClient.consumeAsync(consumeParams, consumeResponseListener);
                                    }else{
                                        Log.d("billing", "redo submit receipt here: " + purchase.toString());

                                        // Token and raw JSON are copied into finals for the
                                        // Runnable, matching the arguments onPurchasesUpdated
                                        // passes to submit_receipt.
                                        final String cur_token = purchase.getPurchaseToken();
                                        final String cur_original = purchase.getOriginalJson();
                                        new Thread(new Runnable() {
                                            public void run() {
                                                submit_receipt(cur_token, cur_original);
                                            }
                                        }).start();
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Wires every preference handler once the fragment exists, calls update_membership, and starts
     * the receipt-resend thread. Almost all click handlers return false, so the click is not
     * reported as consumed.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The notification_service, remove_banner and alert_location handlers below are nested
        // inside this null check. If "inappbilling" is absent, those three rows get no click
        // listeners.
        ListPreference list_inapp_billing = (ListPreference) settingFragment.findPreference("inappbilling");
        if( list_inapp_billing != null) {
            list_inapp_billing.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {

                    ListPreference listPreference = (ListPreference) pref;
                    // The value is forced back to "0", and the listener returns false so the new
                    // value is never stored. Picking the same item again therefore still fires a
                    // change. For example, choosing "2" twice starts two banner purchases.
                    listPreference.setValue("0");
                    String buyProductStr = "";

                    // Maps the picked value to a product: "1" maps to alert, "2" to banner, "3" to
                    // maxalert and "4" to maxdevice. Any other number leaves buyProductStr empty.
                    switch (Integer.parseInt((String) newValue)) {
                        case 1:
                            buyProductStr = SKU_ALERT;
                            break;
                        case 2:
                            buyProductStr = SKU_BANNER;
                            break;
                        case 3:
                            buyProductStr = SKU_MAXALERT;
                            break;
                        case 4:
                            buyProductStr = SKU_MAXDEVICE;
                            break;
                    }

                    // An unmapped value starts no purchase.
                    if(buyProductStr.equalsIgnoreCase("")){
                        return false;
                    }

                    final String concatedProductStr = buyProductStr;

                    // do_purchase only issues the asynchronous product query; its callback then
                    // launches the billing flow.
                    new Thread(new Runnable() {
                        public void run() {
                            do_purchase(concatedProductStr);
                        }
                    }).start();

                    return false;
                }
            });

            // Tapping this row buys the alert product directly, bypassing the list.
            Preference notification_service = (Preference) settingFragment.findPreference("notification_service");
            if( notification_service != null) {
                notification_service.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference pref) {

                        final String concatedProductStr = SKU_ALERT;

                        new Thread(new Runnable() {
                            public void run() {
                                do_purchase(concatedProductStr);
                            }
                        }).start();

                        return false;
                    }
                });
            }

            // Tapping this row buys the banner product directly.
            Preference remove_banner = (Preference) settingFragment.findPreference("remove_banner");
            if( remove_banner != null) {
                remove_banner.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference pref) {

                        final String concatedProductStr = SKU_BANNER;

                        new Thread(new Runnable() {
                            public void run() {
                                do_purchase(concatedProductStr);
                            }
                        }).start();

                        return false;
                    }
                });
            }

            // This row buys the maxalert product, and update_membership fills its summary with
            // max_bookmark.
            Preference max_alert = (Preference) settingFragment.findPreference("alert_location");
            if( max_alert != null) {
                max_alert.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference pref) {

                        final String concatedProductStr = SKU_MAXALERT;

                        new Thread(new Runnable() {
                            public void run() {
                                do_purchase(concatedProductStr);
                            }
                        }).start();

                        return false;
                    }
                });
            }
        }

        // Opens a mail chooser addressed to support. The body carries the account id so a reply
        // can be matched to this device.
        Preference contact_email = settingFragment.findPreference("contact_us");
        if(contact_email != null) {
            contact_email.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@weatherapp.example"});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "SG Weather Feedback (Android)");
                    // The body starts with a blank line, followed by "Account ID: " and
                    // sims.getMyDeviceId().
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n" + "Account ID: " + sims.getMyDeviceId() + "\n");

                    // createChooser lets the user pick a mail app. If no activity can handle the
                    // Intent, a Toast is shown instead of crashing.
                    try {
                        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(SettingActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }
            });
        }
        // Asks the server to send a test push. The work runs on a background thread because
        // jsonFromUrl performs network I/O.
        Preference test_notification = settingFragment.findPreference("test_notification");
        if(test_notification != null) {
            test_notification.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference pref) {
                    // Logs the URL; this calls getUrlTestAlert on the UI thread as well as in the
                    // thread below.
                    Log.d("getUrlTestAlert","start getUrlTestAlert :"+ sims.getUrlTestAlert());
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // The info row supplies the push token saved for this device.
                                ContentValues info = myDB.get_info();

                                // size() > 0 guards against an empty row before reading "token".
                                // An empty token shows a warning, but the request below is still
                                // attempted.
                                if(info.size() > 0 && info.getAsString("token").isEmpty()) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            sims.warning("Failed to request a test notification. Please enable notification service for SG Weather in Device Setting.");
                                        }
                                    });
                                }

                                String test_alert_url = sims.getUrlTestAlert();
                                // An empty URL sends nothing and shows no message.
                                if(!test_alert_url.isEmpty()) {
                                    JSONObject json = sims.jsonFromUrl( test_alert_url );
                                    // Success requires a "status" field equal to "yes", ignoring
                                    // case. A null response, a missing status or any other value
                                    // shows a retry warning and ends the thread.
                                    if (json == null || !json.has("status") || !json.getString("status").equalsIgnoreCase("yes")) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                sims.warning("Failed to request a test notification. Please try again.");
                                            }
                                        });
                                        return;
                                    }
                                    // The success alert is posted to the UI thread through one
                                    // extra short-lived thread.
                                    new Thread(new Runnable() {
                                        public void run() {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    sims.alert("Test Notification sent. You will receive a test notification shortly.");
                                                }
                                            });
                                        }
                                    }).start();
                                }
                            } catch (JSONException e) {
                                // JSON errors are printed; any other exception is caught silently
                                // and the thread ends without a message.
                                e.printStackTrace();
                            } catch (Exception e){

                            }
                        }
                    }).start();
                    return false;
                }
            });
        }

        // Opens this app's store listing through the market: scheme, using getPackageName() as the
        // id.
        Preference app_reviews = settingFragment.findPreference("app_reviews");
        if(app_reviews != null) {
            app_reviews.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference pref) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + getPackageName() ));
                    startActivity(intent);
                    return false;
                }
            });
        }

        // Opens a store search for the publisher's other apps.
        Preference more_app = settingFragment.findPreference("more_app");
        if(more_app != null) {
            more_app.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference pref) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://search?q=pub:Example+Developer"));
                    startActivity(intent);
                    return false;
                }
            });
        }

        // Starts the in-app disclaimer screen; context is used because "this" here is the
        // listener.
        Preference disclaimer = settingFragment.findPreference("disclaimer");
        if(disclaimer != null) {
            disclaimer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    Intent intent = new Intent(context, DisclaimerActivity.class);
                    startActivity(intent);
                    return false;
                }
            });
        }

        // Starts the in-app help screen.
        Preference help = settingFragment.findPreference("help");
        if(help != null) {
            help.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    Intent intent = new Intent(context, HelpActivity.class);
                    startActivity(intent);
                    return false;
                }
            });
        }

        // Starts the in-app announcement screen.
        Preference announcement = settingFragment.findPreference("announcement");
        if(announcement != null) {
            announcement.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    Intent intent = new Intent(context, AnnouncementActivity.class);
                    startActivity(intent);
                    return false;
                }
            });
        }

        // Opens the privacy policy page in whatever app handles ACTION_VIEW for the web URL.
        Preference privacy_policy = settingFragment.findPreference("privacy");
        if(privacy_policy != null) {
            privacy_policy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse( "http://weatherapp.example/privacy_policy.html" ));
                    startActivity(intent);
                    return false;
                }
            });
        }

        // Runs after the click handlers are set. It fills expiry summaries and the notification
        // switches, and registers their change listeners.
        update_membership();

        // Offline map state is stored locally in myDB.param, not on the server.
        SwitchPreference offline_map= (SwitchPreference) settingFragment.findPreference("offline_map");
        if( offline_map != null ) {
            // The switch is only ever set to checked here. When the stored value is missing or not
            // "yes", the fragment's own default stays.
            if (myDB.param.get(sims.variable.param_offline_map) != null
                    && myDB.param.get(sims.variable.param_offline_map).equals(sims.variable.yes)) {
                offline_map.setChecked(true);
            }
            offline_map.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Stores "yes" or "no"; returning true lets the switch keep its new state.
                    Boolean result = (Boolean) newValue;
                    myDB.update_param(sims.variable.param_offline_map, result ? sims.variable.yes : sims.variable.no);
                    return true;
                }
            });
        }
        // Each SeekBarPreference listener writes to myDB only when the preference's draging flag
        // is false. Intermediate values during a drag are therefore not stored, and the final
        // value is stored after release.
        SeekBarPreference radar_image_transparency= (SeekBarPreference) settingFragment.findPreference("radar_image_transparency");
        if( radar_image_transparency != null ){
            radar_image_transparency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if( !((SeekBarPreference)preference).draging ) {
                        // Converts the 0–100 slider into a fraction. For example, 40 becomes 0.4
                        // and is stored as the string "0.4".
                        Double new_value = (Integer) newValue / 100.0;
                        myDB.update_param(sims.variable.param_radar_transparency, String.valueOf(new_value));
                    }
                    return true;
                }
            });
        }

        // Same pattern as radar transparency, stored under the marker-transparency param.
        SeekBarPreference map_marker_transparency= (SeekBarPreference) settingFragment.findPreference("map_marker_transparency");
        if( map_marker_transparency != null ){
            map_marker_transparency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if( !((SeekBarPreference)preference).draging ) {
                        Double new_value = (Integer) newValue / 100.0;
                        myDB.update_param(sims.variable.param_marker_transparency, String.valueOf(new_value));
                    }
                    return true;
                }
            });
        }

        // Same pattern, stored under the overlay-transparency param.
        SeekBarPreference layer_transparency= (SeekBarPreference) settingFragment.findPreference("layer_transparency");
        if( layer_transparency != null ){
            layer_transparency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if( !((SeekBarPreference)preference).draging ) {
                        Double new_value = (Integer) newValue / 100.0;
                        myDB.update_param(sims.variable.param_overlay_transparency, String.valueOf(new_value));
                    }
                    return true;
                }
            });
        }

        // Animation speed is stored as slider value times radar_animate_unit rather than as a
        // fraction.
        SeekBarPreference animation_speed= (SeekBarPreference) settingFragment.findPreference("animation_speed");
        if( animation_speed != null ){
            animation_speed.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if( !((SeekBarPreference)preference).draging ) {
                        int new_value = (Integer) newValue;
                        // For example, a slider value of 3 is stored as String.valueOf(3 ×
                        // radar_animate_unit).
                        myDB.update_param(sims.variable.param_radar_speed, String.valueOf( new_value * sims.variable.radar_animate_unit ));
                    }
                    return true;
                }
            });
        }

        // do_resend_receipt runs once per onPostCreate on a background thread.
        new Thread(new Runnable() {
            public void run() {
                do_resend_receipt();
            }
        }).start();
    }

    /**
     * Reads the info row's "json" column for membership data and its "setting" column for
     * notification flags, then updates the matching preferences. A JSONException at any step skips
     * every step after it, including the switch listeners and the topic update. It is called on
     * the UI thread from onPostCreate and after a successful submit_receipt.
     */
    public void update_membership(){
        ContentValues row = myDB.get_info();

        try {
            // If the json column is "", which submit_receipt writes when device registration
            // fails, this constructor throws JSONException and nothing below runs.
            JSONObject cur = new JSONObject( row.getAsString("json") );

            Preference notification_service = (Preference) settingFragment.findPreference("notification_service");
            if( notification_service != null ){
                Date today = new Date();
                String alert_expire_date_str = cur.getString("alert_exp");
                Date alert_expire_date = sims.stringToDate(alert_expire_date_str, sims.variable.date_format);
                // compareTo below zero means the expiry is before the current instant. For
                // example, a parsed alert_exp earlier than now gets the warning icon and the
                // summary "<date> (Expired)".
                int compare_alert_expire_date = alert_expire_date.compareTo(today);
                String alert_expired_suffix = "";
                if( compare_alert_expire_date < 0 ){
                    notification_service.setIcon( R.drawable.ic_warning_black_48dp );
                    alert_expired_suffix = " (Expired)";
                }else{
                    // Clearing the icon matters because update_membership runs again after a
                    // purchase; without it, an expired icon would remain after renewal.
                    notification_service.setIcon(null);
                    alert_expired_suffix = "";
                }
                notification_service.setSummary(  cur.getString("alert_exp") + alert_expired_suffix);
            }

            Preference remove_banner = (Preference) settingFragment.findPreference("remove_banner");
            if( remove_banner != null ){
                Date today = new Date();
                String ads_expire_date_str = cur.getString("ads_exp");
                Date ads_expire_date = sims.stringToDate(ads_expire_date_str, sims.variable.date_format);
                int compare_ads_expire_date = ads_expire_date.compareTo(today);
                String ads_expired_suffix = "";
                if( compare_ads_expire_date < 0 ){
                    remove_banner.setIcon( R.drawable.ic_warning_black_48dp );
                    ads_expired_suffix = " (Expired)";
                }else{
                    remove_banner.setIcon(null);
                    ads_expired_suffix = "";
                }
                remove_banner.setSummary(  cur.getString("ads_exp") + ads_expired_suffix);
            }

            Preference alert_location= (Preference) settingFragment.findPreference("alert_location");
            if( alert_location != null ) {
                // The summary shows max_bookmark exactly as the server sent it.
                alert_location.setSummary(cur.getString("max_bookmark"));
            }

            // The setting JSON stores each flag as an int; any value above zero shows the switch
            // as on.
            JSONObject notification_preference = new JSONObject( row.getAsString("setting") );
            SwitchPreference rain_alert= (SwitchPreference) settingFragment.findPreference("rain_alert");
            if( rain_alert != null ) {
                rain_alert.setChecked(notification_preference.getInt("rain_alert") > 0);
                rain_alert.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        ((SwitchPreference) preference).setChecked((Boolean) newValue);
                        update_setting();
                        return true;
                    }
                });
            }
            SwitchPreference warning_alert= (SwitchPreference) settingFragment.findPreference("warning_alert");
            if( warning_alert != null ){
                warning_alert.setChecked(notification_preference.getInt("warning_alert") > 0);
                warning_alert.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        ((SwitchPreference) preference).setChecked((Boolean) newValue);
                        update_setting();
                        return true;
                    }
                });
            }
            SwitchPreference psi_alert= (SwitchPreference) settingFragment.findPreference("psi_alert");
            if( psi_alert != null ){
                psi_alert.setChecked(notification_preference.getInt("psi_alert") > 0);
                psi_alert.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        ((SwitchPreference) preference).setChecked((Boolean) newValue);
                        update_setting();
                        return true;
                    }
                });
            }
            SwitchPreference daytime= (SwitchPreference) settingFragment.findPreference("daytime");
            if( daytime != null ){
                daytime.setChecked(notification_preference.getInt("daytime") > 0);
                daytime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        ((SwitchPreference) preference).setChecked((Boolean) newValue);
                        update_setting();
                        return true;
                    }
                });
            }
            // The local name is allday, but the key is "weekday" in both the stored JSON and the
            // fragment.
            SwitchPreference allday= (SwitchPreference) settingFragment.findPreference("weekday");
            if( allday != null ){
                allday.setChecked(notification_preference.getInt("weekday") > 0);
                allday.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        ((SwitchPreference) preference).setChecked((Boolean) newValue);
                        update_setting();
                        return true;
                    }
                });
            }
            // Called after the switches are set, so the Firebase topics follow the stored settings
            // on every membership refresh.
            update_firebase_topic();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends all five notification flags to the server whenever any one of them changes. The flags
     * are read from the switches on a new thread and encoded as "1" or "0" in the order warning,
     * rain, psi, daytime, weekday. For example, only warning and daytime on gives
     * "1","0","0","1","0".
     */
    public void update_setting(){
        Log.d("update_setting","update_setting");
        new Thread(new Runnable() {
            public void run() {
                SwitchPreference warning_alert = (SwitchPreference) settingFragment.findPreference("warning_alert");
                SwitchPreference rain_alert = (SwitchPreference) settingFragment.findPreference("rain_alert");
                SwitchPreference psi_alert = (SwitchPreference) settingFragment.findPreference("psi_alert");
                SwitchPreference daytime = (SwitchPreference) settingFragment.findPreference("daytime");
                SwitchPreference allday = (SwitchPreference) settingFragment.findPreference("weekday");

                String updateUrl = sims.getUrlSettingUpdate(
                        (warning_alert.isChecked()?"1":"0"),
                        (rain_alert.isChecked()?"1":"0"),
                        (psi_alert.isChecked()?"1":"0"),
                        (daytime.isChecked()?"1":"0"),
                        (allday.isChecked()?"1":"0") );

                // Blocking HTTP call; a null result means no usable reply, and the setting column
                // is then left unchanged.
                JSONObject json = sims.jsonFromUrl( updateUrl );

                // Topics follow the switches whether or not the server accepted the change.
                update_firebase_topic();
                Log.d("update_setting", String.valueOf(json));
                if( json != null ){
                    try {
                        // Success means a "msg" field that is empty. The whole response replaces
                        // the setting column, so the next update_membership reads its int flags
                        // from this response.
                        if( json.has("msg") && json.getString("msg").equalsIgnoreCase("") ){
                            ContentValues row = myDB.get_info();
                            row.remove("setting");
                            row.put("setting", json.toString());
                            myDB.update_info(row);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("update_setting", "Error : " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Keeps three FCM topic subscriptions in step with the switches. Rain and psi flags have no
     * topic here.
     */
    public void update_firebase_topic(){
        Log.d("firebasetopic", "update topic");
        SwitchPreference warning_alert_pref = (SwitchPreference) settingFragment.findPreference("warning_alert");
        SwitchPreference daytime_pref       = (SwitchPreference) settingFragment.findPreference("daytime");
        SwitchPreference weekday_pref       = (SwitchPreference) settingFragment.findPreference("weekday");

        if(warning_alert_pref.isChecked()){
            FirebaseMessaging.getInstance().subscribeToTopic("sgwwarningalert");
        }else{
            FirebaseMessaging.getInstance().unsubscribeFromTopic("sgwwarningalert");
        }

        if(daytime_pref.isChecked()){
            FirebaseMessaging.getInstance().subscribeToTopic("sgwdaytime");
        }else{
            FirebaseMessaging.getInstance().unsubscribeFromTopic("sgwdaytime");
        }

        // This topic is inverted: "weekday" on unsubscribes from the everyday topic, and off
        // subscribes to it.
        if(weekday_pref.isChecked()){
            FirebaseMessaging.getInstance().unsubscribeFromTopic("sgweveryday");
        }else{
            FirebaseMessaging.getInstance().subscribeToTopic("sgweveryday");
        }
    }

    /**
     * Starts a purchase of one INAPP product by id. The callback launches the billing flow only
     * when the first returned product has the requested id, compared without regard to case.
     * Otherwise it only logs, so an unknown id or a failed query shows the user nothing.
     */
    public void do_purchase(String feature){
        // The first stack frame of a new Exception is this method, so the log tag is
        // "do_purchase".
        Log.d( new Exception().getStackTrace()[0].getMethodName() , "start - do_purchase : " + feature );

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                List.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId( feature )
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build()
                                )
                        )
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        Log.d("billing","billingResult : " + billingResult.toString() );
                        Log.d("billing","product list : " + productDetailsList );

                        if( productDetailsList != null &&
                                productDetailsList.size() > 0 &&
                                productDetailsList.get(0).getProductId().equalsIgnoreCase(feature) ) {
                            buynow( productDetailsList.get(0) );
                        }else{
                            Log.d("billing", "empty skudetailslist");
                        }
                    }
                }
        );
    }

    /**
     * Launches the Play purchase sheet for one product from this activity. The returned
     * BillingResult is not inspected; the outcome arrives in the PurchasesUpdatedListener set in
     * onCreate.
     */
    public void buynow(ProductDetails product){
        Log.d("billing", "buy-now");
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product)
                        .build()
        );
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * The parameter named orderId receives the purchase token from both callers, and orderDetail
     * receives the purchase's original JSON. The receipt is posted up to three times. A "yes"
     * status consumes the token, re-registers the device and refreshes the membership. A "no"
     * status only consumes the token. Any other outcome shows a warning. Returns true only for
     * "yes"; both callers ignore the result.
     */
    private boolean submit_receipt(String orderId, String orderDetail) {
        String new_url = sims.getUrlAdrBuy(orderDetail);
        Log.d("billing", "url : " + new_url);
        try {
            JSONObject json = sims.jsonFromUrl(new_url);

            // Each retry follows immediately with no delay, so at most three requests are made in
            // all.
            if (json == null) json = sims.jsonFromUrl(new_url);
            if (json == null) json = sims.jsonFromUrl(new_url);

            // Consuming after server acceptance lets the same product be bought again later.
            if (json != null && json.has("status") && json.getString("status").equalsIgnoreCase("yes")) {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(orderId)
                                .build();
                billingClient.consumeAsync(consumeParams, consumeResponseListener);

                ContentValues row = myDB.get_info();

                // Device registration returns the updated membership JSON, which is stored in the
                // info row's json column.
                JSONObject register_json = sims.jsonFromUrl(sims.getUrlRegisterDevice());
                if (register_json != null) {
                    row.remove("json");
                    row.put("json", register_json.toString());
                    myDB.update_info(row);
                }else{
                    // Storing "" makes the next update_membership hit a JSONException and skip all
                    // of its updates.
                    row.remove("json");
                    row.put("json", "");
                    myDB.update_info(row);
                }

                // UI updates must run on the main thread because this method runs on a worker
                // thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        update_membership();
                        sims.alert("Purchase successfully.");
                    }
                });
                return true;
            } else if (json != null && json.has("status") && json.getString("status").equalsIgnoreCase("no")) {
                Log.d("billing", "payment: invalid receipt.");
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(orderId)
                                .build();
                billingClient.consumeAsync(consumeParams, consumeResponseListener);
            } else {
                // server did not answer; the receipt is submitted again later
                runOnUiThread(new Runnable() {
                    public void run() {
                        sims.warning("You have purchased successfully but server not responding. This may cause by unstable internet connection or our server down. System will resend receipt again later.");
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;

    }

    private void clear_receipt(){
    }

    private void do_resend_receipt(){
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar Up button acts as Back; any other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
