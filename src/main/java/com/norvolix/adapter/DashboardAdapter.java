/*
 * Builds each dashboard row for one stock agency and, on every row bind, also recomputes the
 * screen-wide total and its badge. getView looks the row's agency name up in the shared
 * Norvolix.sites map, converts that site's balance with convertPrice, styles the row from
 * settings.currentTheme, and fills the badge from whichever of the new, daily or monthly earnings
 * flags in Norvolix.settings are on. The total loop then walks all sites with the same flags and
 * writes into views found on the hosting activity, not the row, so the last bound row leaves the
 * final values.
 */
package com.norvolix.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvolix.Norvolix;
import com.norvolix.api.ApiHelper;
import com.norvolix.agency.StockAgency;
import com.obnomex.norvolix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import static com.norvolix.Norvolix.settings;
import static com.norvolix.Norvolix.sites;
import static com.norvolix.api.ApiHelper.convertPrice;
import static com.norvolix.api.ApiHelper.getLogoId;

public class DashboardAdapter extends BaseAdapter {

    /**
     * Static, so all adapter instances share one inflater; each constructor replaces it with one
     * from its own activity.
     */
    private static LayoutInflater inflater = null;
    /**
     * Used to look up the activity-level total and total_badge views and to read theme colors from
     * resources.
     */
    private Activity activity = null;
    /**
     * Each map is one row; getView reads only its "agency" key, which is both the label shown and
     * the key into sites.
     */
    private ArrayList<HashMap<String, String>> items;
    /**
     * Starts false; while true, the row badge stays hidden in every earnings mode even when there
     * is a positive amount.
     */
    private boolean hideAmounts;

