/*
 * Drives the login screen, the Dashboard, an agency's sales list and the sale preview inside a
 * started MainActivity, with the agencies' requests answered by a MockWebServer. Each test
 * registers response bodies by path in routes, and the dispatcher serves a copy of the matching
 * body or a 404. The latch hold can freeze one balance request, so a test can watch the Dashboard
 * while one agency is still busy. Accounts are saved and the site list reloaded before a screen
 * opens, and TestSupport.await polls until background work shows its effect. tearDown releases the
 * latch before shutting the server.
 */
package com.norvolix.dashboard;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norvolix.Norvolix;
import com.norvolix.TestSupport;
import com.norvolix.agency.StockAgency;
import com.norvolix.api.ApiHelper;
import com.norvolix.model.AccountEntry;
import com.obnomex.norvolix.MainActivity;
import com.obnomex.norvolix.R;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4-7: login / logout, the Dashboard, an agency's sales and the sale preview, against one agency on MockWebServer. */
@RunWith(RobolectricTestRunner.class)
public class AgencyScreensTest {
    /**
     * The token agency's account call; its answer decides whether login succeeds and carries the
     * balance.
     */
    private static final String PD_ACCOUNT = "/v1/market/private/user/account.json";
    private final MockWebServer server = new MockWebServer();
    /**
     * A concurrent map, because the dispatcher reads it on server threads while the test thread
     * adds or replaces routes mid-test.
     */
    private final Map<String, Buffer> routes = new ConcurrentHashMap<>();
    /**
     * Volatile because a test swaps in a new latch that the dispatcher thread must see; a count of
     * 0 means requests never wait.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = TestSupport.start();
        TestSupport.subscribe(activity);
        TestSupport.wifi();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/account/earnings")) { // Vectorstock's balance waits for the test
                    try {
                        // The 10-second cap lets a request go on even if a test never counts down.
                        hold.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that catching InterruptedException clears.
                        Thread.currentThread().interrupt();
                    }
                }
                Buffer body = routes.get(request.getPath());
                // The clone matters because reading a Buffer consumes it; without it a second
                // request to the same path would get an empty body.
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body.clone());
            }
        });
        server.start();
        TestSupport.serve(server);
    }

    @After
    public void tearDown() throws Exception {
        // Released first, because a dispatcher thread still blocked in await could otherwise hold
        // up the shutdown.
        hold.countDown();
        server.shutdown();
    }

    private void route(String path, String body) {
        routes.put(path, new Buffer().writeUtf8(body));
    }

    /** Cutcaster: the home page lacks "Logout" (so the form is posted), the login answer has it when ok. */
    private void cutcaster(boolean loginOk) {
        route("/", "<a href='/login/'>Sign in</a>");
        route("/login/", loginOk ? "<a href='/logout/'>Logout</a>" : "Wrong password");
        // A euro balance written with a decimal comma; the tests expect it stored as 12.5.
        route("/account/earnings/", "<span id='balance'>€12,50</span>");
    }

    /**
     * Reloads the sites after saving, so Norvolix.sites and activeSites hold the new credentials
     * before any screen reads them.
     */
    private static void account(String name, String user, String password, String currency) {
        AccountEntry entry = new AccountEntry(name);
        entry.username = user;
        entry.password = password;
        entry.currency = currency;
        Norvolix.helper.saveAccount(entry);
        Norvolix.initSites();
    }

