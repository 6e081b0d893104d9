/*
 * Shows the accounts screen, a list with one row per configured agency, themed from the current
 * settings. onCreateView builds the row data from the keys of Norvolix.sites and hands it to
 * AccountsAdapter. A row tap reads the agency name back from the row's text, looks the agency up
 * again and either pushes a LoginFragment for it or explains subscriptions. onResume styles the
 * list dividers and rebuilds the options menu.
 */
package com.norvolix.dashboard;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.norvolix.Norvolix;
import com.norvolix.api.ApiHelper;
import com.norvolix.agency.StockAgency;
import com.norvolix.model.Theme;
import com.norvolix.adapter.AccountsAdapter;
import com.obnomex.norvolix.BaseActivity;
import com.obnomex.norvolix.MainActivity;
import com.obnomex.norvolix.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists one row per entry in Norvolix.sites. Tapping a row opens its login screen, or shows a
 * subscription notice for agencies ApiHelper does not accept.
 */
public class AccountsListFragment extends ListFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.accounts_list_fragment, container, false);

        if (Norvolix.tracker != null) {
            Norvolix.tracker.setScreenName("Accounts");
            Norvolix.tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // The labelled blocks only scope their local variables; nothing breaks out of them.
        views: {
            Theme theme = Norvolix.settings != null && Norvolix.settings.currentTheme != null ? Norvolix.settings.currentTheme : new Theme();

            view.setBackgroundColor(getResources().getColor(theme.backgroundColor));

            View actionBarView = ((BaseActivity)getActivity()).getSupportActionBar().getCustomView();
            TextView title = (TextView)actionBarView.findViewById(R.id.actionbar_title);
            actionBarView.findViewById(R.id.actionbar_update).setVisibility(View.GONE);
            title.setText("Accounts");
        }

        list: {
            int index = 0;
            ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
            // Rows follow the iteration order of the key set of Norvolix.sites; each row map holds
            // the site name under the key "agency", and the adapter receives the list as built.
            for (String siteName : Norvolix.sites.keySet()) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("agency", siteName);
                data.add(index++, map);
            }
            setListAdapter(new AccountsAdapter(getActivity(), data));
        }

        return view;
    }

    @Override
    public void onListItemClick (ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The text shown in the row is the lookup key into Norvolix.sites, so it must match the
        // site name exactly.
        TextView agency = (TextView)v.findViewById(R.id.agency);
        StockAgency stockAgency = Norvolix.sites.get(agency.getText().toString());
        Bundle bundle = new Bundle();
        // The login screen receives the site's own name and looks it up in Norvolix.sites again,
        // so site.name is expected to equal the map key used here.
        bundle.putString("agencyName", stockAgency.site.name);

        if (ApiHelper.accepts(stockAgency)) {
            Fragment f = new LoginFragment();
            f.setArguments(bundle);
            // Replacing the content frame and adding the transaction to the back stack lets Back,
            // or LoginFragment popping the stack after login or logout, return to this list.
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, f);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.addToBackStack(null);
            ft.commit();
        } else {
            ((MainActivity)getActivity()).showAlertDialog("Subscriptions", "Starting version 2.0 all Extra Features are available on subscription, you don't need to buy each agency support " +
                    "individually and you’ll have access to all of them. If you already bought agencies through in app purchases, they will still be available as before.\n\nGo to Settings and " +
                    "Subscriptions Options for details. Choices are: $0.99 / month to $9.99 / year");
        }
    }

    @Override
    public void onResume () {
        // Unlike onCreateView, this uses settings.currentTheme with no fallback, so both must be
        // set before the list resumes.
        ListView listView = getListView();
        // Draws one-pixel dividers in the theme's list border colour.
        listView.setDivider(new ColorDrawable(getResources().getColor(Norvolix.settings.currentTheme.listBorderColor)));
        listView.setDividerHeight(1);
        // Rebuilds the activity's options menu for this screen before the fragment's own resume
        // runs.
        getActivity().invalidateOptionsMenu();
        super.onResume();
    }
}
