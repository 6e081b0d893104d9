/*
 * Shows the app settings as a list of toggles and section headers, and writes the user's choices
 * into the shared Norvolix.settings object. buildSettingsItems fixes the row order, and
 * onListItemClick depends on those positions: 1 and 2 are notification options, 4 and 5 are
 * themes, and 7 to 9 are earnings modes, with headers at 0, 3 and 6. Each click ends by saving the
 * settings through ApiHelper.saveSettings. As the billing PurchaseListener, the fragment stores a
 * subscription expiry date after a successful purchase and rebuilds the list.
 */
package com.norvolix.dashboard;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.HitBuilders;
import com.norvolix.Norvolix;
import com.norvolix.api.ApiHelper;
import com.norvolix.billing.Purchase;
import com.norvolix.billing.PurchaseResult;
import com.norvolix.billing.listener.PurchaseListener;
import com.norvolix.model.Theme;
import com.norvolix.model.Toggle;
import com.norvolix.adapter.SettingsAdapter;
import com.obnomex.norvolix.BaseActivity;
import com.obnomex.norvolix.MainActivity;
import com.obnomex.norvolix.R;

import java.util.ArrayList;
import java.util.Calendar;

public class SettingsFragment extends ListFragment implements PurchaseListener {

    /**
     * Theme captured in onCreateView. Theme clicks take the action bar colours from it, while the
     * dividers read currentTheme directly.
     */
    private Theme themeColors;


    /**
     * Builds the rows in display order; a second constructor argument of true marks a section
     * header. These indices must match the positions tested in onListItemClick, so inserting a row
     * shifts every branch.
     */
    private ArrayList<Toggle> buildSettingsItems() {
        ArrayList<Toggle> settingsItems = new ArrayList<>();

        settingsItems.add(new Toggle("NOTIFICATIONS", true));

        settingsItems.add(new Toggle("Notifications - WiFi Only"));

        settingsItems.add(new Toggle("Notifications - For Each Agency"));

        settingsItems.add(new Toggle("THEMES", true));

        settingsItems.add(new Toggle("Dark"));
        settingsItems.add(new Toggle("Light"));

        settingsItems.add(new Toggle("EARNINGS", true));
        settingsItems.add(new Toggle("New Earnings"));
        settingsItems.add(new Toggle("Daily Earnings"));
        settingsItems.add(new Toggle("Monthly Earnings"));

        return settingsItems;
    }

    /**
     * Gives the adapter a freshly built row list and redraws the visible rows; it is called after
     * a successful purchase.
     */
    private void refreshSettingsList() {
        SettingsAdapter adapter = (SettingsAdapter) getListAdapter();

        // update the list
        adapter.setItems(buildSettingsItems());

        adapter.notifyDataSetChanged();

        // Finds the list through the activity's view tree by the standard android.R.id.list id.
        ListView lv = (ListView) getActivity().findViewById(android.R.id.list);
        lv.invalidateViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any activity result only redraws the visible rows; the request and result codes are
        // ignored.
        this.getListView().invalidateViews();
    }

    @Override
    public void onPurchaseFinished(PurchaseResult result, final Purchase purchase) {
        // On error nothing is saved and the list stays as it is.
        if (result.isError()) {
            ApiHelper.showToast("Unable to buy item!");
        } else {
            // Expiry counts from the current time. A monthly SKU adds one month, a yearly SKU adds
            // twelve, and any other SKU leaves the date at today. Calendar.add clamps the day, so
            // the 31st plus one month lands on the last day of a shorter month.
            Calendar now = Calendar.getInstance();
            if (purchase.getSku().equalsIgnoreCase("com.example.norvolix.subscription.1month2") || purchase.getSku().equalsIgnoreCase("com.example.norvolix.subscription.1month2") || purchase.getSku().equalsIgnoreCase("com.example.norvolix.subscription.1month2")) {
                now.add(Calendar.MONTH, 1);
            }
            if (purchase.getSku().equalsIgnoreCase("com.example.norvolix.subscription.1year2") || purchase.getSku().equalsIgnoreCase("com.example.norvolix.subscription.1year2") || purchase.getSku().equalsIgnoreCase("com.example.norvolix.subscription.1year2")) {
                now.add(Calendar.MONTH, 12);
            }
            // The yyyyMMdd string is stored both through ApiHelper.saveSubscription and in the
            // expirationDate preference. apply() writes the preference asynchronously.
            String expirationDate = ApiHelper.formatDate(now.getTime(), "yyyyMMdd");
            ApiHelper.saveSubscription(expirationDate);
            SharedPreferences.Editor editor = Norvolix.prefs.edit();
            editor.putString("expirationDate", expirationDate);
            editor.apply();
            refreshSettingsList();
        }
    }

