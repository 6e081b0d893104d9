/*
 * Scrapes one stock agency's contributor account: a balance reply handed to the inherited
 * parseBalance, a JSON map of download counts per day, and an HTML download overview per day that
 * is turned into Sale objects. Every request goes through the same client field that login posts
 * through. fetchItems mixes sales already stored through Norvolix.helper with freshly scraped ones
 * and saves each scraped sale back through the helper. login first asks tryLogin and posts the
 * login form only when that returns false.
 */
package com.norvolix.agency;

import com.norvolix.Norvolix;
import com.norvolix.api.ApiHelper;
import com.norvolix.model.Sale;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ColourboxSource extends StockAgency {

    /**
     * The site record is looked up by display name before loadConfig runs, so site is already set
     * when loadConfig is called.
     */
    public ColourboxSource() {
        this.site = Norvolix.helper.findSite("Colourbox");
        loadConfig();
    }

    @Override
    public Float fetchBalance() throws IOException {
        // The X-Requested-With header makes this an XMLHttpRequest-style call; the body is passed
        // unchanged to parseBalance.
        Request request = new Request.Builder()
                .url(site.balanceUrl)
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .build();
        Response rp = client.newCall(request).execute();
        String html = rp.body().string();
        return parseBalance(html);
    }

    @Override
    public List<Sale> fetchItems(boolean cached) throws IOException {
        Request request = new Request.Builder()
                .url(site.imagesUrl)
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .build();
        Response rp = client.newCall(request).execute();
        String json = rp.body().string();
        List<Sale> sales = null;
        try {
            JSONObject root = new JSONObject(json);
            JSONObject downloadsObj = root.getJSONObject("downloads");
            // The keys of "downloads" are the day strings in dashed form; the later replace("-",
            // "") calls turn them into the compact yyyyMMdd form used for comparison and lookup.
            JSONArray dates = downloadsObj.names();
            sales = new ArrayList<>();
            // A day-less "downloads" has no names, and no sales.
            for (int i = 0; dates != null && i < dates.length(); i++) {
                String date = (String) dates.get(i);
                JSONObject dateObj = downloadsObj.getJSONObject(date);
                int downloads = dateObj.getInt("downloads");
                // Days with zero downloads are skipped entirely, with no lookup and no request.
                if (downloads > 0) {
                    Collection<Sale> result = null;
                    // A key matching today's date, once its dashes are removed, never goes to
                    // storage, so today's sales are always scraped again. Only past days with
                    // downloads are looked up by compact date and site name.
                    if (!date.replace("-", "").equalsIgnoreCase(ApiHelper.formatDate(new Date(), "yyyyMMdd"))) {
                        result = Norvolix.helper.findSales(date.replace("-", ""), site.name);
                    }
                    // Storage wins only when it returns at least one sale; a null or empty result
                    // for a past day falls through to scraping that day's overview page.
                    if (result != null && result.size() > 0) {
                        sales.addAll(result);
                    } else {
                        // The overview URL is homeUrl plus a fixed path ending in the dashed date
                        // key taken from the JSON.
                        request = new Request.Builder()
                                .url(site.homeUrl + "/account/supplier/downloadoverview/date/" + date)
                                .addHeader("X-Requested-With", "XMLHttpRequest")
                                .build();
                        rp = client.newCall(request).execute();
                        String html = rp.body().string();
                        HtmlCleaner cl = new HtmlCleaner();
                        TagNode tn = cl.clean(html);
                        Object[] items = tn.evaluateXPath(site.containerXpath);
                        for (Object item : items) {
                            Sale sale = new Sale(site);
                            String title = firstText(((TagNode) item).evaluateXPath(site.nameXpath));
                            String price = firstText(((TagNode) item).evaluateXPath(site.priceXpath));
                            // firstText returns null when an XPath finds nothing, so rows without
                            // a title or a price produce no Sale.
                            if (title == null || price == null) {
                                continue;
                            }
                            sale.setDate(date);
                            sale.setTitle(title);
                            sale.setPrice(price);
                            // The id is the digits kept from the sale's current URL, and the URL
                            // is then replaced by a preview image address built from that id.
                            sale.setId(ApiHelper.keepDigits(sale.getUrl()));
                            sale.setUrl("https://www.colourbox.com/preview/" + sale.getId() + "-.jpg");

                            // The preview page is fetched and parsed with the same nameXpath; its
                            // first match replaces the title taken from the overview row.
                            request = new Request.Builder()
                                    .url(sale.getUrl())
                                    .build();
                            rp = client.newCall(request).execute();
                            html = rp.body().string();
                            TagNode salePage = cl.clean(html);
                            Object[] titleNodes = salePage.evaluateXPath(site.nameXpath);

                            sale.setTitle(firstText(titleNodes));
                            // Each scraped sale is saved before the cap check, so sales past the
                            // 25th are stored but not returned; the cap counts stored and scraped
                            // sales together.
                            Norvolix.helper.saveSale(sale);
                            if (sales.size() < 25) {
                                sales.add(sale);
                            }
                        }
                    }
                }
            }
        } catch (JSONException | XPatherException e) {
            // A JSON or XPath error is printed and the sales gathered so far are returned; if the
            // top-level parse fails, sales is still null.
            e.printStackTrace();
        }
        return sales;
    }

    @Override
    public boolean login() throws IOException {
        // An existing session that tryLogin accepts makes the login form request unnecessary.
        if (tryLogin()) {
            return true;
        }
        Request request = new Request.Builder()
                .url(site.homeUrl + "login")
                .build();
        Response rp = client.newCall(request).execute();
        String html = rp.body().string();
        Document doc = Jsoup.parse(html);
        // The form needs the value of the #authState element; when the page has none, nothing is
        // posted and the login page HTML itself is given to checkLoginResponse.
        Element tokenField = doc.select("#authState").first();
        if (tokenField != null) {
            RequestBody rb = new FormBody.Builder()
                    .add("username", site.username)
                    .add("password", site.password)
                    .add("AuthState", tokenField.val())
                    .add("submit", "Log in")
                    .build();

            Request rq = new Request.Builder()
                    .url(site.loginUrl)
                    .post(rb)
                    .build();
            Response rs = client.newCall(rq).execute();

            html = rs.body().string();

        }
        // html holds the POST reply when the form was sent, otherwise the login page.
        return checkLoginResponse(html);
    }
}
