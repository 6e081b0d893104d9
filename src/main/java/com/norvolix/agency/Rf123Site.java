/*
 * Reads a quoted comma-separated sales report, then loads each sold item's photo page to fill in
 * its title and thumbnail. fetchItems parses the rows and calls fetchItem with the id in column 1.
 * It then adds the date from column 0 and the price from column 5, and saves the sale. fetchItem
 * does the page request and the XPath lookups. Login tries tryLogin and otherwise posts a form
 * that is checked with checkLoginResponse.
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

public class Rf123Site extends StockAgency {

    public Rf123Site() {
        site = Norvolix.helper.findSite("123RF");
        loadConfig();
    }

    /**
     * load item details and build sale from item id
     */
    private Sale fetchItem(String id) {
        // The page URL is formed by placing the id between a fixed prefix and ".html".
        String url = "http://www.123rf.com/photo_" + id + ".html";
        Sale sale = new Sale(site);
        Request request = new Request.Builder()
                .url(url)
                .build();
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
        // When the request or the read fails, a Sale with only its site set is returned, not null.
        if (content == null) return sale;
        HtmlCleaner htmlCleaner = new HtmlCleaner();
        TagNode root = htmlCleaner.clean(content);
        try {
            String title = firstText(root.evaluateXPath(site.nameXpath));
            String thumb = firstText(root.evaluateXPath(site.thumbXpath));
            // Title, thumbnail, URL and id are set together, and only when both the title and
            // thumbnail expressions match; otherwise all four stay unset.
            if (title != null && thumb != null) {
                sale.setTitle(title);
                sale.setThumbnail(thumb);
                sale.setUrl(url);
                sale.setId(id);
            }
        } catch (XPatherException e) {
            e.printStackTrace();
        }
        return sale;
    }

    /**
     * Every qualifying row costs one page request, and each sale is saved without a storage
     * lookup. cached is not used.
     */
    @Override
    public List<Sale> fetchItems(boolean cached) {
        List<Sale> items = new ArrayList<>();
        Request request = new Request.Builder().url(site.imagesUrl).build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A failed request ends parsing with an empty list.
        if (response == null) return items;
        String content = null;
        try {
            content = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (content == null) return items;
        String[] lines = content.split("\n");
        // skip the header line
        for (int i = 1; i < lines.length; i++) {
            // The row's outer quotes are dropped and the split is on the quote-comma-quote
            // sequence, so commas inside quoted fields do not create extra cells.
            String[] cells = lines[i].replaceAll("^\"|\"$", "").split("\",\"");
            // Rows with fewer than six cells, such as a blank trailing line, are skipped. Example:
            // the row "d","7","x","y","z","0.5" yields the cells d, 7, x, y, z, 0.5, so fetchItem
            // gets "7" and the price is "0.5".
            if (cells.length >= 6) {
                Sale sale = fetchItem(cells[1]);
                // The date and price are set even when fetchItem left the title and id empty, and
                // the sale is saved in that state.
                sale.setDate(cells[0]);
                sale.setPrice(cells[5]);
                items.add(sale);
                Norvolix.helper.saveSale(sale);
            }
        }
        return items;
    }

    @Override
    public boolean login() {
        if (tryLogin()) {
            return true;
        }
        FormBody requestBody = new FormBody.Builder()
                .add("uid", site.username)
                .add("password", site.password)
                .add("rememberuid", "Y")
                .build();
        Request request = new Request.Builder()
                .url(site.loginUrl)
                .post(requestBody)
                .build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A failed login request returns false before any body is read.
        if (response == null) return false;
        String content = null;
        try {
            content = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return checkLoginResponse(content);
    }

}