    public DashboardAdapter(Activity activity, ArrayList<HashMap<String, String>> items) {
        this.items = items;
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public int getCount() {
        return items.size();
    }

    @SuppressLint("InflateParams") public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row arrives with the previous row's state, so the logo filter and loader
        // visibility are set again on every call below.
        if (vi == null) vi = inflater.inflate(R.layout.dashboard_list_item, null);

        // These two views belong to the activity, not the row, and are rewritten on every getView
        // call by the total loop at the end.
        TextView total = (TextView) activity.findViewById(R.id.total);
        TextView totalBadge = (TextView) activity.findViewById(R.id.total_badge);
        ImageView logo = (ImageView) vi.findViewById(R.id.logo);
        // The agency name is the key into the shared sites map; balance, currency and earnings for
        // the row all come from that entry.
        StockAgency sa = sites.get(items.get(position).get("agency"));
        TextView agency = (TextView) vi.findViewById(R.id.agency);
        agency.setText(items.get(position).get("agency"));
        Float amount = sa.site.balance;
        Float previousAmount = sa.site.previousBalance;

        // Both balances go through convertPrice with the site's currency before they are compared
        // or formatted with a dollar sign.
        amount = convertPrice(amount, sa.site.currency);
        previousAmount = convertPrice(previousAmount, sa.site.currency);

        TextView balance = (TextView) vi.findViewById(R.id.balance);
        ProgressBar loader = (ProgressBar) vi.findViewById(R.id.loader);
        TextView badge = (TextView) vi.findViewById(R.id.badge);

        vi.setBackgroundResource(settings.currentTheme.listSelectorDrawable);
        agency.setTextColor(activity.getResources().getColor(settings.currentTheme.textActiveColor));
        balance.setTextColor(activity.getResources().getColor(settings.currentTheme.textActiveColor));
        // The spinner tint is applied only on Ice Cream Sandwich and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            loader.getIndeterminateDrawable().setColorFilter(activity.getResources().getColor(settings.currentTheme.spinnerColor), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }

        if (settings.currentTheme.name.equalsIgnoreCase("Light")) {
            // Only these eight agency logos are tinted black, and only under the Light theme;
            // every other case clears any filter left from a recycled row.
            if (items.get(position).get("agency").equalsIgnoreCase("Alamy") ||
                    items.get(position).get("agency").equalsIgnoreCase("Getty / iStock") ||
                    items.get(position).get("agency").equalsIgnoreCase("Vectorstock") ||
                    items.get(position).get("agency").equalsIgnoreCase("Pixta") ||
                    items.get(position).get("agency").equalsIgnoreCase("Mostphotos") ||
                    items.get(position).get("agency").equalsIgnoreCase("Pond5") ||
                    items.get(position).get("agency").equalsIgnoreCase("Bigstockphoto") ||
                    items.get(position).get("agency").equalsIgnoreCase("MotionElements")) {
                logo.setColorFilter(Color.BLACK);
            }
            else
                logo.clearColorFilter();
        } else {
            logo.clearColorFilter();
        }

        // The three flags are applied in this order, so when several are on, the later one wins:
        // monthly over daily over new. With none on, the badges keep their previous background.
        if (Norvolix.settings.showNewEarnings) {
            totalBadge.setBackgroundResource(settings.currentTheme.badgeNewDrawable);
            badge.setBackgroundResource(settings.currentTheme.badgeNewDrawable);
        }
        if (Norvolix.settings.showDailyEarnings) {
            totalBadge.setBackgroundResource(settings.currentTheme.badgeDailyDrawable);
            badge.setBackgroundResource(settings.currentTheme.badgeDailyDrawable);
        }
        if (Norvolix.settings.showMonthlyEarnings) {
            totalBadge.setBackgroundResource(settings.currentTheme.badgeMonthlyDrawable);
            badge.setBackgroundResource(settings.currentTheme.badgeMonthlyDrawable);
        }
        // While loggedIn is true the row shows only the spinner; balance and badge appear once it
        // is false.
        if (!sa.loggedIn) {
            if (amount != null) {
                // Locale.US keeps the decimal point a dot whatever the device locale, e.g. 12.5
                // becomes "$12.50".
                balance.setText(String.format(Locale.US, "$%.2f", amount));
                balance.setVisibility(View.VISIBLE);

                // A missing previous balance counts as zero, so a first balance of 5 shows a badge
                // of "5.00".
                if (previousAmount == null) previousAmount = 0.0f;
                if (Norvolix.settings.showNewEarnings) {
                    // The badge shows only a rise: balance 12.50 over previous 10.00 gives "2.50",
                    // while a drop or no change hides it.
                    if (amount.floatValue() != previousAmount.floatValue() && amount - previousAmount > 0.0f && !hideAmounts) {
                        badge.setText(String.format(Locale.US, "%.2f", amount - previousAmount));
                        badge.setVisibility(View.VISIBLE);
                    } else {
                        badge.setText("");
                        badge.setVisibility(View.INVISIBLE);
                    }
                }
                // This writes the same badge view as the new-earnings block, so when several flags are
                // on, the last enabled block sets its text.
                if (Norvolix.settings.showDailyEarnings) {
                    float dailyEarnings = sa.site.dailyEarnings;
                    if (dailyEarnings > 0.0f && !hideAmounts) {
                        badge.setText(String.format(Locale.US, "%.2f", dailyEarnings));
                        badge.setVisibility(View.VISIBLE);
                    } else {
                        badge.setText("");
                        badge.setVisibility(View.INVISIBLE);
                    }
                }
                if (Norvolix.settings.showMonthlyEarnings) {
                    float monthlyEarnings = sa.site.monthlyEarnings;
                    if (monthlyEarnings > 0.0f && !hideAmounts) {
                        badge.setText(String.format(Locale.US, "%.2f", monthlyEarnings));
                        badge.setVisibility(View.VISIBLE);
                    } else {
                        badge.setText("");
                        badge.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // With no balance the badge is hidden and the balance text cleared; the balance
                // view's visibility is not changed here.
                badge.setVisibility(View.INVISIBLE);
                balance.setText("");
            }
            loader.setVisibility(View.INVISIBLE);
        } else {
            balance.setVisibility(View.INVISIBLE);
            loader.setVisibility(View.VISIBLE);
            badge.setVisibility(View.INVISIBLE);
        }

        // The first of the four shared marketplaces reached sets marketplaceCounted, and the loop
        // skips the others after that.
        boolean marketplaceCounted = false;
        Float fTotal = null, fPrevious = null;
        // sites.values() follows the map's iteration order, so which of the four shared
        // marketplaces gets counted depends on that order.
        for (StockAgency stockAgency : sites.values()) {
            // Only sites that are not loggedIn, have a non-empty username and password, have a
            // balance, and pass ApiHelper.accepts count toward the total.
            if (stockAgency != null && stockAgency.site != null && !stockAgency.loggedIn && stockAgency.site.username != null && !stockAgency.site.username.equalsIgnoreCase("") && stockAgency.site.password != null && !stockAgency.site.password.equalsIgnoreCase("") && stockAgency.site.balance != null && ApiHelper.accepts(stockAgency)) {
                // The sums start as null so that, when no site qualifies, the total text stays
                // empty and the total badge is hidden.
                if (fTotal == null) fTotal = 0.0f;
                if (fPrevious == null) fPrevious = 0.0f;
                // Photodune, Graphicriver, Videohive and Audiojungle are counted only once
                if (!marketplaceCounted || (!stockAgency.site.name.equalsIgnoreCase("Photodune") && !stockAgency.site.name.equalsIgnoreCase("Graphicriver") && !stockAgency.site.name.equalsIgnoreCase("Videohive") && !stockAgency.site.name.equalsIgnoreCase("Audiojungle"))) {
                    if (stockAgency.site.name.equalsIgnoreCase("Photodune") || stockAgency.site.name.equalsIgnoreCase("Graphicriver") || stockAgency.site.name.equalsIgnoreCase("Videohive") || stockAgency.site.name.equalsIgnoreCase("Audiojungle")) {
                        marketplaceCounted = true;
                    }
                    if (Norvolix.settings.showNewEarnings) {
                        fTotal += convertPrice(stockAgency.site.balance, stockAgency.site.currency);
                        // As in the row, a missing previous balance counts as zero.
                        fPrevious += convertPrice(stockAgency.site.previousBalance != null ? stockAgency.site.previousBalance : 0f, stockAgency.site.currency);
                    }
                    if (Norvolix.settings.showDailyEarnings) {
                        fTotal += convertPrice(stockAgency.site.balance, stockAgency.site.currency);
                        // Previous is balance minus dailyEarnings, so the badge equals
                        // dailyEarnings: balance 20 with dailyEarnings 3 gives "3.00".
                        fPrevious += (convertPrice(stockAgency.site.balance, stockAgency.site.currency) - convertPrice(stockAgency.site.dailyEarnings, stockAgency.site.currency));
                    }
                    if (Norvolix.settings.showMonthlyEarnings) {
                        fTotal += convertPrice(stockAgency.site.balance, stockAgency.site.currency);
                        // Like the daily case, previous is balance minus monthlyEarnings, so
                        // balance 50 with monthlyEarnings 12 adds 12.00 to the badge.
                        fPrevious += (convertPrice(stockAgency.site.balance, stockAgency.site.currency) - convertPrice(stockAgency.site.monthlyEarnings, stockAgency.site.currency));
                    }
                }
            }
        }

        total.setText(fTotal != null ? String.format(Locale.US, "$%.2f", fTotal) : "");
        // The total badge appears only when the summed difference is positive, e.g. total 30.00
        // against previous 27.50 shows "2.50".
        if (fTotal != null && fPrevious != null && (fTotal - fPrevious) > 0) {
            totalBadge.setVisibility(View.VISIBLE);
            totalBadge.setText(String.format(Locale.US, "%.2f", fTotal - fPrevious));
        } else {
            totalBadge.setVisibility(View.INVISIBLE);
            totalBadge.setText("");
        }

        logo.setImageResource(getLogoId(items.get(position).get("agency")));

        return vi;
    }

    /**
     * Returns the position itself rather than the row map.
     */
    @Override public Object getItem(int position) {
        return position;
    }

    @Override public long getItemId(int position) {
        return position;
    }
}
