/*
 * Fetches the 3-hour PSI RSS feed, caches it and renders it into every PSI widget. setServiceAlarm
 * schedules or cancels a repeating RTC_WAKEUP alarm that starts this IntentService every 30
 * minutes. onHandleIntent gets the feed text from Norlabex.stringFromUrl, falls back to the copy
 * stored in MyDatabase when that is null or empty, saves the result and pushes buildUpdate's
 * RemoteViews to all widget instances. buildUpdate reads the first RSS item's pubDate and psi
 * text, splits the psi into a reading and a label, and colours the widget by the label.
 */
package com.norlabex.sgsweather;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PSIWidgetService extends IntentService {
    /* the alarm clock interval, defaults at 30 minutes */
    private static final int ALARM_CLOCK =  1800000;

    public PSIWidgetService() {
        // The name passed to IntentService is used for its worker thread.
        super("PSIWidgetService");
    }

    /**
     * Both branches build the same PendingIntent (same component, request code 0), so cancel
     * matches the alarm that was set earlier.
     */
    public static void setServiceAlarm(Context context, boolean isOn) {

        Intent intent = new Intent(context, PSIWidgetService.class);
        PendingIntent pending = PendingIntent.getService(
                context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) context.
                getSystemService(Context.ALARM_SERVICE);
        if(isOn){
            // The first run fires at the current time and then every 1,800,000 ms (30 × 60 ×
            // 1000). On API 19 and later, repeating alarms are inexact.
            alarm.setRepeating(
                    AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                    ALARM_CLOCK, pending);
        }else{
            alarm.cancel(pending);
            // Cancelling the PendingIntent itself, not just the alarm, means the next
            // setServiceAlarm(true) builds a fresh one.
            pending.cancel();
        }
    }


    /**
     * Runs on the IntentService worker thread, which is why the blocking network fetch is allowed
     * here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Norlabex sims = new Norlabex(this);
        MyDatabase myDB = new MyDatabase(this);
        myDB.init_db();
        String xml = sims.stringFromUrl(sims.variable.url_rss_3hr_psi);
        if (xml == null || xml.isEmpty()) {
            xml = myDB.param.get(sims.variable.param_3hr_psi);
        }
        if (xml != null && !xml.isEmpty()) {
            // The value is written back even when it came from the cache, and the widget is only
            // redrawn when some feed text is available.
            myDB.update_param(sims.variable.param_3hr_psi, xml);
            // A ComponentName target updates every instance of the widget in one call.
            ComponentName thiswidget = new ComponentName(this, PSIAppWidgetProvider.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            manager.updateAppWidget(thiswidget, buildUpdate(this, xml));
        }
    }

    /**
     * Builds a complete RemoteViews for the widget. Any failure leaves the placeholder texts,
     * white text and the layout's default background.
     */
    public RemoteViews buildUpdate(Context context, String xml) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_psi);
        // An update replaces the whole widget, so the button opens the app again, as onUpdate set it.
        views.setOnClickPendingIntent(R.id.button, PendingIntent.getActivity(context, 0, new Intent(context, HomeActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // These placeholders are shown whenever parsing fails or the first item lacks a pubDate or
        // a psi.
        String status = "(-)";
        String psi = "PSI : -", date = "-";

        Log.d("PSIAppWidget", "xml  : "+xml);
        // parse xml, then update widget UI

        if (xml != null && !xml.isEmpty()) {
            XMLParser parser = new XMLParser();
            // The DOM result serves only as a check that the text parsed into a document with a
            // first child. The values themselves are read by the pull parser below.
            Document doc = parser.getDomElement(xml);
            if (doc != null && doc.getFirstChild() != null) {
                XmlPullParserFactory pullParserFactory;
                try {
                    pullParserFactory = XmlPullParserFactory.newInstance();
                    pullParserFactory.setNamespaceAware(false);
                    XmlPullParser parser_pull = pullParserFactory.newPullParser();


                    parser_pull.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
                    List<ContentValues> weatherList = new ArrayList<>();
                    int eventType = parser_pull.getEventType();
                    // rowValue collects pubDate and psi until the closing item tag. A
                    // channel-level pubDate before the first item lands in the same row and is
                    // replaced if that item has its own pubDate.
                    ContentValues rowValue = new ContentValues();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            // Tag names match case-insensitively, but they are stored under their
                            // original spelling. As a result, get("pubDate") below only finds tags
                            // spelled exactly that way.
                            if (parser_pull.getName().equalsIgnoreCase("pubDate") || parser_pull.getName().equalsIgnoreCase("psi")) {
                                // nextText returns the element's text and leaves the parser on its
                                // end tag, so next() moves past it.
                                rowValue.put(parser_pull.getName(), parser_pull.nextText());
                            }
                        } else if (eventType == XmlPullParser.END_TAG) {
                            if (parser_pull.getName().equalsIgnoreCase("item")) {
                                weatherList.add(rowValue);
                                rowValue = new ContentValues();
                            }
                        }
                        eventType = parser_pull.next();
                    }
                    // Values seen after the last closing item tag form one extra row.
                    if (rowValue.size() > 0) {
                        weatherList.add(rowValue);
                    }

                    // if weatherList, update widget.
                    if (weatherList.size() > 0) {
                        // Only the first item is shown. The other rows are collected but never
                        // read.
                        ContentValues contentValues = weatherList.get(0);
                        if (contentValues.size() > 0 && contentValues.get("pubDate") != null && contentValues.get("psi") != null) {
                            // The date shows the last four characters of pubDate. For example, a
                            // pubDate ending in "1400" shows as "@1400".
                            date = "@" + contentValues.getAsString("pubDate").substring(contentValues.getAsString("pubDate").length() - 4);

                            // substring PSI:xxx (AAA) , remove space and '('  characters, leaving PSI:xxx
                            // (the whole text when it has no label)
                            psi = contentValues.getAsString("psi").split(" \\(")[0];
                            // For "PSI: 55 (Moderate)", the split above gives psi "PSI: 55", and
                            // this replace leaves status " (Moderate)", with its leading space and
                            // parentheses kept.
                            status = contentValues.getAsString("psi").replace(psi, "");

                            // color & bg tint
                            int color = Color.WHITE;
                            int background = R.drawable.roundedbg;

                            // The checks are case-sensitive substring matches on the full psi
                            // text, and a label at index 0 does not count. The first match
                            // decides, and no match keeps white text on roundedbg.
                            if (contentValues.getAsString("psi").indexOf("Hazardous") > 0) {
                                color = Color.parseColor("#FF3333");
                                background = R.drawable.roundedborder_red;
                            } else if (contentValues.getAsString("psi").indexOf("Very unhealthy") > 0) {
                                color = Color.parseColor("#FF9933");
                                background = R.drawable.roundedborder_orange;
                            } else if (contentValues.getAsString("psi").indexOf("Unhealthy") > 0) {
                                color = Color.parseColor("#FFFF33");
                                background = R.drawable.roundedborder_yellow;
                            } else if (contentValues.getAsString("psi").indexOf("Moderate") > 0) {
                                color = Color.parseColor("#3399FF");
                                background = R.drawable.roundedborder_blue;
                            } else if (contentValues.getAsString("psi").indexOf("Good") > 0) {
                                color = Color.parseColor("#99FF33");
                                background = R.drawable.roundedborder_green;
                            }

                            // set bg color & text color
                            views.setInt(R.id.psi_widget_layout, "setBackgroundResource", background);
                            views.setInt(R.id.psi, "setTextColor", color);
                            views.setInt(R.id.date, "setTextColor", color);
                            views.setInt(R.id.status, "setTextColor", color);

                        }
                    }
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The texts are always set, so a failed parse shows the placeholders instead of leaving
        // stale values from an earlier update.
        views.setTextViewText(R.id.psi, psi);
        views.setTextViewText(R.id.date, date);
        views.setTextViewText(R.id.status, status);

        return views;
    }

}
