/*
 * Scrapes the sales table page with configured XPaths, reading each row as a self-contained DOM,
 * and carries the most recent date forward so undated rows inherit it. A sale not yet known to
 * Norvolix.helper costs one more request, to its item page for the thumbnail, and is then saved; a
 * known sale is taken from storage as is. login first scrapes a hidden token from the login page
 * and posts it with the credentials, falling back to tryLogin when the page has no token.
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
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class BigstockphotoAgency extends StockAgency {

    public BigstockphotoAgency() {
        site = Norvolix.helper.findSite("Bigstockphoto");
        loadConfig();
    }


    @Override
    public List<Sale> fetchItems(boolean cached) {
        List<Sale> sales = new ArrayList<>();

        String html;
        Response response;
        Request request;

        // The request carries no credentials of its own.
        request = new Request.Builder()
                .url(site.imagesUrl)
                .build();
        try {
            response = client.newCall(request).execute();
            html = response.body().string();

            TagNode node = new HtmlCleaner().clean(html);
            Object[] table = node.evaluateXPath(site.containerXpath);

            // The cap limits only the returned list; later rows are still parsed, and unseen ones
            // are still fetched and saved.
            int maxRetrieve = 25;

            // Declared outside the loop so a dated row sets the date for the undated rows after
            // it; rows before the first dated row get a null date.
            String dateSale = null;
            for (Object tr : table) {
                Sale listItem = new Sale(site);
                String tmpDate = null;
                String tmpName = null;
                String tmpPrice = null;
                String tmpUrl = null;

                // Date
                tmpDate = extractNodeXPath((TagNode) tr, site.dateXpath);
                // Name
                tmpName = extractNodeXPath((TagNode) tr, site.nameXpath);
                // Url
                tmpUrl = extractNodeXPath((TagNode) tr, site.urlXpath);
                // Price
                if (tmpDate == null) {
                    tmpPrice = extractNodeXPath((TagNode) tr, "//td[5]");
                } else {
                    tmpPrice = extractNodeXPath((TagNode) tr, "//td[5]/b");
                    dateSale = tmpDate;
                }

                if (tmpName != null && tmpUrl != null && tmpPrice != null) {
                    listItem.setTitle(tmpName);
                    listItem.setDate(dateSale);
                    listItem.setPrice(tmpPrice);
                    listItem.setUrl(tmpUrl);
                    listItem.setId(listItem.getUrl());

                    Sale storedSale = Norvolix.helper.findSale(listItem);
                    if (storedSale == null) {
                        request = new Request.Builder()
                                .url(listItem.getUrl())
                                .build();

                        response = client.newCall(request).execute();
                        String saleHtml = response.body().string();
                        listItem.setThumbnail(extractXPath(saleHtml, site.thumbXpath));

                        Norvolix.helper.saveSale(listItem);
                    } else {
                        // The stored copy replaces the scraped one whole, so this row's date and
                        // price are not applied.
                        listItem = storedSale;
                    }

                    if (sales.size() < maxRetrieve) {
                        sales.add(listItem);
                    }
                }
            }

        } catch (IOException e) {
            // An I/O failure on any item page ends the loop; sales gathered so far are returned.
            e.printStackTrace();
        } catch (XPatherException e) {
            e.printStackTrace();
        }

        return sales;
    }

    @Override
    public boolean login() {
        Response response;
        Request request = new Request.Builder().url(site.loginUrl).build();
        try {
            response = client.newCall(request).execute();
            String content = response.body().string();
            Document doc = Jsoup.parse(content);
            Element token = doc.select("input[name=token]").first();
            if (token != null) {
                String key = token.val();

                RequestBody body = new FormBody.Builder()
                        .add("login", site.username)
                        .add("password", site.password)
                        .add("account", "1")
                        .add("action", "login")
                        .add("token", key)
                        .build();

                request = new Request.Builder()
                        .url(site.loginUrl)
                        .post(body)
                        .build();

                response = client.newCall(request).execute();
                String responseString = response.body().string();
                return checkLoginResponse(responseString);
            } else {
                // No token field means no form is posted; tryLogin's home page check decides the
                // result instead.
                return tryLogin();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
