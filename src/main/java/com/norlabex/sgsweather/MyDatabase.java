/*
 * Wraps the app's SQLite file sgweather.db, opened through SQLiteAssetHelper, as one shared
 * instance. It keeps a param map that mirrors the field/value rows of the param table, and reloads
 * it after each param write and each info update. Each method that touches the database first
 * reopens a writable handle if the cached one is missing, closed or read-only, then runs its
 * query. Besides settings, it reads and writes payment, region, info and bookmark rows, and offers
 * generic select and delete helpers.
 */
package com.norlabex.sgsweather;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyDatabase extends SQLiteAssetHelper {

    private static final String DATABASE_NAME = "sgweather.db";
    private static final int DATABASE_VERSION = 1;

    private Variable variable = new Variable();
    private SQLiteDatabase db = null;

    /**
     * Cache of the param table. init_param only adds or overwrites keys, so a field deleted from
     * the table keeps its last value here.
     */
    public Map<String, String> param = new HashMap<>();
    private static MyDatabase single_instance = null;

    /**
     * Lazily creates the shared instance with the first context passed; later calls return that
     * same instance whatever context they give.
     */
    public static MyDatabase getInstance(Context context) {
        if (single_instance == null) {
            single_instance = new MyDatabase(context);
        }
        return single_instance;
    }

    public MyDatabase(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opens the database during construction, so param is filled before any caller reads it.
        init_param();


    }

    private void init_param(){
        if(db==null || !db.isOpen() || db.isReadOnly()) {
            db = this.getWritableDatabase();
        }
        if(db != null){

            Cursor c = db.rawQuery("select `field`,`value` from param ", null);
            while (c.moveToNext()) {
                // remove then put overwrites a key's cached value; if a field has duplicate rows,
                // the last one read wins.
                param.remove(c.getString(0));
                param.put(c.getString(0), c.getString(1));
            }
            c.close();

            // Makes sure the prevmovement_radar setting exists. update_param calls init_param
            // again, which now finds the key, so the nesting stops after one level.
            if (!param.containsKey(variable.param_prevmovement_radar)) {
                this.update_param(variable.param_prevmovement_radar, variable.no);
                param.put(variable.param_prevmovement_radar, variable.no);
            }

        }
    }

    /**
     * Writes each default only for fields not already in the table, so saved user settings are
     * kept; each write reloads param, and a final reload follows.
     */
    public void init_db(){

        Map<String, String> default_param = new HashMap<>();
        default_param.put(variable.param_3hr, variable.no);
        default_param.put(variable.param_animation_radar, variable.no);
        default_param.put(variable.param_forecast_radar, variable.yes);
        default_param.put(variable.param_prevmovement_radar, variable.no);
        default_param.put(variable.param_fullscreen, variable.no);
        default_param.put(variable.param_map_lat, "0.0");
        default_param.put(variable.param_map_lng, "0.0");
        default_param.put(variable.param_map_zoom, variable.no);
        default_param.put(variable.param_radar_transparency, String.valueOf(variable.radar_transparency));
        default_param.put(variable.param_overlay_transparency, String.valueOf(variable.overlay_transparency));
        default_param.put(variable.param_marker_transparency, String.valueOf(variable.marker_transparency));
        default_param.put(variable.param_radar_speed, String.valueOf(variable.radar_animate_default));
        default_param.put(variable.param_text_speed, String.valueOf(variable.value_text_speed_slow));

        for (Map.Entry<String, String> entry : default_param.entrySet()) {
            if (this.has_param(entry.getKey().toString())) continue;
            this.update_param(entry.getKey().toString(), entry.getValue().toString());
        }

        init_param();
    }

    public boolean has_param(String param){
        if(db==null || !db.isOpen() || db.isReadOnly()) {
            db = this.getWritableDatabase();
        }
        boolean has_param = false;
        Cursor sq = db.rawQuery("select `field` from param where `field`=?", new String[]{param});
        // True when at least one row has this field.
        has_param = sq.moveToNext();
        sq.close();

        return has_param;
    }

    public void delete_param(String field){
        if(db==null || !db.isOpen() || db.isReadOnly()) {
            db = this.getWritableDatabase();
        }
        db.delete("param", "field=?", new String[]{field});
    }

    public void update_param(String field, String value){
        // Replaces by delete then insert, so the field ends with a single row holding the new
        // value, after which param is reloaded.
        if (this.has_param(field)) {
            this.delete_param(field);
        }
        if(db==null || !db.isOpen() || db.isReadOnly()) {
            db = this.getWritableDatabase();
        }
        ContentValues cv = new ContentValues();
        cv.put("field", field);
        cv.put("value", value);
        db.insert("param", null, cv);

        this.init_param();
    }

    /**
     * Sets the payment row with this id to status 1, ignoring ids below 1; the id column is
     * written with its own value, so only status changes.
     */
    public void update_payment(int id){
        if (id < 1) return;

        if(db==null || !db.isOpen() || db.isReadOnly()) {
            db = this.getWritableDatabase();
        }
        ContentValues cv = new ContentValues();
        cv.put("status", 1);
        cv.put("id", id);
        db.update("payment", cv, "id=?", new String[]{cv.getAsString("id")});
    }

    public void insert_payment(String url, String dt){
        if (url==null || url.isEmpty()) return;

        if(db==null || !db.isOpen() || db.isReadOnly()) {
            db = this.getWritableDatabase();
        }
        ContentValues cv = new ContentValues();
        // The new row's id is the current time in milliseconds, and its status starts at 0.
        cv.put("id", new Date().getTime());
        cv.put("status", 0);
        cv.put("url", url);
        cv.put("dt", dt);

        db.insert("payment", null, cv);
    }

    /**
     * Returns lat, lng and name for the region with this code, all as strings; with no match the
     * map is empty.
     */
    public HashMap get_nowcast_location(String id){
        if(db==null || !db.isOpen() || db.isReadOnly()) {
            db = this.getWritableDatabase();
        }
        HashMap location = new HashMap();

        Cursor c = db.rawQuery("select `lat`,`lng`,`name` from region where `code`=?", new String[]{id});
        if (c.moveToNext()) {
            location.put("lat", String.valueOf(c.getDouble(0)));
            location.put("lng", String.valueOf(c.getDouble(1)));
            location.put("name", c.getString(2));
        }

        c.close();


        return location;
    }

    /**
     * Reads at most the first info row. version is read as a float, so a stored 2 comes back as
     * "2.0", and an empty table yields empty ContentValues.
     */
    public ContentValues get_info(){
        if(db==null || !db.isOpen() || db.isReadOnly()) {
            db = this.getWritableDatabase();
        }
        ContentValues cv = new ContentValues();
        Cursor c = db.rawQuery("select id,json,setting,token,version from info limit 1", null);
        while (c.moveToNext()) {
            cv.put("id", String.valueOf(c.getInt(0)));
            cv.put("json", c.getString(1));
            cv.put("setting", c.getString(2));
            cv.put("token", c.getString(3));
            cv.put("version", String.valueOf(c.getFloat(4)));
            break;
        }
        c.close();
        return cv;
    }

    /**
     * Updates the info row whose id matches cv's id with all of cv's columns, then reloads param;
     * empty input does nothing.
     */
    public void update_info(ContentValues cv){

        if (cv.size()<1) return;

        if(db==null || !db.isOpen() || db.isReadOnly()) {
            db = this.getWritableDatabase();
        }

        db.update("info", cv, "id=?", new String[]{cv.getAsString("id")});
        init_param();
    }

    public void replace_bookmark(ContentValues cv){
        if (cv.size()<1) return;

        if(db==null || !db.isOpen() || db.isReadOnly()) {
            db = this.getWritableDatabase();
        }
        // replace inserts the row, or replaces a row that conflicts with it on a unique or primary
        // key.
        db.replace("bookmark", null, cv);
    }

    /**
     * table, where and order are pasted into the SQL text as given; only whereArgs are bound to
     * the ? marks. For example ("bookmark", "code=?", {"S1"}, "name", 5) runs select * from
     * bookmark where code=? order by name limit 5, and a limit of 0 or less means no limit. Each
     * row becomes one ContentValues, and no match gives an empty list.
     */
    public List<ContentValues> select(String table, String where, String[] whereArgs, String order, int limit){
        if(db==null || !db.isOpen() || db.isReadOnly()) {
            db = this.getWritableDatabase();
        }

        List<ContentValues> select_result = new ArrayList<>();
        String sql = "select * from " + table + " "
                + (where!=null && !where.isEmpty() ? " where " + where : " ")
                + (order!=null && !order.isEmpty() ? " order by " + order : " ")
                + (limit > 0 ? " limit " + String.valueOf(limit) : " ");

        Cursor c = db.rawQuery(sql, whereArgs);
        if (c.moveToFirst()){
            do {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                select_result.add(row);
            }while (c.moveToNext());
        }
        c.close();

        return select_result;
    }

    public void delete(String table, String where, String[] whereArgs){
        if(db==null || !db.isOpen() || db.isReadOnly()) {
            db = this.getWritableDatabase();
        }

        // Refuses to run without a where clause and at least one argument, so it never clears a
        // whole table.
        if (where==null || where.isEmpty() || whereArgs==null || whereArgs.length < 1) return;
        db.delete(table,where,whereArgs);

    }




}
