/*
 * Shows the user's active agencies under a total bar and refreshes each agency's balance on a
 * swipe. onCreateView binds Norvolix.activeSites to DashboardAdapter as one name map per agency
 * and themes the layout. Tapping the total bar cycles which earnings figure the settings select.
 * onRefresh resets a counter, and refreshAgencies starts one thread per agency that logs in,
 * fetches a balance and calls onAgencyRefreshed. That method posts an adapter update and, once
 * every agency has reported, stops the spinner and stores and shows the last-update time. Tapping
 * a row opens AgencySalesFragment for that agency.
 */
package com.norvolix.dashboard;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.andexert.library.RippleView;
import com.google.android.gms.analytics.HitBuilders;
import com.norvolix.Norvolix;
import com.norvolix.api.ApiHelper;
import com.norvolix.agency.StockAgency;
import com.norvolix.model.AccountEntry;
import com.norvolix.model.Theme;
import com.norvolix.adapter.DashboardAdapter;
import com.obnomex.norvolix.BaseActivity;
import com.obnomex.norvolix.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class DashboardFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout refreshLayout;

    /**
     * Not copied, so changes to Norvolix.activeSites show up here, and the size check in
     * onAgencyRefreshed uses the current list.
     */
    private List<AccountEntry> agencies;
    private DashboardAdapter agencyAdapter;
    /**
     * Wall-clock bounds of one refresh round, set in refreshAgencies and onAgencyRefreshed, and
     * used only for the log line.
     */
    long startTime;
    long endTime;
    /**
     * Reset by onRefresh and incremented once per finished agency thread under the fragment's
     * lock.
     */
    private int finishedCount;
    /**
     * Hidden when a refresh starts; nothing in this class shows it again.
     */
    private TextView totalBadge;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (Norvolix.tracker != null) {
            Norvolix.tracker.setScreenName("Dashboard");
            Norvolix.tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        Theme theme;

        if (Norvolix.settings != null && Norvolix.settings.currentTheme != null) {
            theme = Norvolix.settings.currentTheme;
        } else {
            theme = new Theme();
        }

        View view = inflater.inflate(R.layout.dashboard_list_fragment, container, false);

        // Refers to the same list object as Norvolix.activeSites.
        agencies = Norvolix.activeSites;

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setProgressBackgroundColor(theme.navbarColor);
        refreshLayout.setColorSchemeResources(theme.navbarTintColor);

        totalBadge = (TextView) view.findViewById(R.id.total_badge);

        TextView total = (TextView) view.findViewById(R.id.total);
        TextView totalLabel = (TextView) view.findViewById(R.id.total_lable_view);
        RippleView totalBar = (RippleView) view.findViewById(R.id.total_bar);
        View totalShadow = view.findViewById(R.id.totalShadow);

        View actionBarView = ((BaseActivity) getActivity()).getSupportActionBar().getCustomView();

        TextView title = (TextView) actionBarView.findViewById(R.id.actionbar_title);
        TextView update = (TextView) actionBarView.findViewById(R.id.actionbar_update);

        update.setVisibility(View.VISIBLE);
        title.setText("Dashboard");

        // Empty text when no refresh has been saved yet or prefs is unset.
        String lastUpdate = Norvolix.prefs != null ? Norvolix.prefs.getString("lastUpdate", "") : "";

        update.setText(lastUpdate);
        update.setVisibility(View.VISIBLE);
        update.setTextColor(getResources().getColor(theme.navbarTextColor));

        totalBar.setBackgroundColor(getResources().getColor(theme.backgroundColor));

        totalLabel.setTextColor(getResources().getColor(theme.textActiveColor));
        total.setTextColor(getResources().getColor(theme.textActiveColor));

        view.setBackgroundColor(getResources().getColor(theme.backgroundColor));

        ArrayList<HashMap<String, String>> agenciesList = new ArrayList<>();
        // With no agencies the total bar and its parts are hidden, and the list gets an empty
        // adapter.
        if (agencies == null || agencies.size() == 0) {

            totalBar.setVisibility(View.INVISIBLE);
            total.setVisibility(View.INVISIBLE);
            totalLabel.setVisibility(View.INVISIBLE);
            totalShadow.setVisibility(View.INVISIBLE);

        } else {

            totalBar.setVisibility(View.VISIBLE);
            total.setVisibility(View.VISIBLE);
            totalLabel.setVisibility(View.VISIBLE);
            totalShadow.setVisibility(View.VISIBLE);

            // Each row map holds only the agency name under "agency".
            for (AccountEntry a : agencies) {
                HashMap<String, String> map = new HashMap<>();
                map.put("agency", a.name);
                agenciesList.add(map);
            }
        }

        agencyAdapter = new DashboardAdapter(getActivity(), agenciesList);
        setListAdapter(agencyAdapter);

        // The three flags act as a three-state selector, cycling new → daily → monthly →
        // new. Exactly one flag is set after each tap; if none is set, a tap does nothing.
        totalBar.setOnClickListener(clickedView -> {
            if (Norvolix.settings != null) {
                if (Norvolix.settings.showNewEarnings) {
                    Norvolix.settings.showNewEarnings = false;
                    Norvolix.settings.showDailyEarnings = true;
                    Norvolix.settings.showMonthlyEarnings = false;
                    // Each branch saves the settings and redraws the rows, so the list reflects
                    // the newly chosen figure.
                    ApiHelper.saveSettings(Norvolix.settings);
                    ApiHelper.showToast("Daily Earnings (approximate)");
                    agencyAdapter.notifyDataSetChanged();
                } else if (Norvolix.settings.showDailyEarnings) {
                    Norvolix.settings.showNewEarnings = false;
                    Norvolix.settings.showDailyEarnings = false;
                    Norvolix.settings.showMonthlyEarnings = true;
                    ApiHelper.saveSettings(Norvolix.settings);
                    ApiHelper.showToast("Monthly Earnings (approximate)");
                    agencyAdapter.notifyDataSetChanged();
                } else if (Norvolix.settings.showMonthlyEarnings) {
                    Norvolix.settings.showNewEarnings = true;
                    Norvolix.settings.showDailyEarnings = false;
                    Norvolix.settings.showMonthlyEarnings = false;
                    ApiHelper.saveSettings(Norvolix.settings);
                    ApiHelper.showToast("New earnings");
                    agencyAdapter.notifyDataSetChanged();
                }
            }
        });

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Without network the tap does nothing.
        if (ApiHelper.hasNetwork()) {
            super.onListItemClick(l, v, position, id);

            // The agency name is read from the tapped row's view, not from the adapter data.
            final TextView agencyText = (TextView) v.findViewById(R.id.agency);
            final String agencyName = agencyText.getText().toString();
            // The row text must equal a key in Norvolix.sites; agency is not null-checked.
            final StockAgency agency = Norvolix.sites.get(agencyName);

            Bundle args = new Bundle();
            // AgencySalesFragment looks the site up by this name, so site.name must also be a key
            // in Norvolix.sites.
            args.putString("agencyName", agency.site.name);

            AgencySalesFragment agencySalesFragment = new AgencySalesFragment();
            agencySalesFragment.setArguments(args);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            transaction.replace(R.id.content_frame, agencySalesFragment, "VisibleFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Put on the back stack, so Back returns to the dashboard.
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Override
    public void onResume() {
        getActivity().invalidateOptionsMenu();
        ListView listView = getListView();
        // Unlike onCreateView there is no default theme here, so settings and currentTheme must
        // be non-null.
        listView.setDivider(new ColorDrawable(getResources().getColor(Norvolix.settings.currentTheme.listBorderColor)));
        listView.setDividerHeight(1);
        // Redraws the rows when the fragment returns, for example after Back from the sales
        // screen.
        agencyAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * Starts one thread per agency, all at once. Each agency's loggedIn flag is set, and the
     * adapter redrawn, on the UI thread before that agency's thread starts.
     */
    private void refreshAgencies() {
        startTime = System.currentTimeMillis();
        for (AccountEntry entry : agencies) {

            // Same precondition as the row click: every active entry's name must be a key in
            // Norvolix.sites.
            final StockAgency agency = Norvolix.sites.get(entry.name);

            // lock for brief refresh
            agency.loggedIn = true;
            agencyAdapter.notifyDataSetChanged();

            Runnable refreshTask = () -> {
                // Gives this worker thread a Looper so calls that need one can run on it.
                // It is quit before Looper.loop() at the end, so the thread then ends.
                Looper.prepare();
                try {
                    if (agency.site.balance != null) {
                        // Keeps the old balance in previousBalance before a new one is fetched; a
                        // null balance leaves previousBalance as it was.
                        agency.site.previousBalance = agency.site.balance;
                    }
                    // An agency that is not ready is not fetched, but it still clears its flag and
                    // counts as finished.
                    if (agency.isReady()) {
                        boolean loginSuccess = agency.login();

                        if (loginSuccess) {
                            Float balance = agency.fetchBalance();
                            // A null balance keeps the old value, but lastFetched still moves to
                            // now.
                            if (balance != null) {
                                agency.site.balance = balance;
                            }
                            agency.site.lastFetched = new Date().getTime();
                        } else {
                            //login failed, alert user
                            agency.site.balance = null;
                            ApiHelper.showToast(agency.site.name + " login failed!");
                        }
                    }

                    //remove agency lock
                    agency.loggedIn = false;
                    // Called on success and on the caught errors alike, because the round only
                    // ends once every agency has been counted.
                    onAgencyRefreshed();

                } catch (JSONException | IOException e) {
                    //remove agency lock
                    agency.loggedIn = false;
                    onAgencyRefreshed();
                    ApiHelper.showToast(agency.site.name + " timeout!");
                    e.printStackTrace();
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            };
            new Thread(refreshTask).start();
        }
    }

    /**
     * synchronized keeps concurrent increments from the worker threads from losing counts.
     */
    private synchronized void onAgencyRefreshed() {
        // Completion counter, counted once per agency and compared against agencies.size() on
        // the UI thread.
        finishedCount++;

        // If getActivity() is null, the count still rises but no UI update is posted.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                agencyAdapter.notifyDataSetChanged();
                // With three agencies, completions raise the count to 1, 2 and 3; the runnable
                // that sees 3 ends the round.
                if (finishedCount >= agencies.size()) {
                    endTime = System.currentTimeMillis();
                    // Integer division, so 4500 ms is logged as 4.
                    System.out.println("...... end = " + (endTime - startTime) / 1000);

                    refreshLayout.setRefreshing(false);

                    // save last update.
                    SharedPreferences.Editor editor = Norvolix.prefs.edit();
                    String lastUpdate = ApiHelper.formatDate(new Date(), "dd.MM.yyyy, HH:mm");
                    editor.putString("lastUpdate", lastUpdate);
                    editor.apply();

                    // Fetched again because the fragment may have detached between posting and
                    // running.
                    BaseActivity act = (BaseActivity) getActivity();
                    if (act != null) {
                        View actionBarView = act.getSupportActionBar().getCustomView();
                        TextView update = (TextView) actionBarView.findViewById(R.id.actionbar_update);
                        update.setText(lastUpdate);
                    }
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // Reset before the check, so the finishedCount == 0 test below always holds.
        finishedCount = 0;
        // Also needs at least one agency; otherwise the spinner is stopped at once.
        if (ApiHelper.hasNetwork() && agencies.size() > 0 && finishedCount == 0) {
            totalBadge.setVisibility(View.INVISIBLE);
            refreshAgencies();
        } else {
            refreshLayout.setRefreshing(false);
        }
    }
}
