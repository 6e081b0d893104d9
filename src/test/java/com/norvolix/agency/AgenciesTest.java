/*
 * Integration tests drive each connector in Norvolix.sites against one MockWebServer, which
 * TestSupport.serve points them at. The dispatcher answers from the pages map and records the
 * latest request per path in seen, so tests can inspect posted bodies and headers. check resets
 * the fixtures and the posted flag, loads one connector's pages, then calls login, fetchBalance,
 * fetchItems and resolveImageUrl in that order, because the later calls use the session that login
 * set up. Further tests cover the login-token rule, balance parsing from JSON paths and XPath,
 * connectors with no network or a broken reply, and one connector's monthly refresh window.
 */
package com.norvolix.agency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvolix.Norvolix;
import com.norvolix.TestSupport;
import com.norvolix.api.ApiHelper;
import com.norvolix.model.Sale;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The 19 connectors against one MockWebServer: each logs in, reads its balance, its recent sales
 * and a sale's image URL from pages in the shapes its code reads; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AgenciesTest {
    /**
     * The balance page most HTML connectors read; "$12.34" shows the currency sign is stripped
     * before the value is parsed as 12.34.
     */
    private static final String BAL = "<span id='balance'>$12.34</span>";
    /**
     * The preview src is protocol-relative; resolveImageUrl must return it with an http: scheme,
     * which is IMG.
     */
    private static final String PV = "<img id='preview' src='//img.example/big.jpg'>";
    private static final String IMG = "http://img.example/big.jpg";
    /**
     * Sales dates are stored as yyyyMMdd, so a row labelled "today" must come out as this value.
     */
    private static final String TODAY = ApiHelper.formatDate(new Date(), "yyyyMMdd");

    private final MockWebServer server = new MockWebServer();
    /** Agency pages by "POST /path", "/path?query", "/path", or "after /path" (once a form was posted). */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Keyed by path without its query; a later request to the same path replaces the earlier one.
     */
    private final Map<String, RecordedRequest> seen = new ConcurrentHashMap<>();
    /**
     * Volatile because dispatch runs on the server's thread while check clears the flag on the
     * test thread.
     */
    private volatile boolean posted;

    @Before
    public void setUp() throws Exception {
        TestSupport.start();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // The query is dropped so most fixtures can be keyed by plain path.
                String path = r.getPath().split("\\?")[0];
                seen.put(path, r);
                String body = pages.get(r.getMethod() + " " + path);
                // Once any POST arrives the flag stays set until check clears it, so "after" pages
                // can stand in for what a site shows once logged in.
                posted |= "POST".equals(r.getMethod());
                // Lookup order is method plus path, then the "after" page, then the full path with
                // its query, then the bare path, and the first hit wins. For example, once the
                // login form is posted, a GET of "/" is answered by "after /".
                if (body == null && posted) body = pages.get("after " + path);
                if (body == null) body = pages.get(r.getPath());
                if (body == null) body = pages.get(path);
                // A request the fixtures do not cover gets a 404, so the connector sees an error
                // status, not an empty page.
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        server.start();
        TestSupport.serve(server);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Serves the pages, logs in, checks the balance, and returns the sales; the first one and its image URL must match. */
    private List<Sale> check(String name, float balance, String first, String... kv) throws Exception {
        // Clearing pages and posted keeps one connector's fixtures and login state from leaking
        // into the next check.
        pages.clear();
        posted = false;
        // kv alternates keys and bodies; an odd count would throw ArrayIndexOutOfBoundsException
        // on the missing body.
        for (int i = 0; i < kv.length; i += 2) pages.put(kv[i], kv[i + 1]);
        StockAgency agency = Norvolix.sites.get(name);
        agency.site.username = "u";
        agency.site.password = "p";
        assertTrue(name, agency.login());
        // The expected value is boxed so assertEquals compares objects, and a null balance fails
        // the assertion rather than throwing on unboxing.
        assertEquals(name, (Float) balance, agency.fetchBalance());
        List<Sale> sales = agency.fetchItems(false);
        // A null first skips the sale check, for connectors whose fixtures serve no sales page.
        if (first == null) return sales;
        Sale s = sales.get(0);
        // All six fields are joined with "|" so a mismatch shows every field at once; a missing
        // field prints as "null", as in a row with no thumbnail.
        assertEquals(name, first, s.getTitle() + "|" + s.getDate() + "|" + s.getPrice() + "|" + s.getUrl() + "|"
                + s.getThumbnail() + "|" + agency.resolveImageUrl(s.getUrl()));
        return sales;
    }

    /** The agency, signed in as "u" / "p", with every request failing as it does with no network. */
    private static StockAgency offline(String name) {
        StockAgency agency = Norvolix.sites.get(name);
        // The client is replaced on the shared connector object, so every later request from this
        // connector in the test fails too.
        agency.client = TestSupport.offline(agency.client);
        agency.site.username = "u";
        agency.site.password = "p";
        return agency;
    }

    /** A sales table: td1 date, td2 linked name, td3 id, td4 price (Depositphotos, Cutcaster, Fineartamerica). */
    private static String rows(int n) {
        // Row i links to p/i with the name "Item i", id i and price $0.10, dated 2024-05-01, so
        // the first sale reads "Item 1|20240501|$0.10".
        StringBuilder b = new StringBuilder("<table id='sales'>");
        for (int i = 1; i <= n; i++) {
            b.append("<tr><td>2024-05-01</td><td><a href='p/").append(i).append("'>Item ").append(i)
                    .append("</a></td><td>").append(i).append("</td><td>$0.10</td></tr>");
        }
        return b.append("</table>").toString();
    }

    @Test
    public void htmlScrapersLogInAndReadBalanceSalesAndImages() throws Exception {
        // Yesterday's date, which the second row's "Yesterday" label must become.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        // The home page hides the token inside a script, and the login post must send it back as
        // securitycheck=abc1.
        List<Sale> sales = check("Dreamstime", 12.34f, "Sun|" + TODAY + "|$0.50|https://www.dreamstime.com/photo-7|null|" + IMG,
                "/", "var x = {securitycheck\": \"abc1\"};", "POST /login.php", "Logout", "/account", BAL,
                "/account_sales", "<div id='accountTop'><div class='account-list'>"
                        + "<div class='account-list__item'><span class='id'>7</span><a class='title' href='photo-7'>Sun</a><span class='price'>$0.50</span></div>"
                        + "<div class='account-list__date'>today</div>"
                        + "<div class='account-list__item'><span class='id'>8</span><a class='title' href='photo-8'>Moon</a><span class='price'>$0.40</span></div>"
                        + "<div class='account-list__date'>Yesterday</div></div></div>",
                "/photo-7", PV);
        assertEquals("Moon " + ApiHelper.formatDate(c.getTime(), "yyyyMMdd"), sales.get(1).getTitle() + " " + sales.get(1).getDate());
        assertTrue(seen.get("/login.php").getBody().readUtf8().contains("securitycheck=abc1"));

        // One JSON answers the login command and the earnings-link command; the link then opens the account.
        check("Depositphotos", 12.34f, "Item 1|20240501|$0.10|https://depositphotos.com/p/1|null|" + IMG,
                "/", "{\"sessionid\":\"s1\",\"type\":\"success\",\"url\":\"earnings-login\"}", "/earnings-login", "Logout",
                "/balance.html", BAL, "/sales.html", "<script>s.src='js/a.js'</script>", "/earnings.html", rows(1), "/p/1", PV);
        // The sales page only names a script, so finding its path in seen shows the connector
        // fetched that script before reading the earnings table.
        assertTrue(seen.containsKey("/js/a.js"));

        // The title comes from the second cell, the link from the third and the price from the
        // bold fifth cell; the thumbnail is read from the sale page.
        check("Bigstockphoto", 12.34f, "Tree|20240501|$1.00|https://www.bigstockphoto.com/sale/1|http://t.example/b.jpg|" + IMG,
                "/login/", "<input name='token' value='k'>", "POST /login/", "Logout", "/account/earnings/", BAL,
                "/account/sales/", "<table id='sales'><tr><td>2024-05-01</td><td>Tree</td><td><a href='sale/1'>x</a></td><td></td><td><b>$1.00</b></td></tr></table>",
                "/sale/1", "<img id='thumb' src='//t.example/b.jpg'>" + PV);

        // The title is the page heading without "Stock Photo", which leaves the trailing space in
        // "Boat ".
        check("Canstockphoto", 12.34f, "Boat |20240501|$0.25|https://www.canstockphoto.com/item/5|http://t.example/c.jpg|" + IMG,
                "/login/", "<input name='csrfmiddlewaretoken' value='k'>", "POST /login/", "Logout", "/account/earnings/", BAL,
                "/account/sales/", "<table id='sales'><tr><td>2024-05-01</td><td><a href='item/5'><img src='//t.example/c.jpg'></a></td><td>ID 5</td><td>$0.25</td></tr></table>",
                "/item/5", "<h1>Boat Stock Photo</h1>" + PV);
        // The saved id is the digits of the "ID 5" cell.
        assertEquals("5", Norvolix.helper.loadSales("Canstockphoto").get(0).getId());

        // Stockfresh posts the form, then checks the home page again.
        check("Stockfresh", 12.34f, "Leaf|20240501|$0.80|https://stockfresh.com/image/7|http://t.example/s.jpg|" + IMG,
                "POST /login", "", "after /", "Logout", "/account/earnings", BAL,
                "/account/downloads", "<table id='sales'><tr><td><a href='dl/1'>d</a></td><td>2024-05-01</td></tr></table>",
                "/dl/1", "<div id='contents'><div>a</div><div>b</div><div><div><table><tr><td>Leaf</td><td><a href='image/7'>x</a></td><td>$0.80</td><td>7</td></tr></table></div></div></div>",
                "/image/7", "<img id='thumb' src='//t.example/s.jpg'>" + PV);

        // The row has no price cell, so the price is null. The sale URL is rebuilt as an
        // index2.php query from id 9, which is why the preview is served at /index2.php.
        check("Panthermedia", 12.34f, "Fox|20240501|null|https://www.panthermedia.net/index2.php?page=image_preview.php&image=9|http://t.example/p.jpg|" + IMG,
                "POST /login", "Logout", "/account/earnings", BAL,
                "/account/sales", "<table id='sales'><tr><td>2024-05-01</td><td><a href='photo/9'><img src='//t.example/p.jpg'></a></td><td>9</td></tr></table>",
                "/photo/9", "<h1>Fox</h1>", "/index2.php", PV);

        // Colourbox: the id comes from the still unset URL, so the title is read from /preview/null-.jpg.
        check("Colourbox", 1234.5f, "Lake|20240501|$1.00|https://www.colourbox.com/preview/null-.jpg|null|" + IMG,
                "/login", "<input id='authState' value='a'>", "POST /login", "Log out",
                "/account/supplier/balance", "{\"data\":{\"balance\":\"1,234.50\"}}",
                "/account/supplier/downloads", "{\"downloads\":{\"2024-05-01\":{\"downloads\":1},\"2024-05-02\":{\"downloads\":0}}}",
                "//account/supplier/downloadoverview/date/2024-05-01", "<table id='downloads'><tr><td>Row</td><td>$1.00</td></tr></table>",
                "/preview/null-.jpg", "<table><tr><td>Lake</td></tr></table>" + PV);
        // The downloads JSON must be requested as an XMLHttpRequest.
        assertEquals("XMLHttpRequest", seen.get("/account/supplier/downloads").getHeader("X-Requested-With"));
        // Today is stored by the first fetch, yet read from the site again by the next one.
        String today = ApiHelper.formatDate(new Date(), "yyyy-MM-dd");
        // Only dates whose download count is non-zero get their overview page fetched; the keys
        // begin with two slashes because that is the path the connector requests.
        pages.put("/account/supplier/downloads", "{\"downloads\":{\"" + today + "\":{\"downloads\":1}}}");
        pages.put("//account/supplier/downloadoverview/date/" + today, "<table id='downloads'><tr><td>Row</td><td>$2.00</td></tr></table>");
        Norvolix.sites.get("Colourbox").fetchItems(false);
        // The stored $2.00 row would win if today were not read again; the $3.00 answer proves it
        // is.
        pages.put("//account/supplier/downloadoverview/date/" + today, "<table id='downloads'><tr><td>Row</td><td>$3.00</td></tr></table>");
        assertEquals("$3.00", Norvolix.sites.get("Colourbox").fetchItems(false).get(0).getPrice());
        pages.put("/account/supplier/downloads", "{\"downloads\":{}}");
        // An empty downloads map gives no sales.
        assertTrue(Norvolix.sites.get("Colourbox").fetchItems(false).isEmpty());

        // 30 rows: Cutcaster returns 25 and saves all 30; Fineartamerica stops at 25 and saves none.
        assertEquals(25, check("Cutcaster", 12.34f, "Item 1|20240501|$0.10|https://www.cutcaster.com/p/1|null|" + IMG,
                "POST /login/", "Logout", "/account/earnings/", BAL, "/account/sales/", rows(30), "/p/1", PV).size());
        // loadSales reads back what fetchItems stored, so 30 here against 25 returned shows the
        // cap applies only to the return value.
        assertEquals(30, Norvolix.helper.loadSales("Cutcaster").size());
        assertEquals(25, check("Fineartamerica", 12.34f, "Item 1|20240501|$0.10|https://fineartamerica.com/p/1|null|" + IMG,
                "POST /loginartist.php", "Logout", "/controlpanel/earnings.php", BAL, "/controlpanel/sales.php", rows(30), "/p/1", PV).size());
        assertTrue(Norvolix.helper.loadSales("Fineartamerica").isEmpty());

        // Clipdealer: the row before the first date header is skipped.
        assertEquals(1, check("Clipdealer", 12.34f, "Wave |20240501|$2.00|https://www.clipdealer.com/clip/3|http://t.example/d.jpg|" + IMG,
                "POST /login.html", "Logout", "/account/earnings.html", BAL,
                "/account/sales.html", "<table id='sales'>"
                        + "<tr><td><img src='//t.example/x.jpg'></td><td><a href='clip/2'>Early</a></td><td>2</td><td>$9</td></tr>"
                        + "<tr><td colspan='5'>2024-05-01</td></tr>"
                        + "<tr><td><img src='//t.example/d.jpg'></td><td><a href='clip/3'>Wave Media-ID: 3</a></td><td>3</td><td>$2.00</td></tr></table>",
                "/clip/3", PV).size());

        // Without a sales page, fetchItems returns null here rather than an empty list.
        assertNull(check("Vectorstock", 12.34f, null, "POST /login", "Logout", "/account/earnings", BAL));
    }

    @Test
    public void exportsLogInAndReadBalanceSalesAndImages() throws Exception {
        // The row's outer quotes go: the first cell's date and a last cell's price come out clean.
        Sale rf = check("123RF", 12.34f, "Cat|20240501|0.35|http://www.123rf.com/photo_999.html|http://t.example/r.jpg|" + IMG,
                "POST /login.php", "Logout", "/contributor/earnings.php", BAL,
                "/contributor/sales_export.php", "head\n\"2024-05-01\",\"999\",\"a\",\"b\",\"c\",\"0.35\",\"USD\"\n\"short\",\"row\""
                        + "\n\"2024-05-02\",\"998\",\"a\",\"b\",\"c\",\"0.40\"",
                "/photo_999.html", "<h1>Cat</h1><img id='thumb' src='//t.example/r.jpg'>" + PV).get(1);
        // The second data row lacks the currency column but is still read, while the "short","row"
        // line is skipped, so index 1 is the 2024-05-02 sale.
        assertEquals("20240502|0.40", rf.getDate() + "|" + rf.getPrice());

        // The CSV's second column carries both id and title, "12345 (Sunset)"; the date is cut
        // from the timestamp and the price is the last column.
        check("Mostphotos", 12.34f, "Sunset|20240501|0.75|https://www.mostphotos.com/12345/|http://t.example/m.jpg|" + IMG,
                "POST /login", "Log out", "/account/earnings", BAL,
                "/account/sales.csv", "head\n1,12345 (Sunset),2024-05-01 10:00:00 UTC,a,b,c,0.75",
                "/12345/", "<h1>Sunset</h1><img id='photo' src='//t.example/m.jpg'>" + PV);

        // Getty: the second contract's digits and the first period fill the balance URL; the report is tab-separated.
        String[] cells = new String[29];
        // Only the date at index 6, the id at 17 and the keywords at 19 matter; the title "Sea
        // sky" is the keywords with the comma dropped.
        java.util.Arrays.fill(cells, "x");
        cells[6] = "2024-05-03";
        cells[17] = "555";
        cells[19] = "Sea, sky";
        // A row whose last fields are empty is a sale; one of 27 columns is skipped.
        String[] blank = cells.clone();
        blank[17] = "556";
        blank[26] = blank[27] = blank[28] = "";
        // Both the sale URL and the resolved image are built from id 555, and the report has no
        // price or thumbnail.
        String photo = "http://media.gettyimages.com/photos/picture-id555?s=170x170";
        check("Getty / iStock", 45.5f, "Sea sky|20240503|null|" + photo + "|null|" + photo,
                "/sign-in", "<input name='authenticity_token' value='t'>", "POST /sign-in", "Sign out",
                "/Reports/AvailableStatementPeriod", "{\"Status\":\"success\",\"Options\":{\"AvailableContracts\":[{\"Value\":\"C-1\"},"
                        + "{\"Value\":\"C-123\"}],\"AvailableStatementPeriods\":[{\"Value\":\"2024-05-01\"}]}}",
                "/Reports/TransactionDates?period=2024-05-01&contractId=123", "{\"Summary\":{\"PaymentDates\":[{\"PaymentCurrencies\":"
                        + "[{\"Summaries\":[{\"DisplayCaption\":\"Total\",\"DisplayAmount\":45.5}]}]}]}}",
                "POST /Reports/Export", "header\n" + String.join("\t", cells) + "\n" + String.join("\t", blank)
                        + "\n" + String.join("\t", java.util.Arrays.copyOf(cells, 27)) + "\nshort\trow");
        // The export asks for the year and month of the first period, 2024-05-01.
        assertTrue(seen.get("/Reports/Export").getBody().readUtf8().contains("Years=2024&Months=05"));
        // Two sales are stored: the full row and the one with empty trailing fields.
        assertEquals(2, Norvolix.helper.loadSales("Getty / iStock").size());
    }

    @Test
    public void apisLogInAndReadBalanceSalesAndImages() throws Exception {
        String shot = "http://image.shutterstock.com/z/stock-photo-123.jpg";
        // The same aggregate answers each of the 8 days asked for.
        assertEquals(8, check("Shutterstock", 12.34f, "null|20240501|0.38|" + shot + "|http://ak.picdn.net/shutterstock/photos/123/thumb_small/photo.jpg|" + shot,
                "POST /login", "{\"ok\":true,\"next_url\":\"https://x.example/cb?code=abc\"}",
                "POST /oauth/access_token", "{\"access_token\":\"tok\"}",
                "/v2/contributor/earnings/summary", "{\"unpaid\":{\"total_amount\":\"12.34\"}}",
                "/v2/contributor/earnings/aggregate", "{\"aggregate_earnings\":[{\"start_time\":\"2024-05-01T00:00:00Z\","
                        + "\"media\":[{\"id\":\"123\",\"type\":\"image\",\"total_amount\":\"0.38\"}]}]}").size());
        // The code taken from next_url's query string is posted to the token endpoint.
        assertTrue(seen.get("/oauth/access_token").getBody().readUtf8().contains("code=abc"));
        List<String> days = new ArrayList<>(), asked = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        // Expected start dates, today first and then back one day at a time, eight in all.
        for (int i = 0; i < 8; i++, c.add(Calendar.DATE, -1)) days.add(ApiHelper.formatDate(c.getTime(), "yyyy-MM-dd"));
        // No request was taken earlier in this test, so the count equals the queue size and the
        // loop drains exactly this test's requests.
        for (int i = server.getRequestCount(); i > 0; i--) {
            String path = server.takeRequest().getPath();
            // Keeps only the start_date value of each aggregate request, in the order the requests
            // were sent.
            if (path.contains("/aggregate?")) asked.add(path.replaceAll(".*start_date=([^&]*).*", "$1"));
        }
        assertEquals(days, asked);
        // The token from the exchange is sent as a Bearer header.
        assertEquals("Bearer tok", seen.get("/v2/contributor/earnings/aggregate").getHeader("Authorization"));

        // Envato: one account and one sales feed for the four markets, each keeping its own entry.
        StringBuilder feed = new StringBuilder("[");
        // One sale per market name in a single feed; each market's connector keeps only its own
        // item.
        for (String m : new String[]{"photodune", "graphicriver", "videohive", "audiojungle"}) {
            feed.append(feed.length() > 1 ? "," : "").append("{\"amount\":\"5.00\",\"sold_at\":\"2024-05-02T10:00:00+10:00\",\"item\":{\"name\":\"")
                    .append(m).append("\",\"url\":\"https://").append(m).append(".net/item/x/12\",\"previews\":{")
                    .append("\"thumbnail_preview\":{\"small_url\":\"http://i.example/s.jpg\",\"large_url\":\"http://i.example/l.jpg\"},")
                    .append("\"icon_with_square_preview\":{\"square_url\":\"http://i.example/sq.jpg\",\"icon_url\":\"http://i.example/ic.jpg\"},")
                    .append("\"icon_with_video_preview\":{\"landscape_url\":\"http://i.example/v.jpg\"}}}}");
        }
        // The balance JSON holds a grouped string, "1,234.50", which must parse to 1234.5.
        String[] envato = {"/v1/market/private/user/account.json", "{\"account\":{\"balance\":\"1,234.50\"}}",
                "/v3/market/author/sales", feed.append("]").toString()};
        String icon = "http://stockapp.example/public/images/mobile-icon-audio.png";
        // Each market reads a different preview: the large thumbnail, the icon with the square
        // image as thumbnail, the landscape video image, or, for audio, a fixed icon URL for all
        // three image fields.
        assertEquals(1, check("Photodune", 1234.5f, "photodune|20240502|5.00|http://i.example/l.jpg|http://i.example/s.jpg|http://i.example/l.jpg", envato).size());
        assertEquals(1, check("Graphicriver", 1234.5f, "graphicriver|20240502|5.00|http://i.example/ic.jpg|http://i.example/sq.jpg|http://i.example/ic.jpg", envato).size());
        assertEquals(1, check("Videohive", 1234.5f, "videohive|20240502|5.00|http://i.example/v.jpg|http://i.example/v.jpg|http://i.example/v.jpg", envato).size());
        assertEquals(1, check("Audiojungle", 1234.5f, "audiojungle|20240502|5.00|" + icon + "|" + icon + "|" + icon, envato).size());
        // The account password itself is sent as the Bearer token.
        assertEquals("Bearer p", seen.get("/v3/market/author/sales").getHeader("Authorization"));
        pages.clear();
        // With no pages served, the account request returns 404 and login reports false.
        assertFalse(Norvolix.sites.get("Photodune").login());
    }

    @Test
    public void loginTokensAndBalanceParsing() {
        StockAgency a = Norvolix.sites.get("Cutcaster");
        // Alternatives are split on "|", and any one matching is enough: "A" matches when A
        // appears, "!B" when B is absent. So "plain" passes because it lacks B, and "only B" fails
        // both.
        a.site.loginToken = "A|!B";
        assertTrue(a.checkLoginResponse("x A x B"));
        assertTrue(a.checkLoginResponse("plain"));
        assertFalse(a.checkLoginResponse("only B"));
        assertFalse(a.checkLoginResponse(null));
        a.site.loginToken = null;
        // With no token set, no response counts as a login.
        assertFalse(a.checkLoginResponse("A"));

        // A dotted path reads JSON, through an indexed segment; strings are normalized, numbers read as they are.
        a.site.balanceXpath = "data.items[0].total";
        // The string goes through the price normalizer, so "EUR 1.234,50" gives 1234.5.
        assertEquals((Float) 1234.5f, a.parseBalance("{\"data\":{\"items\":[{\"total\":\"EUR 1.234,50\"}]}}"));
        assertEquals((Float) 7f, a.parseBalance("{\"data\":{\"items\":[{\"total\":7}]}}"));
        assertEquals((Float) 7.25f, a.parseBalance("{\"data\":{\"items\":[{\"total\":7.25}]}}"));
        // A boolean or text that is not a number gives null.
        assertNull(a.parseBalance("{\"data\":{\"items\":[{\"total\":true}]}}"));
        assertNull(a.parseBalance("{\"data\":{\"items\":[{\"total\":\"n/a\"}]}}"));

        // An XPath takes the last match; the balance is stored and today's row written.
        a.site.balanceXpath = "//b";
        // Both b elements match and the last one wins: "$2.50" gives 2.5, not 1.00.
        assertEquals((Float) 2.5f, a.parseBalance("<b>1.00</b><b>$2.50</b>"));
        // A parsed balance is written to the site record and to today's balance history.
        assertEquals((Float) 2.5f, Norvolix.helper.findSite("Cutcaster").balance);
        assertEquals("2.5", Norvolix.helper.getBalance("Cutcaster", TODAY));
        // A failed parse clears the balance in memory and on the stored site, but today's history
        // row keeps 2.5.
        assertNull(a.parseBalance("<b>n/a</b>"));
        assertNull(a.site.balance);
        assertNull(Norvolix.helper.findSite("Cutcaster").balance);
        assertEquals("2.5", Norvolix.helper.getBalance("Cutcaster", TODAY));
    }

    @Test
    public void connectorsReportFailedRequestsInsteadOfCrashing() throws Exception {
        // Only the detail pages fail: Stockfresh and Mostphotos skip the row, 123RF keeps the export's row.
        pages.put("/account/downloads", "<table id='sales'><tr><td><a href='dl/1'>d</a></td><td>2024-05-01</td></tr></table>");
        // Fixtures for the three connectors below; their detail pages are left to the interceptor,
        // which fails them.
        pages.put("/contributor/sales_export.php", "head\n\"2024-05-01\",\"999\",\"a\",\"b\",\"c\",\"0.35\"");
        pages.put("/account/sales.csv", "head\n1,12345 (Sunset),2024-05-01 10:00:00 UTC,a,b,c,0.75");
        for (String name : new String[]{"Stockfresh", "123RF", "Mostphotos"}) {
            StockAgency agency = Norvolix.sites.get(name);
            agency.client = agency.client.newBuilder().addInterceptor(chain -> {
                // Only detail-page paths throw, so the lists and exports still load and just the
                // per-sale lookups fail.
                if (chain.request().url().encodedPath().matches("/(dl/|photo_|12345/).*")) throw new IOException("offline");
                return chain.proceed(chain.request());
            }).build();
            // One export row remains for the connector whose detail page only adds extras; the
            // other two drop their row.
            assertEquals(name, name.equals("123RF") ? 1 : 0, agency.fetchItems(false).size());
        }
        for (String name : new String[]{"Panthermedia", "Stockfresh", "123RF", "Vectorstock"}) {
            // With every request failing, login must return false rather than throw.
            assertFalse(name, offline(name).login());
        }
        for (String name : new String[]{"Panthermedia", "Stockfresh", "123RF", "Mostphotos"}) {
            assertTrue(name, offline(name).fetchItems(false).isEmpty());
        }
        // Shutterstock: a token exchange that fails leaves the login failed.
        StockAgency shutterstock = Norvolix.sites.get("Shutterstock");
        shutterstock.site.username = "u";
        shutterstock.site.password = "p";
        // The login post succeeds, but no token page is served, so the exchange gets a 404 and
        // login fails.
        pages.put("POST /login", "{\"ok\":true,\"next_url\":\"https://x.example/cb?code=abc\"}");
        assertFalse(shutterstock.login());
        // A reply cut off in its body reads as a failed request.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // Every reply is cut off partway through its body, which must read as a failed
                // request: a null balance and no sales.
                return new MockResponse().setBody("{\"unpaid\":{}}").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
            }
        });
        assertNull(shutterstock.fetchBalance());
        assertTrue(shutterstock.fetchItems(false).isEmpty());

        // For the API connectors with no network, login is false, the balance null and the sales
        // list empty.
        for (String name : new String[]{"Shutterstock", "Graphicriver", "Photodune", "Videohive"}) {
            StockAgency agency = offline(name);
            assertFalse(name, agency.login());
            assertNull(name, agency.fetchBalance());
            assertTrue(name, agency.fetchItems(false).isEmpty());
        }
    }

    @Test
    public void gettyRefreshesOnceAfterThe21st() {
        GettyImagesSource getty = (GettyImagesSource) Norvolix.sites.get("Getty / iStock");
        // With the connector's default fetch times it starts out ready.
        assertTrue(getty.checkReady(true));
        assertTrue(getty.isReady());
        Calendar c = Calendar.getInstance();
        int today = c.get(Calendar.DAY_OF_MONTH);
        // A last fetch on the 1st of this month makes it ready again only from the 21st on.
        c.set(Calendar.DAY_OF_MONTH, 1);
        getty.site.lastFetch = c.getTimeInMillis();
        assertEquals(today >= 21, getty.checkReady(true));
        // Both fetch times on the 22nd of this month mean this month's refresh is done, so it is
        // not ready.
        c.set(Calendar.DAY_OF_MONTH, 22);
        getty.site.lastFetch = c.getTimeInMillis();
        getty.site.lastFetched = c.getTimeInMillis();
        assertFalse(getty.checkReady(true));
        assertFalse(getty.isReady());
        // A last fetch on the 22nd of last month is an earlier cycle, so it is ready again.
        c.add(Calendar.MONTH, -1);
        getty.site.lastFetch = c.getTimeInMillis();
        assertTrue(getty.checkReady(true));
    }
}