    /**
     * A real encoded PNG of the given size, so the preview can decode it and the tests can check
     * its scaling.
     */
    private static Buffer png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return new Buffer().write(out.toByteArray());
    }

    /**
     * The fragment in the content frame, which is where login and sales screens are placed.
     */
    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** As AccountsListFragment does: the login screen onto the back stack. */
    private LoginFragment openLogin(String agency) {
        Bundle args = new Bundle();
        args.putString("agencyName", agency);
        LoginFragment login = new LoginFragment();
        login.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, login).addToBackStack(null).commit();
        // Idling runs the commit, so the login view exists before the caller reads it.
        ShadowLooper.idleMainLooper();
        return login;
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row from the adapter, so its text reflects the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static void tap(ListView list, int position) {
        // Uses the position as the id too; the idle then runs whatever transaction the click
        // started.
        list.performItemClick(row(list, position), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** A tap on the only Dashboard row, then the sales task. */
    private AgencySalesFragment openSales() {
        tap(TestSupport.show(activity, new DashboardFragment()).getListView(), 0);
        AgencySalesFragment sales = (AgencySalesFragment) current();
        // The adapter is set only once the background sales load finishes, so waiting for it means
        // the rows are ready.
        TestSupport.await(() -> sales.getListAdapter() != null);
        return sales;
    }

    /**
     * Opens the sales screen directly, without going through the Dashboard.
     */
    private void showSales(String agency) {
        Bundle args = new Bundle();
        args.putString("agencyName", agency);
        AgencySalesFragment sales = new AgencySalesFragment();
        sales.setArguments(args);
        TestSupport.show(activity, sales);
    }

    @Test
    public void formLoginSavesAccountReloadsSitesFetchesBalanceAndPops() throws Exception {
        cutcaster(true);
        LoginFragment login = openLogin("Cutcaster");
        Button button = login.requireView().findViewById(R.id.loginButton);
        assertEquals("Login", button.getText().toString());
        ((EditText) login.requireView().findViewById(R.id.username)).setText("ann");
        ((EditText) login.requireView().findViewById(R.id.password)).setText("secret");
        StockAgency cutcaster = Norvolix.sites.get("Cutcaster");
        OkHttpClient client = cutcaster.client;
        // The first attempt uses an offline client, so it fails with the timeout toast and nothing
        // is saved, leaving the username null.
        cutcaster.client = TestSupport.offline(client);
        button.performClick();
        TestSupport.await(() -> ShadowToast.showedToast("Network timeout!"));
        assertNull(cutcaster.site.username);
        cutcaster.client = client;
        button.performClick(); // logs in again, not out
        // A successful login saves the account, reloads the sites, fetches the balance and pops
        // back to Settings.
        TestSupport.await(() -> current() instanceof SettingsFragment);

        AccountEntry saved = Norvolix.helper.findSite("Cutcaster");
        assertEquals("ann", saved.username);
        assertEquals("secret", saved.password);
        // 12.5 is the earnings page's "€12,50" with its comma read as the decimal point.
        assertEquals(12.5f, saved.balance, 0.001f);
        assertTrue(Norvolix.activeSites.stream().anyMatch(a -> a.name.equals("Cutcaster")));
        // The offline attempt reached no server, so the first recorded request is the home page
        // GET. It lacks "Logout", so a form POST with the login and password follows, and then the
        // earnings fetch.
        assertEquals("GET /", server.takeRequest().getRequestLine().replace(" HTTP/1.1", ""));
        RecordedRequest post = server.takeRequest();
        assertEquals("POST /login/", post.getRequestLine().replace(" HTTP/1.1", ""));
        assertTrue(post.getBody().readUtf8().startsWith("login=ann&password=secret&"));
        assertEquals("/account/earnings/", server.takeRequest().getPath());
    }

    @Test
    public void tokenLoginIgnoresEmptyFieldFailsWithToastAndLogoutClears() throws Exception {
        route(PD_ACCOUNT, "{\"error\":\"unauthorized\"}");
        route("/sign_out", "");
        LoginFragment login = openLogin("Photodune");
        Button button = login.requireView().findViewById(R.id.loginButton);
        EditText token = login.requireView().findViewById(R.id.password);
        // The token field is plain text rather than a password field.
        assertEquals(InputType.TYPE_CLASS_TEXT, token.getInputType());
        ((EditText) login.requireView().findViewById(R.id.username)).setText("ann");
        // With the token field empty the click sends nothing and the login screen stays.
        button.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, server.getRequestCount());
        assertSame(login, current());

        token.setText("bad");
        button.performClick();
        TestSupport.await(() -> ShadowToast.showedToast("Login failed!"));
        // The token is sent as a Bearer Authorization header.
        assertEquals("Bearer bad", server.takeRequest().getHeader("Authorization"));
        // A failed login leaves both the live entry and the stored account without credentials.
        assertNull(Norvolix.sites.get("Photodune").site.username);
        assertNull(Norvolix.sites.get("Photodune").site.password);
        assertNull(Norvolix.helper.findSite("Photodune").password);
        assertSame(login, current());

        // With a saved account the screen offers Logout with the token filled in.
        account("Photodune", "ann", "tok", "USD");
        login = openLogin("Photodune");
        button = login.requireView().findViewById(R.id.loginButton);
        assertEquals("Logout", button.getText().toString());
        assertEquals("tok", text(login.requireView(), R.id.password));
        // Logout stores empty strings rather than nulls, empties activeSites and requests
        // /sign_out in the background, hence the 5-second wait.
        button.performClick();
        assertEquals("", Norvolix.helper.findSite("Photodune").username);
        assertEquals("", Norvolix.helper.findSite("Photodune").password);
        assertTrue(Norvolix.activeSites.isEmpty());
        assertEquals("/sign_out", server.takeRequest(5, TimeUnit.SECONDS).getPath());
    }

    @Test
    public void dashboardRefreshShowsConvertedBalanceRecordsDayAndTotalBarCyclesModes() {
        cutcaster(true);
        account("Cutcaster", "ann", "secret", "EUR");
        DashboardFragment dashboard = TestSupport.show(activity, new DashboardFragment());
        ListView list = dashboard.getListView();
        View bar = activity.findViewById(R.id.total_bar);
        // No earnings mode is set yet, so a tap on the total bar must not add a toast.
        int toasts = ShadowToast.shownToastCount();
        bar.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("no mode set: the tap does nothing", toasts, ShadowToast.shownToastCount());

        // New-earnings mode makes the badge show the balance with the new-earnings background.
        Norvolix.settings.showNewEarnings = true;
        dashboard.onRefresh();
        StockAgency agency = Norvolix.sites.get("Cutcaster");
        // The refresh is over once lastUpdate is written and the agency has logged out again.
        TestSupport.await(() -> Norvolix.prefs.contains("lastUpdate") && !agency.loggedIn);
        // The day's balance is stored in the account's own currency, 12.5, while the rows show
        // $13.50, the same 1.08 factor the sale prices below show.
        assertEquals("12.5", Norvolix.helper.getBalance("Cutcaster", ApiHelper.formatDate(new Date(), "yyyyMMdd")));
        View row = row(list, 0);
        assertEquals("Cutcaster", text(row, R.id.agency));
        assertEquals("$13.50", text(row, R.id.balance));
        assertEquals("13.50", text(row, R.id.badge));
        assertEquals("$13.50", text(activity.findViewById(R.id.content_frame), R.id.total));
        assertEquals(R.drawable.badge_new, shadowOf(row.findViewById(R.id.badge).getBackground()).getCreatedFromResId());

        String[] messages = {"Daily Earnings (approximate)", "Monthly Earnings (approximate)", "New earnings"};
        String[] keys = {"enableSound", "enableVibrate", "enableAlerts"};
        int[] badges = {R.drawable.badge_daily, R.drawable.badge_monthly, R.drawable.badge_new};
        // Each tap moves to the next mode (daily, monthly, new), toasts its name, leaves only the
        // matching pref key true and swaps the badge background.
        for (int i = 0; i < 3; i++) {
            bar.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
            for (String key : keys) {
                assertEquals(key, key.equals(keys[i]), Norvolix.prefs.getBoolean(key, false));
            }
            assertEquals(badges[i], shadowOf(row(list, 0).findViewById(R.id.badge).getBackground()).getCreatedFromResId());
        }
    }

    /** "lastUpdate" waits for the last agency; each refresh thread then ends. */
    @Test
    public void dashboardRefreshEndsWhenEveryAgencyIsDone() {
        cutcaster(true);
        route("/login", "Logout");
        // Routes for the second agency, whose earnings request waits on the latch.
        route("/account/earnings", "<span id='balance'>$9.00</span>");
        account("Cutcaster", "ann", "secret", "USD");
        account("Vectorstock", "ann", "secret", "USD");
        // Count 1 holds the second agency's balance request until the test releases it.
        hold = new CountDownLatch(1);
        TestSupport.show(activity, new DashboardFragment()).onRefresh();
        // The first agency is done, yet lastUpdate must be absent because the second is still
        // waiting.
        TestSupport.await(() -> !Norvolix.sites.get("Cutcaster").loggedIn);
        ShadowLooper.idleMainLooper();
        assertFalse(Norvolix.prefs.contains("lastUpdate"));

        hold.countDown();
        TestSupport.await(() -> Norvolix.prefs.contains("lastUpdate"));
        assertEquals(9f, Norvolix.sites.get("Vectorstock").site.balance, 0f);
        // Then no live thread may still be running DashboardFragment code, showing that every
        // refresh thread has ended.
        TestSupport.await(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().equals(DashboardFragment.class.getName())));
    }

    @Test
    public void dashboardRowOpensSalesNewestFirstWithEuroPricesConverted() {
        cutcaster(true);
        // The table holds a header row, a row with an empty date and two dated rows out of order.
        route("/account/sales/", "<table id='sales'><tr><th>Date</th><th>Title</th></tr>"
                + "<tr><td>2024-03-01</td><td><a href='https://www.cutcaster.com/photo/1'>Harbor</a></td><td>101</td><td>1.50</td></tr>"
                + "<tr><td></td><td><a href='https://www.cutcaster.com/photo/3'>Undated</a></td><td>103</td><td>2.00</td></tr>"
                + "<tr><td>2024-03-05</td><td><a href='https://www.cutcaster.com/photo/2'>Sunset</a></td><td>102</td><td>10.00</td></tr></table>");
        account("Cutcaster", "ann", "secret", "EUR");
        ListView list = openSales().getListView();
        // Three rows, so the header is not a sale; the undated row sorts last and the dated ones
        // come newest first.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Undated", text(row(list, 2), R.id.imageName));
        // Dates show as dd MMM yyyy, and euro prices are converted: 10.00 becomes $10.80 and 1.50
        // becomes $1.62.
        String[][] expected = {{"Sunset", "05 Mar 2024", "$10.80"}, {"Harbor", "01 Mar 2024", "$1.62"}};
        for (int i = 0; i < 2; i++) {
            View row = row(list, i);
            assertEquals(expected[i][0], text(row, R.id.imageName));
            assertEquals(expected[i][1], text(row, R.id.date));
            assertEquals(expected[i][2], text(row, R.id.price));
            assertTrue(row.findViewById(R.id.thumb) instanceof ImageView);
        }
    }

    @Test
    public void salesToastsForNoSalesFailedLoginAndUnsupportedAgency() {
        cutcaster(true);
        // An empty table gives the no-sales toast without any login failure.
        route("/account/sales/", "<table id='sales'></table>");
        account("Cutcaster", "ann", "secret", "USD");
        showSales("Cutcaster");
        TestSupport.await(() -> ShadowToast.showedToast("No recent sales!"));
        assertFalse(ShadowToast.showedToast("Login failed!"));

        // Replacing the login answer makes the next sales load fail at login.
        route("/login/", "Wrong password");
        showSales("Cutcaster");
        TestSupport.await(() -> ShadowToast.showedToast("Login failed!"));

        route("/login", "Logout");
        account("Vectorstock", "ann", "secret", "USD");
        // This agency logs in but offers no sales, which gets its own toast.
        showSales("Vectorstock");
        TestSupport.await(() -> ShadowToast.showedToast("Not supported by the agency!"));
    }

    @Test
    public void saleTapResolvesImageShowsItScaledTo500AndTapDismisses() {
        cutcaster(true);
        route("/account/sales/", "<table id='sales'><tr><td>2024-03-05</td>"
                + "<td><a href='https://www.cutcaster.com/photo/2'>Sunset</a></td><td>102</td><td>10.00</td></tr></table>");
        // The photo page points the preview at a PNG, served here by the same server.
        route("/photo/2", "<html><body><img id='preview' src='http://img.cutcaster.com/p/2.png'></body></html>");
        routes.put("/p/2.png", png(100, 50));
        account("Cutcaster", "ann", "secret", "USD");
        Bitmap shown = preview(openSales().getListView(), true);
        // The 100 by 50 image is scaled up to 500 wide with its ratio kept, giving 500 by 250.
        assertEquals(500, shown.getWidth());
        assertEquals(250, shown.getHeight());
    }

    @Test
    public void tokenAgencySalePreviewUsesThumbnailAndKeepsLargeImages() {
        // The token agency's sales come as JSON, and the preview uses the item's small thumbnail
        // url.
        route(PD_ACCOUNT, "{\"account\":{\"balance\":\"12.50\"}}");
        route("/v3/market/author/sales", "[{amount:'4.00',sold_at:'2024-03-05T10:00:00+10:00',item:{name:'Peak',"
                + "url:'https://photodune.net/item/peak/123',previews:{thumbnail_preview:{"
                + "small_url:'http://127.0.0.1:1/t.png',large_url:'https://photodune.net/l.png'}}}}]");
        routes.put("/t.png", png(600, 100));
        account("Photodune", "ann", "tok", "USD");
        ListView list = openSales().getListView();
        assertEquals("Peak", text(row(list, 0), R.id.imageName));
        Bitmap shown = preview(list, false);
        // At 600 by 100 the image is already wider than 500 and keeps its size, so only smaller
        // images are scaled up.
        assertEquals(600, shown.getWidth());
        assertEquals(100, shown.getHeight());
    }

    /** Taps the first sale, waits for the dialog and returns its image; dismisses it with a tap when asked. */
    private Bitmap preview(ListView list, boolean dismiss) {
        FragmentManager fm = activity.getSupportFragmentManager();
        tap(list, 0);
        // The dialog is added under the tag "loading"; the idle then lets its image be set.
        TestSupport.await(() -> fm.findFragmentByTag("loading") != null);
        ShadowLooper.idleMainLooper();
        ImageDialogFragment dialog = (ImageDialogFragment) fm.findFragmentByTag("loading");
        ImageView image = dialog.requireDialog().findViewById(R.id.image);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        if (dismiss) {
            // A tap on the image dismisses the dialog, which removes the tagged fragment.
            image.performClick();
            ShadowLooper.idleMainLooper();
            assertNull(fm.findFragmentByTag("loading"));
        }
        return bitmap;
    }
}
