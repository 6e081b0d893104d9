/*
 * Checks MainActivity's app-wide screens: the start state, the side-menu drawer and the screen
 * each menu row opens, and the accounts list. It also covers the settings rows with their
 * subscription locks, alarms and theme, purchases that set the subscription's expiry, and the
 * About and Pro pages. Every test starts the app fresh and moves by tapping list rows. The helpers
 * find the visible screen by its "VisibleFragment" tag and read the title from the action bar's
 * custom view. Values set before a second start are checked after it to show they persist.
 */
package com.obnomex.norvolix;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.norvolix.Norvolix;
import com.norvolix.TestSupport;
import com.norvolix.agency.StockAgency;
import com.norvolix.api.ApiHelper;
import com.norvolix.billing.Purchase;
import com.norvolix.billing.PurchaseResult;
import com.norvolix.dashboard.AboutFragment;
import com.norvolix.dashboard.AccountsListFragment;
import com.norvolix.dashboard.DashboardFragment;
import com.norvolix.dashboard.LoginFragment;
import com.norvolix.dashboard.MenuFragment;
import com.norvolix.dashboard.ProAccountFragment;
import com.norvolix.dashboard.SettingsFragment;
import com.norvolix.model.AccountEntry;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start, side menu, accounts list, settings, subscription, About and Pro screens. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    /**
     * Listed in menu-row order: openAll taps row i and expects the screen at index i.
     */
    private static final List<Class<?>> SCREENS = Arrays.asList(DashboardFragment.class, AccountsListFragment.class,
            SettingsFragment.class, AboutFragment.class, ProAccountFragment.class);

    @Test
    public void startSetsUpTheAppAndShowsTheDashboardWithTheMenu() {
        MainActivity a = TestSupport.start();
        // A fresh start uses the dark theme.
        assertEquals("Dark", Norvolix.settings.currentTheme.name);
        assertNotNull(Norvolix.helper);
        assertNotNull(Norvolix.httpClient);
        assertNotNull(Norvolix.tracker);
        assertNotNull(Norvolix.config);
        // Every one of the 19 agencies needs a login url for its login screen to work.
        assertEquals(19, Norvolix.sites.size());
        for (StockAgency agency : Norvolix.sites.values()) {
            assertNotNull(agency.site.name, agency.site.loginUrl);
        }
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("VisibleFragment") instanceof DashboardFragment);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof MenuFragment);
        assertEquals("Dashboard", title(a).getText().toString());
    }

    @Test
    public void sideMenuOpensEachScreenInBothThemesAndRepaints() {
        MainActivity a = TestSupport.start();
        MenuFragment menu = (MenuFragment) a.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // The home item toggles the drawer; slide then runs its animation so the open state can be
        // read.
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        openAll(a, menu);

        // The theme row is locked until a subscription exists, so subscribing comes before row 5
        // switches to the light theme and the menu repaints.
        TestSupport.subscribe(a);
        tap(((SettingsFragment) content(a)).getListView(), 5);
        assertEquals(a.getColor(R.color.light_background), ((ColorDrawable) menu.getListView().getBackground()).getColor());
        openAll(a, menu);
    }

    @Test
    public void accountsListLocksAgenciesUntilSubscribedThenOpensTheirLogin() {
        MainActivity a = TestSupport.start();
        ListView list = TestSupport.show(a, new AccountsListFragment()).getListView();
        // Unsubscribed, all 19 rows show a lock and hide the disclosure, and each name has a logo.
        assertEquals(19, list.getAdapter().getCount());
        for (int i = 0; i < 19; i++) {
            View row = list.getAdapter().getView(i, null, list);
            String name = ((TextView) row.findViewById(R.id.agency)).getText().toString();
            assertNotEquals(name, 0, ApiHelper.getLogoId(name));
            assertNotNull(name, ((ImageView) row.findViewById(R.id.logo)).getDrawable());
            assertEquals(View.VISIBLE, row.findViewById(R.id.lock).getVisibility());
            assertEquals(View.INVISIBLE, row.findViewById(R.id.disclosure).getVisibility());
        }
        // A locked row shows a dialog instead of opening the login screen.
        tap(list, 2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(content(a) instanceof AccountsListFragment);

        AccountEntry dreamstime = new AccountEntry("Dreamstime");
        dreamstime.username = "me";
        dreamstime.password = "secret";
        // A saved account plus a site reload marks that agency as connected.
        Norvolix.helper.saveAccount(dreamstime);
        Norvolix.initSites();
        TestSupport.subscribe(a);
        list = TestSupport.show(a, new AccountsListFragment()).getListView();
        for (int i = 0; i < 19; i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView agency = row.findViewById(R.id.agency);
            assertEquals(View.INVISIBLE, row.findViewById(R.id.lock).getVisibility());
            assertEquals(View.VISIBLE, row.findViewById(R.id.disclosure).getVisibility());
            boolean connected = agency.getText().toString().equals("Dreamstime");
            // Subscribed rows are unlocked, and only the connected agency's name uses the active
            // text color.
            assertEquals(a.getColor(connected ? R.color.dark_text_active : R.color.dark_text_inactive), agency.getCurrentTextColor());
        }
        // Row 2 now opens the login screen for its agency, passing the name as the "agencyName"
        // argument.
        tap(list, 2);
        Fragment login = a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(login instanceof LoginFragment);
        assertEquals("Dreamstime", login.getArguments().getString("agencyName"));
    }

    @Test
    public void settingsNeedASubscriptionForLockedRowsAndAreSavedAndRestored() {
        MainActivity a = TestSupport.start();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
        ListView list = TestSupport.show(a, new SettingsFragment()).getListView();
        // Rows 1, 2 and 5 are locked: each tap shows a new dialog and changes no setting, theme or
        // alarm.
        for (int position : new int[]{1, 2, 5}) {
            Dialog before = ShadowDialog.getLatestDialog();
            tap(list, position);
            assertNotSame(before, ShadowDialog.getLatestDialog());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        assertFalse(Norvolix.settings.wifiNotifications || Norvolix.settings.notifyEachAgency);
        assertEquals("Dark", Norvolix.settings.currentTheme.name);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        TestSupport.subscribe(a);
        list = ((SettingsFragment) content(a)).getListView();
        tap(list, 1);
        assertTrue(Norvolix.settings.wifiNotifications);
        // Wifi notifications schedule a repeating alarm every 30 minutes, 1 800 000 ms.
        assertEquals(30 * 60 * 1000, alarms.getScheduledAlarms().get(0).getIntervalMs());
        // The per-agency row flips its flag on each tap: on, off, then on again.
        tap(list, 2);
        tap(list, 2);
        assertFalse(Norvolix.settings.notifyEachAgency);
        tap(list, 2);
        assertTrue(Norvolix.settings.notifyEachAgency);
        // Turning wifi notifications off also turns off the per-agency ones and cancels the alarm.
        tap(list, 1);
        assertFalse(Norvolix.settings.wifiNotifications || Norvolix.settings.notifyEachAgency);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Both are turned back on so the restart can show they were saved.
        tap(list, 1);
        tap(list, 2);

        // Row 5 picks the light theme and row 4 the dark one, repainting the title and list
        // divider.
        tap(list, 5);
        assertEquals("Light", Norvolix.settings.currentTheme.name);
        assertEquals(a.getColor(R.color.light_navbar_text), title(a).getCurrentTextColor());
        assertEquals(a.getColor(R.color.light_list_border), ((ColorDrawable) list.getDivider()).getColor());
        tap(list, 4);
        assertEquals("Dark", Norvolix.settings.currentTheme.name);
        assertEquals(a.getColor(R.color.dark_navbar_text), title(a).getCurrentTextColor());
        // Rows 7 to 9 each select one earnings mode and clear the other two.
        String[] modes = {"100", "010", "001"};
        for (int i = 0; i < 3; i++) {
            tap(list, 7 + i);
            assertEquals(modes[i], mode());
        }
        // Leaves the light theme and daily mode ("010") set before the restart.
        tap(list, 5);
        tap(list, 8);

        TestSupport.start();
        assertTrue(Norvolix.settings.wifiNotifications && Norvolix.settings.notifyEachAgency);
        assertEquals("010", mode());
        assertEquals("Light", Norvolix.settings.currentTheme.name);
        assertEquals(R.color.light_background, Norvolix.settings.currentTheme.backgroundColor);
    }

    @Test
    public void purchaseStoresTheExpiryBySkuAndAnErrorToasts() {
        MainActivity a = TestSupport.start();
        SettingsFragment settings = TestSupport.show(a, new SettingsFragment());
        // A failed purchase toasts and stores no expiry date.
        settings.onPurchaseFinished(new PurchaseResult(true), new Purchase("com.example.norvolix.subscription.1month2"));
        ShadowLooper.idleMainLooper();
        assertEquals("Unable to buy item!", ShadowToast.getTextOfLatestToast());
        assertFalse(ApiHelper.isSubscribed());
        assertNull(Norvolix.prefs.getString("expirationDate", null));

        // The 1month2 SKU adds one month to today and 1year2 twelve; the expiry is stored as
        // yyyyMMdd.
        int[] months = {1, 12};
        String[] skus = {"1month2", "1year2"};
        for (int i = 0; i < 2; i++) {
            Calendar expiry = Calendar.getInstance();
            expiry.add(Calendar.MONTH, months[i]);
            settings.onPurchaseFinished(new PurchaseResult(false), new Purchase("com.example.norvolix.subscription." + skus[i]));
            assertEquals(ApiHelper.formatDate(expiry.getTime(), "yyyyMMdd"), Norvolix.prefs.getString("expirationDate", null));
            assertTrue(ApiHelper.isSubscribed());
        }
        ListAdapter rows = settings.getListAdapter();
        // With a subscription the locked rows 1, 2 and 5 lose their lock.
        for (int position : new int[]{1, 2, 5}) {
            assertEquals(View.INVISIBLE, rows.getView(position, null, settings.getListView()).findViewById(R.id.lock).getVisibility());
        }

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // An expiry of yesterday no longer counts as subscribed.
        ApiHelper.saveSubscription(ApiHelper.formatDate(yesterday.getTime(), "yyyyMMdd"));
        assertFalse(ApiHelper.isSubscribed());
        // Any other SKU expires today, which still counts
        settings.onPurchaseFinished(new PurchaseResult(false), new Purchase("other"));
        assertTrue(ApiHelper.isSubscribed());
    }

    @Test
    public void aboutShowsVersionAgenciesAndOpensThePrivacyLink() {
        MainActivity a = TestSupport.start();
        View about = TestSupport.show(a, new AboutFragment()).getView();
        assertEquals("Version 2.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        // The supported text is the label, a line break, then the agency names joined with ", " in
        // the site map's key order.
        assertEquals(a.getString(R.string.about_supported) + "\n" + String.join(", ", Norvolix.sites.keySet()),
                ((TextView) about.findViewById(R.id.supported)).getText().toString());
        // The privacy link opens a VIEW intent with an https address.
        about.findViewById(R.id.privacypolicy3).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https", intent.getData().getScheme());
    }

    @Test
    public void proAccountShowsItsTitleAndText() {
        MainActivity a = TestSupport.start();
        View pro = TestSupport.show(a, new ProAccountFragment()).getView();
        assertEquals("Norvolix Pro", title(a).getText().toString());
        assertEquals(a.getString(R.string.pro_account_text), ((TextView) pro.findViewById(R.id.textView1)).getText().toString());
    }

    /** Taps each menu row and checks its screen, with every row of list screens and of the menu drawn. */
    private static void openAll(MainActivity a, MenuFragment menu) {
        ListView list = menu.getListView();
        for (int i = 0; i < SCREENS.size(); i++) {
            tap(list, i);
            Fragment screen = content(a);
            assertEquals(SCREENS.get(i), screen.getClass());
            assertNotNull(screen.getView());
            if (screen instanceof ListFragment) {
                ListView rows = ((ListFragment) screen).getListView();
                for (int r = 0; r < rows.getAdapter().getCount(); r++) {
                    assertNotNull(rows.getAdapter().getView(r, null, rows));
                }
            }
        }
    }

    /** Runs the drawer's slide: nothing draws under Robolectric, so its scroll is stepped here. */
    private static void slide(DrawerLayout drawer) {
        // Ten steps of 100 ms give the drawer one second of scrolling.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer.computeScroll();
        }
        ShadowLooper.idleMainLooper();
    }

    private static void tap(ListView list, int position) {
        // The idle runs the transaction or dialog the click started before the caller checks it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    private static Fragment content(MainActivity a) {
        // The visible screen is looked up by the tag that menu navigation gives it.
        return a.getSupportFragmentManager().findFragmentByTag("VisibleFragment");
    }

    private static TextView title(MainActivity a) {
        return a.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title);
    }

    private static String mode() {
        // Three digits in the order new, daily, monthly, so "010" means daily mode only.
        return (Norvolix.settings.showNewEarnings ? "1" : "0") + (Norvolix.settings.showDailyEarnings ? "1" : "0")
                + (Norvolix.settings.showMonthlyEarnings ? "1" : "0");
    }
}
