/*
 * Scrapes sales on three levels: a listing page whose container nodes each link to a detail page,
 * a table of rows on each detail page, and one product page per row for the thumbnail. Every row
 * that qualifies becomes a saved Sale, and the returned list keeps the first 25. Login posts a
 * form, discards the body, and asks tryLogin whether a session now exists.
 */
package com.norvolix.agency;

import com.norvolix.Norvolix;
import com.norvolix.model.Sale;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public class StockfreshSite extends StockAgency {

    public StockfreshSite() {
        site = Norvolix.helper.findSite("Stockfresh");
        loadConfig();
    }

    @Override
    public List<Sale> fetchItems(boolean cached) {
        List<Sale> items = new ArrayList<>();

        Request request = new Request.Builder().url(site.imagesUrl).build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String content = null;
        try {
            content = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (content == null) return items;
        HtmlCleaner htmlCleaner = new HtmlCleaner();
        TagNode root = htmlCleaner.clean(content);
        try {
            Object[] nodes = root.evaluateXPath(site.containerXpath);

            for (Object node : nodes) {
                // The link comes from the first table cell of the container node; a node without
                // one is skipped.
                String detailUrl = firstText(((TagNode) node).evaluateXPath("//td[1]//a/@href"));
                if (detailUrl != null) {
                    // Relative links are prefixed with site.homeUrl.
                    if (!detailUrl.startsWith("http")) {
                        // A link that does not start with "http", such as a path beginning with a
                        // slash, is appended to site.homeUrl as is.
                        detailUrl = site.homeUrl + detailUrl;
                    }
                    Request detailRequest = new Request.Builder().url(detailUrl).build();
                    Response detailResponse = null;
                    try {
                        detailResponse = client.newCall(detailRequest).execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A failed detail request skips only this node, and the loop moves on.
                    if (detailResponse == null) continue;
                    TagNode detailRoot = htmlCleaner.clean(detailResponse.body().string());
                    // The row expression is fixed here and not read from the site record.
                    Object[] table = detailRoot.evaluateXPath("//*[@id='contents']/div[3]/div[1]/table//tr");
                    // The date is read once from the listing node and shared by every row of its
                    // detail table.
                    String date = firstText(((TagNode) node).evaluateXPath(site.dateXpath));
                    for (Object row : table) {
                        String title = firstText(((TagNode) row).evaluateXPath(site.nameXpath));
                        String price = firstText(((TagNode) row).evaluateXPath(site.priceXpath));
                        String url = firstText(((TagNode) row).evaluateXPath(site.urlXpath));
                        String id = firstText(((TagNode) row).evaluateXPath(site.idXpath));
                        // Rows missing a title, date, price or URL are skipped; the id may be
                        // null.
                        if (title != null && date != null && price != null && url != null) {
                            Sale sale = new Sale(site);
                            sale.setTitle(title);
                            sale.setDate(date);
                            sale.setPrice(price);
                            sale.setUrl(url);
                            sale.setId(id);
                            Request productRequest = new Request.Builder().url(sale.getUrl()).build();
                            // This product request has no try of its own, so an IOException here
                            // reaches the outer catch and ends all parsing, returning the sales
                            // gathered so far.
                            Response productResponse = client.newCall(productRequest).execute();
                            sale.setThumbnail(firstText(htmlCleaner.clean(productResponse.body().string()).evaluateXPath(site.thumbXpath)));
                            Norvolix.helper.saveSale(sale);
                            // Sales after the 25th are still fetched and saved, but they are not
                            // returned.
                            if (items.size() < 25) {
                                items.add(sale);
                            }
                        }
                    }
                }
            }
        } catch (XPatherException | IOException e) {
            e.printStackTrace();
        }
        return items;
    }

    @Override
    public boolean login() {
        if (tryLogin()) {
            return true;
        }
        FormBody requestBody = new FormBody.Builder()
                .add("username", site.username)
                .add("password", site.password)
                .add("f", "signin")
                .add("/", "where")
                .build();
        Request request = new Request.Builder()
                .url(site.loginUrl)
                .post(requestBody)
                .build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response == null) return false;
        try {
            // The body is read only to consume the response; success is decided afterwards by
            // tryLogin.
            response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tryLogin();
    }

}
