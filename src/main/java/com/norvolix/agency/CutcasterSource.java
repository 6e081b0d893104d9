/*
 * Scrapes one agency's sales list page with XPath expressions taken from the site record, and logs
 * in by posting a fixed form. fetchItems makes one request, turns each container node into a Sale,
 * saves each complete one through Norvolix.helper and returns at most 25. login posts only when
 * tryLogin returns false.
 */
package com.norvolix.agency;

import com.norvolix.Norvolix;
import com.norvolix.model.Sale;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public class CutcasterSource extends StockAgency {

    public CutcasterSource() {
        this.site = Norvolix.helper.findSite("Cutcaster");
        loadConfig();
    }

    @Override
    public List<Sale> fetchItems(boolean cached) throws IOException {
        List<Sale> sales = new ArrayList<>();
        Request request = new Request.Builder()
                .url(site.imagesUrl)
                .build();
        Response response = client.newCall(request).execute();
        String html = response.body().string();
        HtmlCleaner htmlCleaner = new HtmlCleaner();
        TagNode root = htmlCleaner.clean(html);
        try {
            // containerXpath selects one node per sale row; every other XPath is evaluated
            // relative to that node.
            Object[] items = root.evaluateXPath(site.containerXpath);

            for (Object item : items) {
                Sale sale = new Sale(site);
                String title = firstText(((TagNode) item).evaluateXPath(site.nameXpath));
                String url = firstText(((TagNode) item).evaluateXPath(site.urlXpath));
                String date = firstText(((TagNode) item).evaluateXPath(site.dateXpath));
                // name uses the same nameXpath as title, so the second setTitle call sets the same
                // text again.
                String name = firstText(((TagNode) item).evaluateXPath(site.nameXpath));
                String price = firstText(((TagNode) item).evaluateXPath(site.priceXpath));
                String itemId = firstText(((TagNode) item).evaluateXPath(site.idXpath));
                // itemId is not part of this check, so a sale can be saved with a null id.
                if (title == null || url == null || date == null || name == null || price == null) {
                    continue;
                }
                sale.setTitle(title);
                sale.setUrl(url);
                sale.setDate(date);
                sale.setTitle(name);
                sale.setPrice(price);
                sale.setId(itemId);
                // Saving happens before the cap check, so rows after the 25th are stored but not
                // returned.
                Norvolix.helper.saveSale(sale);
                if (sales.size() < 25) {
                    sales.add(sale);
                }
            }
        } catch (XPatherException e) {
            // An XPath error stops the loop; the sales collected up to that point, possibly none,
            // are returned.
            e.printStackTrace();
        }
        return sales;
    }

    @Override
    public boolean login() throws IOException {
        if (tryLogin()) {
            return true;
        }
        // The form fields besides username and password are fixed values sent on every attempt,
        // including the literal text "null" as the token.
        RequestBody requestBody = new FormBody.Builder()
                .add("login", site.username)
                .add("password", site.password)
                .add("remember", "yes")
                .add("authorize", "yes")
                .add("ajax-request", "8")
                .add("token", "null")
                .build();
        Request request = new Request.Builder()
                .url(site.loginUrl)
                .post(requestBody)
                .build();
        Response response = client.newCall(request).execute();
        String html = response.body().string();
        // The reply body is judged by the inherited checkLoginResponse.
        return checkLoginResponse(html);
    }
}