    /**
     * The list adapter is set up here, so it already exists when onResume and the click handler
     * cast getListAdapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Falls back to a default Theme when the settings or their theme are not set yet.
        if (Norvolix.settings != null && Norvolix.settings.currentTheme != null)
            this.themeColors = Norvolix.settings.currentTheme;
        else
            this.themeColors = new Theme();

        if (Norvolix.tracker != null) {
            Norvolix.tracker.setScreenName("Settings");
            Norvolix.tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        View rootView = inflater
                .inflate(R.layout.settings_list_fragment, container, false);

        // Initialize actionbar
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        View actionBarView = actionBar.getCustomView();
        TextView title = (TextView) actionBarView.findViewById(R.id.actionbar_title);
        title.setText("Settings");

        // Load list from adapter
        setListAdapter(new SettingsAdapter(getActivity(), buildSettingsItems()));
        // Lets this fragment add items to the activity's options menu.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Positions 0, 3 and 6 are headers; they match no branch, yet the settings are still saved at
     * the end.
     */
    @TargetApi(11)
    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        super.onListItemClick(lv, v, position, id);
        // "Notifications - WiFi Only" item
        if (position == 1) {
            // Both notification rows need a subscription. Without one, a dialog describes the
            // plans and no flag changes.
            if (ApiHelper.isSubscribed()) {
                // Turning this off also clears notifyEachAgency and enableAnalytics. If alarmReceiver is
                // null, the flag still flips but no alarm is scheduled or cancelled.
                if (Norvolix.settings.wifiNotifications == false) {
                    Norvolix.settings.wifiNotifications = true;
                    if (Norvolix.alarmReceiver != null) {
                        Norvolix.alarmReceiver.scheduleAlarm(getActivity().getApplicationContext());
                    }
                } else {
                    Norvolix.settings.wifiNotifications = false;
                    Norvolix.settings.notifyEachAgency = false;
                    Norvolix.settings.enableAnalytics = false;
                    if (Norvolix.alarmReceiver != null) {
                        Norvolix.alarmReceiver.cancelAlarm(getActivity().getApplicationContext());
                    }
                }

                // notifyDataSetChanged redraws the rows so their toggles show the new flag values.
                BaseAdapter list = (BaseAdapter) getListAdapter();
                list.notifyDataSetChanged();
            } else {
                ((MainActivity) getActivity()).showAlertDialog("Subscriptions", "Starting version 2.0 all Extra Features are available on subscription, you don't need to buy each agency support individually and you’ll have access to all of them. If you already bought agencies through in app purchases, they will still be available as before.\n\nGo to Settings and Subscriptions Options for details. Choices are: $0.99 / month to $9.99 / year");
            }
        }

        // Toggles notifyEachAgency alone, with no change to the alarm.
        if (position == 2) {
            // Same subscription gate as the WiFi row above.
            if (ApiHelper.isSubscribed()) {
                if (Norvolix.settings.notifyEachAgency == false) {
                    Norvolix.settings.notifyEachAgency = true;
                } else {
                    Norvolix.settings.notifyEachAgency = false;
                }

                BaseAdapter list = (BaseAdapter) getListAdapter();
                list.notifyDataSetChanged();
            } else {
                ((MainActivity) getActivity()).showAlertDialog("Subscriptions", "Starting version 2.0 all Extra Features are available on subscription, you don't need to buy each agency support individually and you’ll have access to all of them. If you already bought agencies through in app purchases, they will still be available as before.\n\nGo to Settings and Subscriptions Options for details. Choices are: $0.99 / month to $9.99 / year");
            }
        }

