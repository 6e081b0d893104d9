/*
 * Side menu with five fixed entries that swaps the main content fragment when one is tapped.
 * onCreate fills a MenuAdapter with Toggle items. onCreateView registers a local broadcast
 * receiver for "refreshmenu" that repaints the list with the current theme, and onDestroyView
 * unregisters it. onResume themes the list and stores the host MainActivity, which onListItemClick
 * then uses to replace the content frame and call showContent.
 */
package com.norvolix.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.norvolix.Norvolix;
import com.norvolix.model.Toggle;
import com.norvolix.adapter.MenuAdapter;
import com.obnomex.norvolix.MainActivity;
import com.obnomex.norvolix.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MenuFragment extends ListFragment {

    private BroadcastReceiver refreshReceiver;
    /**
     * Set in onResume, so clicks rely on onResume having run first.
     */
    private MainActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize the adapter
        ArrayAdapter<Toggle> adapter = new MenuAdapter(getActivity());
        // The add order fixes the positions that onListItemClick switches on, so adding, removing
        // or reordering entries means changing that switch to match.
        adapter.add(new Toggle("Dashboard"));
        adapter.add(new Toggle("Accounts"));
        adapter.add(new Toggle("Settings"));
        adapter.add(new Toggle("About"));
        adapter.add(new Toggle("Norvolix Pro Account"));

        // assign the list adaptor
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.list, null);

        // Repaints with the current theme, so Norvolix.settings.currentTheme must be set when
        // the broadcast arrives.
        refreshReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("Norvolix", "Refresh............................");

                getListView().setBackgroundColor(getResources().getColor(Norvolix.settings.currentTheme.backgroundColor));
                getListView().setDivider(new ColorDrawable(getResources().getColor(Norvolix.settings.currentTheme.listBorderColor)));
                getListView().setDividerHeight(1);

                ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
            }
        };

        // onDestroyView passes the same receiver field, so this exact instance is the one removed there.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter("refreshmenu"));

        return view;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);

        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {

        Fragment fragment = null;

        // Positions 0 to 4 match the five entries; any other position leaves fragment null.
        switch (position) {
            case 0:
                fragment = new DashboardFragment();
                break;
            case 1:
                fragment = new AccountsListFragment();
                break;
            case 2:
                fragment = new SettingsFragment();
                break;
            case 3:
                fragment = new AboutFragment();
                break;
            case 4:
                fragment = new ProAccountFragment();
                break;
        }

        // update the main content by replacing fragments
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // Uses the same "VisibleFragment" tag as DashboardFragment. Nothing is added to the back
        // stack, so Back does not return to the previous screen.
        transaction.replace(R.id.content_frame, fragment, "VisibleFragment");
        transaction.commit();

        activity.showContent();

    }

    @Override
    public void onResume() {
        // Requires Norvolix.settings and its currentTheme to be set.
        getListView().setDivider(new ColorDrawable(getResources().getColor(Norvolix.settings.currentTheme.listBorderColor)));
        getListView().setDividerHeight(1);
        getListView().setBackgroundColor(getResources().getColor(Norvolix.settings.currentTheme.backgroundColor));

        activity = (MainActivity) getActivity();

        super.onResume();
    }
}
