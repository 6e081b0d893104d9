/*
 * Scrapes the sales table, where header rows with a five-column-spanning cell set the date for the
 * rows after them, and rows before the first such header are ignored. Every complete row is saved
 * through Norvolix.helper on each call, without a lookup for an existing copy and without
 * item-page requests. login checks the home page through tryLogin and only posts the fixed login
 * form when that fails.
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

public class ClipdealerAgency extends StockAgency {

    public ClipdealerAgency() {
        site = Norvolix.helper.findSite("Clipdealer");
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

            HtmlCleaner cleaner = new HtmlCleaner();
            TagNode node = cleaner.clean(html);
            Object[] table = node.evaluateXPath(site.containerXpath);

            int maxRetrieve = 25;
            // Outlives each iteration so the last header date applies to following rows.
            String date = null;
            for (Object tr : table) {
                String price;
                String name;
                String url;
                String thumb;
                String id;
                Sale listItem = new Sale(site);

                // This XPath is fixed in code, not taken from site config.
                String tmpDate = firstText(((TagNode) tr).evaluateXPath("//td[@colspan='5']/text()"));
                if (tmpDate != null) {
                    date = tmpDate;
                }
                if (date != null) {
                    name = firstText(((TagNode) tr).evaluateXPath(site.nameXpath));
                    thumb = firstText(((TagNode) tr).evaluateXPath(site.thumbXpath));
                    price = firstText(((TagNode) tr).evaluateXPath(site.priceXpath));
                    url = firstText(((TagNode) tr).evaluateXPath(site.urlXpath));
                    id = firstText(((TagNode) tr).evaluateXPath(site.idXpath));

                    if (name != null && thumb != null && price != null && url != null) {
                        // Strips each "Media-ID:" label with its digits, so "Sunset Media-ID:
                        // 12345" becomes "Sunset " with the space kept.
                        listItem.setTitle(name.replaceAll("Media-ID: [0-9]+", ""));
                        listItem.setThumbnail(thumb);
                        listItem.setDate(date);
                        listItem.setPrice(price);
                        listItem.setUrl(url);
                        // id is not among the required fields, so it may be null.
                        listItem.setId(id);

                        // Saved on every fetch for every complete row; how repeats are stored
                        // depends on the helper.
                        Norvolix.helper.saveSale(listItem);

                        // Caps only the returned list; saving above still happens for every row.
                        if (sales.size() < maxRetrieve) {
                            sales.add(listItem);
                        }
                    }
                }
            }

        } catch (IOException e) {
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

        // A session that already passes the home page check skips the form post.
        if (tryLogin()) {
            return true;
        }

        RequestBody body = new FormBody.Builder()
                .add("username", site.username)
                .add("password", site.password)
                .add("ACTION", "login")
                .add("login_button.x", "16")
                .add("login_button.y", "7")
                .build();

        request = new Request.Builder()
                .url(site.loginUrl)
                .post(body)
                .build();

        try {
            response = client.newCall(request).execute();
            String responseString = response.body().string();
            // Success depends only on the login markers in the post reply.
            return checkLoginResponse(responseString);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }
}