        // Position 4 applies the dark theme even without a subscription. The light theme and the
        // restyling of the list and action bar need one.
        if (position == 4 || position == 5) {
            MainActivity activity = (MainActivity) getActivity();
            ActionBar actionBar = activity.getSupportActionBar();

            if (position == 4) {
                Norvolix.settings.currentTheme.applyDarkTheme();
            }
            if (ApiHelper.isSubscribed()) {
                if (position == 5) {
                    Norvolix.settings.currentTheme.applyLightTheme();
                }
                TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
                TextView updateText = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_update);
                updateText.setVisibility(View.GONE);

                ListView listView = getListView();
                // The divider colour comes from currentTheme, which has just been changed above.
                listView.setDivider(new ColorDrawable(getResources().getColor(Norvolix.settings.currentTheme.listBorderColor)));
                listView.setDividerHeight(1);

                // Menu icon matching the theme
                if (Norvolix.settings.currentTheme.name.equalsIgnoreCase("Dark")) {
                    actionBar.setHomeAsUpIndicator(R.drawable.menu_blue);
                } else {
                    actionBar.setHomeAsUpIndicator(R.drawable.menu_red);
                }
                // The bar background and text colours are read from themeColors, the Theme held
                // since onCreateView, rather than from currentTheme.
                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(themeColors.navbarColor)));
                title.setTextColor(getResources().getColor(themeColors.navbarTextColor));
                updateText.setTextColor(getResources().getColor(themeColors.navbarTextColor));

                BaseAdapter list = (BaseAdapter) getListAdapter();
                list.notifyDataSetChanged();
            } else {
                ((MainActivity) getActivity()).showAlertDialog("Subscriptions", "Starting version 2.0 all Extra Features are available on subscription, you don't need to buy each agency support individually and you’ll have access to all of them. If you already bought agencies through in app purchases, they will still be available as before.\n\nGo to Settings and Subscriptions Options for details. Choices are: $0.99 / month to $9.99 / year");
            }
            // The "refreshmenu" local broadcast is sent for both theme rows, whether or not the
            // user is subscribed.
            Intent refreshMenuIntent = new Intent("refreshmenu");
            LocalBroadcastManager.getInstance(Norvolix.getContext()).sendBroadcast(refreshMenuIntent);
        }

        // New Earnings
        if (position == 7) {
            // The three earnings rows keep the flags mutually exclusive: each row sets its own
            // flag and clears the other two. PieChartFragment reads these flags to choose each
            // slice's value and the title.
            Norvolix.settings.showNewEarnings = true;
            Norvolix.settings.showDailyEarnings = false;
            Norvolix.settings.showMonthlyEarnings = false;

            BaseAdapter list = (BaseAdapter) getListAdapter();
            list.notifyDataSetChanged();
        }

        // Daily Earnings
        if (position == 8) {
            Norvolix.settings.showNewEarnings = false;
            Norvolix.settings.showDailyEarnings = true;
            Norvolix.settings.showMonthlyEarnings = false;

            BaseAdapter list = (BaseAdapter) getListAdapter();
            list.notifyDataSetChanged();
        }

        // Monthly Earnings
        if (position == 9) {
            Norvolix.settings.showNewEarnings = false;
            Norvolix.settings.showDailyEarnings = false;
            Norvolix.settings.showMonthlyEarnings = true;

            BaseAdapter list = (BaseAdapter) getListAdapter();
            list.notifyDataSetChanged();
        }

        // Runs after every click, including headers and refused subscription rows, and persists
        // the shared settings object.
        ApiHelper.saveSettings(Norvolix.settings);
    }

    @Override
    public void onResume() {
        // Reapplies the current theme's divider colour and redraws the rows on every resume;
        // super.onResume runs last.
        ListView lv = getListView();
        lv.setDivider(new ColorDrawable(getResources().getColor(Norvolix.settings.currentTheme.listBorderColor)));
        lv.setDividerHeight(1);
        BaseAdapter list = (BaseAdapter) getListAdapter();
        list.notifyDataSetChanged();
        super.onResume();
    }

}
