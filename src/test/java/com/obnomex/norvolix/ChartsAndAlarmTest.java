/*
 * Drives MainActivity under Robolectric to check three things: which screens show the options-menu
 * chart item, what HTML the pie and bar chart fragments load, and what the periodic balance check
 * fetches, stores and notifies. Each test seeds accounts, earnings or daily balances with the
 * static helpers at the bottom. It then either shows a fragment and reads its WebView's last
 * loaded data, or calls the alarm receiver and reads the posted notifications. Agency pages come
 * from a MockWebServer that answers by request path.
 */
package com.obnomex.norvolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.norvolix.Norvolix;
import com.norvolix.TestSupport;
import com.norvolix.api.ApiHelper;
import com.norvolix.dashboard.AgencySalesFragment;
import com.norvolix.dashboard.ChartFragment;
import com.norvolix.dashboard.DashboardFragment;
import com.norvolix.dashboard.PieChartFragment;
import com.norvolix.dashboard.SettingsFragment;
import com.norvolix.model.AccountEntry;
import com.norvolix.model.ItemData;
import com.obnomex.norvolix.receivers.AlarmManagerBroadcastReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs 12-14: the pie and bar charts behind the chart item, and the background balance check. */
@RunWith(RobolectricTestRunner.class)
public class ChartsAndAlarmTest {
    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Tests that run AsyncTasks inline can leave this override set, and the last test does.
        // Clearing it keeps the next test's tasks on the default executor.
        ShadowPausedAsyncTask.overrideExecutor(null);
        server.shutdown();
    }

    /**
     * Uses nine accounts with balances 10 to 90 in the new-earnings mode. The seven largest appear
     * in descending order, and the two smallest are merged into Others. Then, in daily mode, only
     * the lowest-balance account earns. The test expects that single converted value under Others
     * alone, because its account ranks outside the top seven by balance.
     */
    @Test
    public void chartItemOverDashboardOpensPieOfTopSevenAndOthers() {
        MainActivity activity = TestSupport.start();
        TestSupport.subscribe(activity);
        assertFalse(chartItemVisible(activity)); // over Settings
        String[] names = Norvolix.sites.keySet().toArray(new String[0]);
        for (int i = 0; i < 9; i++) { // balances 10..90, stored in rising order so the chart must sort them
            account(names[i], 10f * (i + 1));
        }
        Norvolix.initSites();
        Norvolix.settings.showNewEarnings = true;
        TestSupport.show(activity, new DashboardFragment());
        assertTrue(chartItemVisible(activity));

        String html = openChart(activity, PieChartFragment.class);
        assertTrue(html.contains("var data = [{ value:90.00, color:'#578eb1', title:'" + names[8] + "'"));
        assertTrue(html.contains("{ value:30.00, color:'#F46D43', title:'" + names[2] + "'"));
        // split yields one piece more than there are matches, hence the - 1. Others is written
        // '{value:' without the space, so only the seven named slices are counted.
        assertEquals(7, html.split("\\{ value:").length - 1);
        assertFalse(html.contains("title:'" + names[1] + "'"));
        // Others is the sum of the two balances left out: 10 + 20 = 30.
        assertTrue(html.contains(", {value: 30.00, color:'#ef5a52', title:'Others'"));

        // Today only the lowest, in euros, earned: "Others" alone, converted
        for (String name : names) {
            // Zeroing every account leaves only the daily 10 set below to chart, and zero slices
            // are expected to be dropped.
            earnings(name, 0f, 0f);
        }
        earnings(names[0], 10f, 0f);
        Norvolix.sites.get(names[0]).site.currency = "EUR";
        Norvolix.settings.showNewEarnings = false;
        Norvolix.settings.showDailyEarnings = true;
        // The expected 10.80 is names[0]'s 10 EUR after conversion.
        assertTrue(html(TestSupport.show(activity, new PieChartFragment())).contains("var data = [{value: 10.80, color:'#ef5a52', title:'Others'"));
    }

    /** Daily and monthly modes, a converted EUR value, no slice for nothing earned, no "Others" under eight. */
    @Test
    public void pieChartFollowsEarningsMode() {
        MainActivity activity = TestSupport.start();
        TestSupport.subscribe(activity);
        // Balances 1, 3 and 2 rank 123RF first, Cutcaster second and Dreamstime third. The
        // expected colours below follow that rank (#578eb1, #74ADD1, #ABD9E9) whichever earnings
        // are charted. For example, Dreamstime keeps #ABD9E9 in both modes.
        account("Dreamstime", 1f);
        account("123RF", 3f);
        account("Cutcaster", 2f);
        Norvolix.initSites();
        earnings("Dreamstime", 5f, 50f);
        earnings("123RF", 10f, 0f);
        earnings("Cutcaster", 0f, 20f);
        // In daily mode 123RF's 10 EUR is expected as 10.80, while Dreamstime's 5 stays 5.00.
        Norvolix.sites.get("123RF").site.currency = "EUR";

        Norvolix.settings.showDailyEarnings = true;
        String daily = html(TestSupport.show(activity, new PieChartFragment()));
        assertTrue(daily.contains("{ value:10.80, color:'#578eb1', title:'123RF'"));
        assertTrue(daily.contains("{ value:5.00, color:'#ABD9E9', title:'Dreamstime'"));
        assertFalse(daily.contains("title:'Cutcaster'"));
        assertFalse(daily.contains("Others"));

        // Daily is turned off before monthly is turned on. 123RF's monthly 0 now drops its slice,
        // and Cutcaster's 20 appears.
        Norvolix.settings.showDailyEarnings = false;
        Norvolix.settings.showMonthlyEarnings = true;
        String monthly = html(TestSupport.show(activity, new PieChartFragment()));
        assertTrue(monthly.contains("{ value:20.00, color:'#74ADD1', title:'Cutcaster'"));
        assertTrue(monthly.contains("{ value:50.00, color:'#ABD9E9', title:'Dreamstime'"));
        assertFalse(monthly.contains("title:'123RF'"));
    }

    /**
     * Over one agency's sales screen, the chart item opens a bar chart of that agency's balance
     * for each day of the current month. The new fragment keeps the agency argument.
     */
    @Test
    public void chartItemOverSalesOpensBarChartOfThisMonthsBalances() {
        MainActivity activity = TestSupport.start();
        TestSupport.subscribe(activity);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null); // the sales screen then loads nothing
        // Dates are stored as yyyyMMdd strings. lastDay is always 28 to 31, so month + lastDay is
        // a full date without padding.
        String month = ApiHelper.formatDate(new Date(), "yyyyMM");
        int lastDay = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
        balance("Cutcaster", month + "01", 10f);
        balance("Cutcaster", month + "03", 47.3f);
        balance("Cutcaster", month + lastDay, 20f);
        balance("Dreamstime", month + "02", 99f);
        AgencySalesFragment sales = new AgencySalesFragment();
        Bundle args = new Bundle();
        args.putString("agencyName", "Cutcaster");
        sales.setArguments(args);
        TestSupport.show(activity, sales);
        assertTrue(chartItemVisible(activity));

        String html = openChart(activity, ChartFragment.class);
        assertEquals("Cutcaster", current(activity).getArguments().getString("agencyName"));
        // There is one value per day from 1 to lastDay: 10 on day 1, 47.30 on day 3, 20 on the
        // last day, and 0.00 for each day without a row, such as day 2. Dreamstime's row is left
        // out.
        StringBuilder values = new StringBuilder("data: [10.00,0.00,47.30");
        for (int day = 4; day < lastDay; day++) {
            values.append(",0.00");
        }
        assertTrue(html, html.contains(values + ",20.00]"));
        // Odd days carry their number and even days an empty label.
        assertTrue(html.contains("labels : [1,'', 3,'', 5,"));
        assertTrue(html.contains("scaleStepWidth: 4.8,")); // ceil(47.3) / 10
    }

    /**
     * The alarm repeats every 30 minutes and targets AlarmManagerBroadcastReceiver. One run on
     * Wi-Fi with notifications on fetches Cutcaster's $12.50, notifies the $2.50 rise over the
     * stored 10, and stores the new balance.
     */
    @Test
    public void alarmEveryHalfHourChecksAgencyOnWifiAndNotifiesNewEarnings() {
        MainActivity activity = TestSupport.start();
        TestSupport.subscribe(activity);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Norvolix.alarmReceiver.scheduleAlarm(app);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(30 * 60 * 1000L, alarm.interval);
        assertEquals(AlarmManagerBroadcastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        account("Cutcaster", 10f);
        Norvolix.initSites();
        serveAgencies();
        TestSupport.wifi();
        Norvolix.settings.wifiNotifications = true;
        // The receiver is called directly instead of waiting for the alarm. The next line polls
        // until the notice appears.
        new AlarmManagerBroadcastReceiver().onReceive(app, new Intent());
        TestSupport.await(() -> notificationTexts().size() == 1);
        assertEquals("[New earnings: $2.50]", notificationTexts().toString());
        assertEquals(12.5f, Norvolix.helper.findSite("Cutcaster").balance, 0.001f);
    }

    @Test
    public void alarmFetchesNothingOffWifiAndNotifiesEachAgencyInSyncMode() throws Exception {
        MainActivity activity = TestSupport.start();
        TestSupport.subscribe(activity);
        account("Cutcaster", 10f);
        account("Vectorstock", 7f);
        account("Photodune", 1240f); // its fetchBalance returns the balance without storing it
        Norvolix.initSites();
        serveAgencies();
        Norvolix.settings.wifiNotifications = true;

        // Robolectric's network is mobile data: the check stops before any request
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new AlarmManagerBroadcastReceiver().onReceive(app, new Intent());
        ShadowPausedAsyncTask.overrideExecutor(null);
        ShadowLooper.idleMainLooper();
        assertEquals(0, server.getRequestCount());

        TestSupport.wifi();
        // With notifyEachAgency, each rise gets its own notice: 12.50 - 10 = 2.50, 9.00 - 7 =
        // 2.00, and 1,250.00 (comma parsed) - 1240 = 10.00.
        Norvolix.settings.notifyEachAgency = true;
        new AlarmManagerBroadcastReceiver().onReceive(app, new Intent());
        TestSupport.await(() -> notificationTexts().size() == 3);
        List<String> texts = notificationTexts();
        assertTrue(texts.toString(), texts.contains("Cutcaster: $2.50") && texts.contains("Vectorstock: $2.00")
                && texts.contains("Photodune: $10.00"));

        // A balance that a failed login cleared: nothing to compare with, no notice
        Norvolix.sites.get("Vectorstock").site.balance = null;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new AlarmManagerBroadcastReceiver().onReceive(app, new Intent());
        // The count stays at three, so this run posts no notice for the cleared balance.
        assertEquals(3, notificationTexts().size());
        assertEquals(9f, Norvolix.sites.get("Vectorstock").site.balance, 0f);
    }

    /**
     * Matches on the path alone, so one server stands in for every agency. Any other path gets a
     * 404.
     */
    private void serveAgencies() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                switch (request.getPath()) {
                    case "/": // both agencies' home page
                        return new MockResponse().setBody("<html><body><a href='/logout/'>Logout</a></body></html>");
                    case "/account/earnings/": // Cutcaster
                        return new MockResponse().setBody("<html><body>Balance: <span id='balance'>$12.50</span></body></html>");
                    case "/account/earnings": // Vectorstock
                        return new MockResponse().setBody("<html><body><span id='balance'>$9.00</span></body></html>");
                    case "/v1/market/private/user/account.json": // Photodune
                        return new MockResponse().setBody("{\"account\":{\"balance\":\"1,250.00\"}}");
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        TestSupport.serve(server);
    }

    /**
     * Fills the shared AccountEntry of an agency listed in Norvolix.sites, then saves it. An
     * unknown name throws NullPointerException.
     */
    private static void account(String name, float balance) {
        AccountEntry entry = Norvolix.sites.get(name).site;
        entry.username = "user";
        entry.password = "secret";
        entry.balance = balance;
        Norvolix.helper.saveAccount(entry);
    }

    /**
     * Changes the in-memory entry only and saves nothing. The tests call it after initSites.
     */
    private static void earnings(String name, float daily, float monthly) {
        Norvolix.sites.get(name).site.dailyEarnings = daily;
        Norvolix.sites.get(name).site.monthlyEarnings = monthly;
    }

    /**
     * Saves one balance row for an agency and a yyyyMMdd day, which the bar chart reads per day.
     */
    private static void balance(String agency, String day, float value) {
        ItemData item = new ItemData();
        item.agency = agency;
        item.date = day;
        item.balance = value;
        Norvolix.helper.saveItemData(item);
    }

    /**
     * Builds a fresh menu and runs create, then prepare, as the framework does before showing it.
     * The chart item has id 1.
     */
    private static boolean chartItemVisible(MainActivity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(1).isVisible();
    }

    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The item must report itself handled. Idling the main looper lets the fragment change it
     * starts complete before the current fragment is checked.
     */
    private static String openChart(MainActivity activity, Class<? extends Fragment> expected) {
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(1)));
        ShadowLooper.idleMainLooper();
        assertEquals(expected, current(activity).getClass());
        return html(current(activity));
    }

    /**
     * The fragment's view must already exist.
     */
    private static String html(Fragment chart) {
        WebView webView = chart.getView().findViewById(R.id.webView);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /**
     * String.valueOf turns a notification without text into the word null instead of failing.
     */
    private List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }
}
