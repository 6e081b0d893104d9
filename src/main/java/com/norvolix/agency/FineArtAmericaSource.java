/*
 * Scrapes one agency's sales page with XPath expressions from the site record and logs in by
 * posting a fixed form. fetchItems stops after collecting 25 sales and saves none of them through
 * the helper; login posts only when tryLogin returns false.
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

public class FineArtAmericaSource extends StockAgency {

    public FineArtAmericaSource() {
        this.site = Norvolix.helper.findSite("Fineartamerica");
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
            Object[] items = root.evaluateXPath(site.containerXpath);

            for (Object item : items) {
                // The cap is checked before each row, so the loop stops reading the page once 25
                // sales are collected.
                if (sales.size() >= 25) {
                    break;
                }
                Sale sale = new Sale(site);
                String title = firstText(((TagNode) item).evaluateXPath(site.nameXpath));
                String url = firstText(((TagNode) item).evaluateXPath(site.urlXpath));
                String date = firstText(((TagNode) item).evaluateXPath(site.dateXpath));
                // name uses the same nameXpath as title, so the second setTitle call sets the same
                // text again.
                String name = firstText(((TagNode) item).evaluateXPath(site.nameXpath));
                String price = firstText(((TagNode) item).evaluateXPath(site.priceXpath));
                String itemId = firstText(((TagNode) item).evaluateXPath(site.idXpath));
                // itemId is not checked, so a returned sale can carry a null id.
                if (title == null || url == null || date == null || name == null || price == null) {
                    continue;
                }
                sale.setTitle(title);
                sale.setUrl(url);
                sale.setDate(date);
                sale.setTitle(name);
                sale.setPrice(price);
                sale.setId(itemId);
                sales.add(sale);
            }
        } catch (XPatherException e) {
            // An XPath error ends parsing; the sales collected so far are returned.
            e.printStackTrace();
        }
        return sales;
    }

    @Override
    public boolean login() throws IOException {
        if (tryLogin()) {
            return true;
        }
        // targetpage is sent empty and sourcepage names a fixed page on every attempt.
        RequestBody requestBody = new FormBody.Builder()
                .add("username", site.username)
                .add("password", site.password)
                .add("targetpage", "")
                .add("sourcepage", "loginartist.php")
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
