/*
 * The entry activity sets up the Norvolix state, schedules the alarm when that setting is on, and
 * puts MenuFragment in the drawer and DashboardFragment in the content frame. The home button
 * toggles the drawer, and the Chart action replaces the content with a chart that depends on what
 * is shown, on the back stack so Back returns to it.
 */
package com.obnomex.norvolix;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.norvolix.Norvolix;
import com.norvolix.dashboard.AgencySalesFragment;
import com.norvolix.dashboard.ChartFragment;
import com.norvolix.dashboard.DashboardFragment;
import com.norvolix.dashboard.MenuFragment;
import com.norvolix.dashboard.PieChartFragment;
import com.obnomex.norvolix.receivers.AlarmManagerBroadcastReceiver;

/**
 * The launcher: sets up the app, shows the side menu beside the content, and the Dashboard in it.
 */
public class MainActivity extends BaseActivity {
    private static final int MENU_CHART = 1;

    private DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Norvolix is set up before super.onCreate so that BaseActivity, which themes the action
        // bar from Norvolix.settings, runs after it.
        Norvolix.getInstance(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawer = findViewById(R.id.drawer_layout);

        Norvolix.alarmReceiver = new AlarmManagerBroadcastReceiver();
        // wifiNotifications is read with no null check, so Norvolix.getInstance must have set
        // Norvolix.settings by now.
        if (Norvolix.settings.wifiNotifications) {
            Norvolix.alarmReceiver.scheduleAlarm(getApplicationContext());
        }

        // On recreation the fragment manager restores the fragments itself, so adding them again
        // would stack duplicates.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.menu_frame, new MenuFragment())
                    .replace(R.id.content_frame, new DashboardFragment(), "VisibleFragment")
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is added once; onPrepareOptionsMenu decides whether it is visible.
        menu.add(Menu.NONE, MENU_CHART, Menu.NONE, "Chart").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * The chart item shows over the Dashboard and over an agency's sales only.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is prepared again when it is invalidated, so the item follows whichever
        // fragment is in the content frame at that time.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        menu.findItem(MENU_CHART).setVisible(current instanceof DashboardFragment || current instanceof AgencySalesFragment);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button acts as the drawer toggle: it closes an open drawer and opens a
            // closed one.
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                showContent();
            } else {
                drawer.openDrawer(GravityCompat.START);
            }
            return true;
        }
        if (item.getItemId() == MENU_CHART) {
            // The pie chart of all agencies, or the bar chart of the agency whose sales are shown
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            Fragment chart = new PieChartFragment();
            if (current instanceof AgencySalesFragment) {
                chart = new ChartFragment();
                // ChartFragment gets the sales fragment's own arguments, so it charts the same
                // agency.
                chart.setArguments(current.getArguments());
            }
            // addToBackStack lets Back bring back the fragment the chart replaced.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, chart, "VisibleFragment")
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showContent() {
        // Only closes the drawer; the content frame is left as it is.
        drawer.closeDrawer(GravityCompat.START);
    }

    public void showAlertDialog(String title, String message) {
        // The OK button has no listener, so pressing it just dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
