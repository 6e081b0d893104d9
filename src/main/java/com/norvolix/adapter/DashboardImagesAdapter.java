/*
 * Binds image records, each a string map, to rows showing a thumbnail, a title, a date and a
 * price. getView colors the row from the current theme and fades the thumbnail in. It fills
 * fallbacks: a title built from the image id, and a price formatted as dollars. It then rewrites
 * the thumbnail URL to https and passes it to Glide. Only the application context is kept, so
 * image loads and resource lookups are not tied to the activity's lifecycle.
 */
package com.norvolix.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norvolix.Norvolix;
import com.obnomex.norvolix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DashboardImagesAdapter extends BaseAdapter {
    /**
     * Static and shared across instances; each instance built with a non-null activity replaces
     * it.
     */
    private static LayoutInflater inflater = null;
    private Context appContext = null;
    private ArrayList<HashMap<String, String>> items;

    public DashboardImagesAdapter (Activity activityContext, ArrayList<HashMap<String, String>> items) {
        this.items = items;
        if (activityContext != null) {
            inflater = (LayoutInflater) activityContext.getSystemService (Activity.LAYOUT_INFLATER_SERVICE);
            this.appContext = activityContext.getApplicationContext ();
        }
    }

    @Override
    public int getCount () {
        return this.items.size ();
    }

    @Override
    public Object getItem (int position) {
        return position;
    }

    @Override
    public long getItemId (int position) {
        return position;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            vi = inflater.inflate (R.layout.dashboard_images_item, null);
        }
        HashMap<String, String> data = this.items.get (position);
        ImageView thumb = (ImageView) vi.findViewById (R.id.thumb); // thumb
        TextView title = (TextView) vi.findViewById (R.id.imageName); // title
        TextView date = (TextView) vi.findViewById (R.id.date); // date
        TextView price = (TextView) vi.findViewById (R.id.price); // price

        vi.setBackgroundResource (Norvolix.settings.currentTheme.listSelectorDrawable);
        title.setTextColor (appContext.getResources ().getColor (Norvolix.settings.currentTheme.textActiveColor));
        date.setTextColor (appContext.getResources ().getColor (Norvolix.settings.currentTheme.textActiveColor));
        price.setTextColor (appContext.getResources ().getColor (Norvolix.settings.currentTheme.textActiveColor));

        // Loaded and started on every bind, so a recycled row fades in again each time it scrolls
        // into view.
        Animation fadein = AnimationUtils.loadAnimation (appContext, R.anim.fadein);
        thumb.startAnimation (fadein);

        String name = data.get ("name");
        String date_value = data.get ("date");
        String price_value = data.get ("price");
        final String thumb_value = data.get ("thumb");

        // A missing or empty name falls back to "#" plus the imageId, so "4812" gives "#4812"; a
        // missing imageId gives "#null" through string concatenation.
        if (name == null || name.equalsIgnoreCase (""))
            name = "#" + data.get ("imageId");
        // Only plain decimal text is reformatted: "12.5" becomes "$12.50", and Locale.US keeps the
        // dot separator. Text such as "1,5" or "$4" is shown unchanged.
        if (price_value != null && !price_value.equalsIgnoreCase ("") && price_value.matches ("-?\\d+(\\.\\d+)?"))
            price_value = "$" + String.format (Locale.US, "%.2f", Float.parseFloat (price_value));

        String securedUrl = thumb_value;
        if (securedUrl != null) securedUrl = securedUrl.replaceAll ("http:", "https:");

        title.setText (name);
        date.setText (date_value);
        price.setText (price_value);

        // Glide loads asynchronously into the reused ImageView and replaces any earlier request
        // bound to that view.
        Glide.with (appContext).load (securedUrl).into (thumb);

        return vi;
    }
}
