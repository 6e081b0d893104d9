/*
 * Exercises the database helper in a freshly started app. Accounts round-trip through saveAccount
 * and findSite. Per-day balances written by saveItemData feed the daily and monthly earnings kept
 * on the live agency entries. Sales are stored, looked up by agency plus id, replaced, listed by
 * date and cleared. setUp starts the app before every test, and the private helpers build balance
 * rows and sales so each test only states its numbers and dates.
 */
package com.norvolix.api;

import com.norvolix.Norvolix;
import com.norvolix.TestSupport;
import com.norvolix.model.AccountEntry;
import com.norvolix.model.ItemData;
import com.norvolix.model.Sale;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The stored accounts, daily balances with the earnings drawn from them, and sales, in the app's real SQLite. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    /**
     * The helper from Norvolix, taken after each start and shared by the tests and the balance
     * helper.
     */
    private DatabaseHelper db;

    @Before
    public void setUp() {
        // Must run before Norvolix.helper is read on the next line, since that read depends on the
        // app having started.
        TestSupport.start();
        db = Norvolix.helper;
    }

    @Test
    public void accountRoundTripAndUnknownAgency() {
        AccountEntry account = new AccountEntry("Stockfresh");
        account.username = "ann";
        account.password = "secret";
        account.currency = "EUR";
        account.balance = 12.5f;
        account.lastBalance = 10.25f;
        account.lastFetched = 1700000000000L;
        db.saveAccount(account);

        AccountEntry found = db.findSite("Stockfresh");
        assertEquals("ann", found.username);
        assertEquals("secret", found.password);
        assertEquals("EUR", found.currency);
        assertEquals(12.5f, found.balance, 0f);
        assertEquals(10.25f, found.lastBalance, 0f);
        assertEquals(1700000000000L, (long) found.lastFetched);
        // getLastBalance looks up by name only, so a new entry holding just the name still gets
        // the stored 10.25.
        assertEquals(10.25f, db.getLastBalance(new AccountEntry("Stockfresh")), 0f);

        // An unknown name still yields an entry, with the name as given, currency USD and null
        // username, balance and last balance, so callers never get a null entry.
        AccountEntry unknown = db.findSite("Nowhere");
        assertEquals("Nowhere", unknown.name);
        assertEquals("USD", unknown.currency);
        assertNull(unknown.username);
        assertNull(unknown.balance);
        assertNull(db.getLastBalance(unknown));
    }

    @Test
    public void oneBalanceADayAndEarningsFromTheRows() {
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        Calendar twoMonthsAgo = Calendar.getInstance();
        twoMonthsAgo.add(Calendar.MONTH, -2);
        String day = day(today);

        // Two saves for today leave one row: 130 replaces 120. getBalance returns it as the text
        // "130.0", getBalanceAtDate returns it as a float, and a day with no row gives null.
        balance(yesterday, 100f);
        balance(today, 120f);
        balance(today, 130f);
        assertEquals("130.0", db.getBalance("Dreamstime", day));
        assertEquals(130f, db.getBalanceAtDate(new AccountEntry("Dreamstime"), day), 0f);
        assertNull(db.getBalance("Dreamstime", "19990101"));
        // Yesterday is either the first balance of this month or the last one before the 1st: 30 both ways
        assertEarnings(30f, 30f);

        // A balance before the 1st is the month's start unless yesterday was already before it
        balance(twoMonthsAgo, 60f);
        // Daily is today 130 minus yesterday 100, which is 30. Monthly is 130 minus the 60 stored
        // before the 1st, which is 70, unless yesterday already falls in last month; then
        // yesterday's 100 stays the start and monthly is 30 as well.
        float monthly = yesterday.get(Calendar.MONTH) == today.get(Calendar.MONTH) ? 70f : 30f;
        assertEarnings(30f, monthly);
        // Earnings come only from the agency's own rows, so an agency with no balances stays at 0.
        AccountEntry other = Norvolix.sites.get("Bigstockphoto").site;
        assertEquals(0f, other.dailyEarnings, 0f);

        // After a restart the agencies read their accounts through findSite, which computes the same
        TestSupport.start();
        assertEarnings(30f, monthly);
        AccountEntry found = db.findSite("Dreamstime");
        assertEquals(30f, found.dailyEarnings, 0.001f);
        assertEquals(monthly, found.monthlyEarnings, 0.001f);
    }

    @Test
    public void saleLookupReplacementAndClearing() {
        AccountEntry canstock = Norvolix.sites.get("Canstockphoto").site;
        AccountEntry bigstock = Norvolix.sites.get("Bigstockphoto").site;
        // Two agencies each get a sale, so the lookups below can show that ids are scoped per
        // agency.
        db.saveSale(sale(canstock, "42", "Old title", "20240105"));
        db.saveSale(sale(bigstock, "7", "Other agency", "20240105"));

        // findSale matches on agency and id, so a probe with only an id finds the full stored
        // sale.
        Sale found = db.findSale(sale(canstock, "42", null, null));
        assertEquals("Old title", found.getTitle());
        assertEquals("20240105", found.getDate());
        assertEquals("1.50", found.getPrice());
        assertEquals("http://img.example/42.jpg", found.getThumbnail());
        // The relative url "sale/42" comes back resolved against the agency's homeUrl.
        assertEquals(canstock.homeUrl + "sale/42", found.getUrl());
        // A probe with title and date but no id finds nothing, and the same id under another
        // agency finds nothing either.
        assertNull(db.findSale(sale(canstock, null, "Old title", "20240105")));
        assertNull(db.findSale(sale(bigstock, "42", null, null)));

        // The same id replaces the stored sale (a parsed sale taking its place)
        db.saveSale(sale(canstock, "42", "New title", "20240106"));
        // Still one row for the agency after the re-save, and it now holds the new title and date.
        assertEquals(1, db.loadSales("Canstockphoto").size());
        assertEquals("New title", db.findSale(sale(canstock, "42", null, null)).getTitle());
        db.saveSale(sale(canstock, "43", "Second", "20240106"));

        // findSales filters on both date and agency; moving sale 42 to 20240106 leaves nothing on
        // 20240105.
        assertEquals(2, db.findSales("20240106", "Canstockphoto").size());
        assertTrue(db.findSales("20240105", "Canstockphoto").isEmpty());
        // clearSales drops only the named agency's sales; the other agency keeps its one sale.
        db.clearSales("Canstockphoto");
        assertTrue(db.loadSales("Canstockphoto").isEmpty());
        assertEquals(1, db.loadSales("Bigstockphoto").size());
    }

    @Test
    public void saleResolvesUrlsAndCompactsDates() {
        AccountEntry canstock = Norvolix.sites.get("Canstockphoto").site;
        Sale sale = new Sale(canstock);
        // A relative url resolves against the agency's site, and a protocol-relative thumbnail
        // gets http.
        sale.setUrl("photo/1");
        sale.setThumbnail("//cdn.example/t.jpg");
        assertEquals("https://www.canstockphoto.com/photo/1", sale.getUrl());
        assertEquals("http://cdn.example/t.jpg", sale.getThumbnail());
        sale.setUrl("https://other.example/p");
        assertEquals("https://other.example/p", sale.getUrl());

        // setDate trims the text and drops the dashes of a yyyy-MM-dd date, keeps an already
        // compact date, and keeps unparseable text unchanged.
        sale.setDate(" 2024-03-05 ");
        assertEquals("20240305", sale.getDate());
        sale.setDate("20240306");
        assertEquals("20240306", sale.getDate());
        sale.setDate("last week");
        assertEquals("last week", sale.getDate());

        // For this agency a date that includes a time of day also compacts to its yyyyMMdd day.
        Sale mostphotos = new Sale(Norvolix.sites.get("Mostphotos").site);
        mostphotos.setDate("2024-12-31 23:59:00");
        assertEquals("20241231", mostphotos.getDate());
    }

    private static String day(Calendar calendar) {
        // The yyyyMMdd key used both for balance rows and for getBalance queries.
        return ApiHelper.formatDate(calendar.getTime(), "yyyyMMdd");
    }

    /**
     * Writes one balance row for the day of the given calendar, always for the agency whose
     * earnings the test checks.
     */
    private void balance(Calendar calendar, float value) {
        ItemData item = new ItemData();
        item.agency = "Dreamstime";
        item.date = day(calendar);
        item.balance = value;
        db.saveItemData(item);
    }

    /**
     * Reads the live entry in Norvolix.sites rather than the database, with a 0.001 tolerance for
     * float subtraction.
     */
    private static void assertEarnings(float daily, float monthly) {
        AccountEntry site = Norvolix.sites.get("Dreamstime").site;
        assertEquals(daily, site.dailyEarnings, 0.001f);
        assertEquals(monthly, site.monthlyEarnings, 0.001f);
    }

    /**
     * Title and date may be null, which lets lookups pass a sale that carries only an id; price,
     * thumbnail and relative url are fixed or derived from the id.
     */
    private static Sale sale(AccountEntry agency, String id, String title, String date) {
        Sale sale = new Sale(agency);
        sale.setId(id);
        sale.setTitle(title);
        sale.setDate(date);
        sale.setPrice("1.50");
        sale.setThumbnail("http://img.example/" + id + ".jpg");
        sale.setUrl("sale/" + id);
        return sale;
    }
}
