/*
 * Feeds a list of stock agency accounts to an Android list view, one row per map in items, read
 * through its "agency" key. getView reuses or inflates the row and colors it from the current
 * theme held in Norvolix.settings. In the Light theme it tints certain logos black. It then looks
 * the agency up in Norvolix.sites to pick between the disclosure and lock icons, and between the
 * active and inactive name color. The items list is held by reference, so after changing it the
 * caller must call notifyDataSetChanged for the list to redraw.
 */
package com.norvolix.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvolix.Norvolix;
import com.norvolix.api.ApiHelper;
import com.norvolix.agency.StockAgency;
import com.obnomex.norvolix.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountsAdapter extends BaseAdapter {
    /**
     * Static and shared by every instance; each constructor overwrites it with an inflater from
     * the newest activity.
     */
    private static LayoutInflater inflater = null;
    /**
     * Every map needs an "agency" value, because getView calls equalsIgnoreCase on it and a
     * missing key throws NullPointerException.
     */
    private ArrayList<HashMap<String, String>> items;
    private Activity activity = null;

    public AccountsAdapter (Activity activity, ArrayList<HashMap<String, String>> items) {
        this.items = items;
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService (Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount () {
        return this.items.size ();
    }

    @Override
    public Object getItem (int position) {
        // Returns the position, not the row's map, so callers needing the data must index items
        // themselves.
        return position;
    }

    @Override
    public long getItemId (int position) {
        return position;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        // A recycled row keeps whatever the previous binding set, so each property below has to be
        // set on every branch, or an earlier agency's state shows through.
        View vi = convertView;
        if (convertView == null) {
            vi = inflater.inflate (R.layout.accounts_list_item, null);
        }

        ImageView logo = (ImageView) vi.findViewById (R.id.logo);

        HashMap<String, String> data = this.items.get (position);
        String agency = data.get ("agency");

        TextView agencyName = (TextView) vi.findViewById (R.id.agency);
        TextView disclosure = (TextView) vi.findViewById (R.id.disclosure);
        ImageView lock = (ImageView) vi.findViewById (R.id.lock);

        agencyName.setText (agency);

        logo.setImageResource (ApiHelper.getLogoId (agency));

        vi.setBackgroundResource (Norvolix.settings.currentTheme.listSelectorDrawable);

        agencyName.setTextColor (activity.getResources ().getColor (Norvolix.settings.currentTheme.textActiveColor));
        disclosure.setTextColor (activity.getResources ().getColor (Norvolix.settings.currentTheme.textActiveColor));
        lock.setColorFilter (activity.getResources ().getColor (Norvolix.settings.currentTheme.textActiveColor));

        // Names are matched ignoring case; only these agencies get a black logo tint, and only in
        // the Light theme.
        boolean hasDarkLogo = agency.equalsIgnoreCase ("Alamy") || agency.equalsIgnoreCase ("Getty / iStock") || agency.equalsIgnoreCase ("Vectorstock") || agency.equalsIgnoreCase ("Pixta") || agency.equalsIgnoreCase ("Mostphotos") || agency.equalsIgnoreCase ("Pond5") || agency.equalsIgnoreCase ("Bigstockphoto") || agency.equalsIgnoreCase ("MotionElements");

        // Both else branches clear the filter because a recycled row may still carry the black
        // tint from another agency.
        if (Norvolix.settings.currentTheme.name.equalsIgnoreCase ("Light")) {
            if (hasDarkLogo) {
                logo.setColorFilter (Color.BLACK);
            }
            else {
                logo.clearColorFilter ();
            }
        }
        else {
            logo.clearColorFilter ();
        }

        // With no entry for the agency, or a null site.site, the disclosure and lock views keep
        // whatever visibility the inflated or recycled row already had.
        StockAgency site = Norvolix.sites.get (agency);
        boolean connected = false;
        if (site != null) {
            if (site.site != null) {
                // On a device whose Build.PRODUCT starts with "sdk" the disclosure arrow always
                // shows; elsewhere ApiHelper.accepts decides, and a refusal shows the lock.
                if (Build.PRODUCT.startsWith ("sdk") || ApiHelper.accepts (site)) {
                    disclosure.setVisibility (View.VISIBLE);
                    lock.setVisibility (View.INVISIBLE);
                }
                else {
                    disclosure.setVisibility (View.INVISIBLE);
                    lock.setVisibility (View.VISIBLE);
                }

                // Connected needs both a username and a password that are non-null and non-empty;
                // for example, username "ann" with password "" leaves connected false.
                if (site.site.username != null && !site.site.username.equalsIgnoreCase ("")) {
                    if (site.site.password != null && !site.site.password.equalsIgnoreCase ("")) {
                        connected = true;
                        agencyName.setTextColor (activity.getResources ().getColor (Norvolix.settings.currentTheme.textActiveColor));
                    }
                }
            }
        }
        // This also runs for agencies missing from sites and overrides the active color set
        // earlier.
        if (!connected) agencyName.setTextColor (activity.getResources ().getColor (Norvolix.settings.currentTheme.textInactiveColor));

        return vi;
    }
}
