/*
 * Binds the "list" array of a photo JSON object into grid cells showing a thumbnail, a date label
 * and a like count, and passes each tap to a callback as a bundle describing the photo. Thumbnails
 * are downloaded on AsyncTask threads and kept in an LruCache keyed by URL, so a rebind whose URL
 * is cached shows it at once. getItemCount adds four blank cells after the photos, and
 * getItemViewType returns layout ids that onCreateViewHolder inflates directly.
 */
package com.norlabex.sgsweather;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LruCache;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrowdsourcePhotoAdapter extends RecyclerView.Adapter<CrowdsourcePhotoAdapter.ViewHolder> {
    private static final String TAG = "CrowdsourcePhotoAdapter";

    /**
     * Never null: setJson swaps in an empty array when "list" is absent, and keeps the previous
     * array if reading it fails.
     */
    private JSONArray data = new JSONArray();
    public JSONObject json;

    private Norlabex sims;
    CrowdsourcePhotoAdapterCallback callback;
    private LruCache<String, Bitmap> memoryCache;
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public String pic_id;
        private final View view;

        public ViewHolder(View v) {
            super(v);
            this.view = v;
        }
    }

    public CrowdsourcePhotoAdapter(Norlabex sims, JSONObject json, CrowdsourcePhotoAdapterCallback callback) {
        this.callback = callback;
        this.sims = sims;
        this.setJson(json);
        this.init_view();

        // The cache budget is counted in kilobytes: a 256 MB heap limit gives 262144 KB and a
        // 32768 KB cache, and sizeOf reports each bitmap in kilobytes to match.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        this.memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Keeps the first bitmap stored for a URL; later puts for the same key are ignored.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            memoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

    public void setJson(JSONObject json) {
        this.json = json;
        if (json != null && json.has("list")) {
            try {
                this.data = json.getJSONArray("list");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            this.data = new JSONArray();
        }
    }

    public void init_view() {
    }

    public interface CrowdsourcePhotoAdapterCallback {
        void onPhotoViewClicked(Bundle bundle);
    }

    /**
     * viewType is a layout resource id from getItemViewType, so it is inflated as is.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(viewType, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // Padding positions past the photo list get no content.
        if (position > (this.data.length() - 1)) {
            return;
        }

        try {
            final JSONObject obj = this.data.getJSONObject(position);

            // Built once per bind and captured by the click listener; the view action makes the
            // host open the single-photo screen with this position, pic_id, like count and dt.
            final Bundle bundle = new Bundle();
            bundle.putString(sims.variable.param_action, sims.variable.value_view_photo);
            bundle.putInt(sims.variable.param_position, position);
            bundle.putString("pic_id", obj.getString("pic_id"));
            bundle.putString("like", obj.getString("like"));
            bundle.putString("dt", obj.getString("dt"));

            viewHolder.view.setClickable(true);
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onPhotoViewClicked(bundle);
                    return;
                }
            });

            View view = viewHolder.view;

            ImageView image = view.findViewById(R.id.photo);

            // The thumbnail URL comes from dt: a year-month folder, a file name of the full
            // timestamp to the second, and the pic_id, all filled into url_crowdsource_pic_m.
            Date d_dt = sims.stringToDate(obj.getString("dt"), sims.variable.datetime_format);
            String YYYYMM = sims.getDateFormat(d_dt, "yyyyMM");
            String filename = sims.getDateFormat(d_dt, "yyyyMMddHHmmss");
            String url = String.format(sims.variable.url_crowdsource_pic_m, YYYYMM, filename, obj.getString("pic_id"));
            Bitmap bitmap = getBitmapFromMemCache(url);
            // A recycled cell takes only the download of the photo that it shows now.
            image.setTag(url);
            // A cache hit shows at once; otherwise a placeholder shows until the download task
            // finishes.
            if (bitmap != null)
               image.setImageBitmap(bitmap);
            else {
                image.setImageResource(R.drawable.loading_photo);
                new DownloadImageTask(image).execute(url);
            }

            TextView daysText = view.findViewById(R.id.daysText);

            String date_str = sims.getDateFormat(d_dt, sims.variable.datetime_nice);
            String currdate_str = sims.getDateFormat(new Date(), sims.variable.date_format);
            String date_str2 = sims.getDateFormat(d_dt, sims.variable.date_format);

            // Photos dated today show only the time, while older ones show the full date and time.
            if (currdate_str.equalsIgnoreCase(date_str2)) {
                date_str = sims.getDateFormat(d_dt, sims.variable.time_nice);
            }

            daysText.setText(date_str);

            TextView likeText = view.findViewById(R.id.likeText);

            likeText.setText(obj.getString("like"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Four blank cells follow the photos; for example 10 photos give 14 items, with positions
        // 10 to 13 blank.
        return this.data.length() + 4;
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same boundary as onBindViewHolder, which skips these blank positions.
        if (position > (this.data.length() - 1)) {
            return R.layout.item_blank;
        } else {
            return R.layout.item_photo;
        }
    }

    /**
     * Downloads on a background thread, caches the result and sets it on the ImageView captured at
     * bind time, unless that view was bound to another photo since. On any failure it returns
     * null, which clears the image.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        Object tag;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
            // The tag is the URL set just before this task was created; onPostExecute compares
            // tags by reference, so any later bind replaces the tag and this result is discarded.
            this.tag = bmImage.getTag();
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap downloadedBitmap = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                downloadedBitmap = BitmapFactory.decodeStream(in);
                in.close();
                // Stored under the full URL, the same key onBindViewHolder looks up.
                addBitmapToMemoryCache(urldisplay, downloadedBitmap);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return downloadedBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (bmImage.getTag() == tag) bmImage.setImageBitmap(result);
        }
    }

    /**
     * Empty hook that update_view calls after notifyDataSetChanged.
     */
    public void postNotifyDataSetChanged() {
    }
}
