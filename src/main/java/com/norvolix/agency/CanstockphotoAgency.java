/*
 * Scrapes the sales table with configured XPaths read relative to each row, taking only the first
 * match of each. For a sale not yet stored by Norvolix.helper, the item page is fetched for its
 * title and the sale is saved; a stored sale is returned in place of the scraped one. login checks
 * the home page through tryLogin first and only posts the login form with a CSRF token when that
 * check fails.
 */
package com.norvolix.agency;

import com.norvolix.Norvolix;
import com.norvolix.api.ApiHelper;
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
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class CanstockphotoAgency extends StockAgency {

    public CanstockphotoAgency() {
        site = Norvolix.helper.findSite("Canstockphoto");
        loadConfig();
    }


    @Override
    public List<Sale> fetchItems(boolean cached) {
        List<Sale> sales = new ArrayList<>();

        String html;
        Request request;
        Response response;

        request = new Request.Builder()
                .url(site.imagesUrl)
                .build();

        try {
            response = client.newCall(request).execute();
            html = response.body().string();

            // Kept in a local so the same cleaner also parses item pages in the loop.
            HtmlCleaner cleaner = new HtmlCleaner();
            TagNode node = cleaner.clean(html);
            Object[] table = node.evaluateXPath(site.containerXpath);

            // Caps only the returned list; rows past it are still processed and new ones still
            // saved.
            int maxRetrieve = 25;
            for (Object tr : table) {
                String date;
                String price;
                String name;
                String url;
                String thumb;
                String id;
                Sale listItem = new Sale(site);

                date = firstText(((TagNode) tr).evaluateXPath(site.dateXpath));
                thumb = firstText(((TagNode) tr).evaluateXPath(site.thumbXpath));
                price = firstText(((TagNode) tr).evaluateXPath(site.priceXpath));
                url = firstText(((TagNode) tr).evaluateXPath(site.urlXpath));
                id = firstText(((TagNode) tr).evaluateXPath(site.idXpath));

                // Name is not required here since it comes from the item page, and id is not
                // checked either.
                if (thumb != null && date != null && price != null && url != null) {
                    listItem.setThumbnail(thumb);
                    listItem.setDate(date);
                    listItem.setPrice(price);
                    listItem.setUrl(url);
                    listItem.setId(ApiHelper.keepDigits(id));

                    Sale storedSale = Norvolix.helper.findSale(listItem);
                    if (storedSale == null) {
                        // Resolve title from the item page
                        request = new Request.Builder()
                                .url(listItem.getUrl())
                                .build();

                        response = client.newCall(request).execute();
                        String saleHtml = response.body().string();
                        TagNode salePage = cleaner.clean(saleHtml);

                        // Name
                        name = firstText(salePage.evaluateXPath(site.nameXpath));
                        // Drops the phrase without trimming: "Red apple Stock Photo" becomes "Red
                        // apple " with its trailing space; a missing name leaves the title null.
                        listItem.setTitle(name != null ? name.replace("Stock Photo", "") : null);

                        Norvolix.helper.saveSale(listItem);
                    } else {
                        // The stored copy replaces the scraped item whole, including its date and
                        // price.
                        listItem = storedSale;
                    }

                    if (sales.size() < maxRetrieve) {
                        sales.add(listItem);
                    }
                }
            }

        } catch (IOException e) {
            // An I/O failure on an item page stops the loop and returns the sales gathered so far.
            e.printStackTrace();
        } catch (XPatherException e) {
            e.printStackTrace();
        }

        return sales;
    }

    @Override
    public boolean login() {
        Response response;
        Request request;
        // A home page that already passes checkLoginResponse skips the form post.
        if (tryLogin()) {
            return true;
        }

        request = new Request.Builder().url(site.loginUrl).build();

        try {
            response = client.newCall(request).execute();
            String content = response.body().string();
            Document doc = Jsoup.parse(content);
            Element token = doc.select("input[name=csrfmiddlewaretoken]").first();
            // A missing token field still posts the form, with an empty token value.
            String key = "";
            if (token != null) {
                key = token.val();
            }

            RequestBody body = new FormBody.Builder()
                    .add("username", site.username)
                    .add("password", site.password)
                    .add("csrfmiddlewaretoken", key)
                    .add("redirect", site.homeUrl)
                    .build();

            // The post sends the login page URL as Referer; only checkLoginResponse on the reply
            // decides success.
            request = new Request.Builder()
                    .url(site.loginUrl)
                    .addHeader("Referer", site.loginUrl)
                    .post(body)
                    .build();

            response = client.newCall(request).execute();
            String responseString = response.body().string();

            return checkLoginResponse(responseString);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }
}
