/*
 * Builds sales from a comma-separated report at site.imagesUrl, and scrapes an item page for any
 * row not yet in storage. Each row becomes a Sale that is looked up with Norvolix.helper.findSale.
 * A match replaces it; otherwise the thumbnail and title are filled from the page and the sale is
 * saved, so a row's page is fetched only the first time it is seen. Login asks tryLogin first and
 * posts the form only when that fails.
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
import okhttp3.Response;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class MostphotosSite extends StockAgency {

    public MostphotosSite() {
        site = Norvolix.helper.findSite("Mostphotos");
        loadConfig();
    }

    /**
     * Column use per row: 1 gives the title digits, 2 the date, and 6 the price. cached is not
     * used.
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
        String content = null;
        try {
            content = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (content == null) return items;
        // Rows are split on plain commas with no quote handling, so the fixed column indexes
        // assume that no field contains a comma.
        String[] lines = content.split("\n");
        // skip the header line
        for (int i = 1; i < lines.length; i++) {
            Sale sale = new Sale(site);
            String[] cells = lines[i].split(",");
            // Only the text before the first "(" reaches keepDigits: "Lake 42 (XL)" passes "Lake
            // 42 ".
            sale.setTitle(ApiHelper.keepDigits(cells[1].split("\\(")[0]));
            sale.setId(sale.slug());
            // Any " UTC" in the date text is removed before it is stored.
            sale.setDate(cells[2].replace(" UTC", ""));
            sale.setUrl(sale.getId() + "/");
            sale.setPrice(cells[6]);
            // A stored match replaces the parsed sale completely, so the date and price just read
            // from this row are not carried over.
            Sale storedSale = Norvolix.helper.findSale(sale);
            if (storedSale == null) {
                HtmlCleaner htmlCleaner = new HtmlCleaner();
                Request itemRequest = new Request.Builder().url(sale.getUrl()).build();
                TagNode root = null;
                try {
                    Response itemResponse = client.newCall(itemRequest).execute();
                    root = htmlCleaner.clean(itemResponse.body().string());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // When the item page could not be fetched or cleaned, the row is skipped: it is
                // neither saved nor returned.
                if (root == null) continue;
                sale.setThumbnail(extractNodeXPath(root, site.thumbXpath));
                // The page title overwrites the title that was set from the row's digits.
                sale.setTitle(extractNodeXPath(root, site.nameXpath));
                Norvolix.helper.saveSale(sale);
            } else {
                sale = storedSale;
            }
            items.add(sale);
        }
        return items;
    }

    @Override
    public boolean login() {
        if (tryLogin()) {
            return true;
        }
        // Credentials go as URL-encoded form fields; the body is passed to checkLoginResponse, as
        // null if the read failed.
        FormBody requestBody = new FormBody.Builder()
                .add("email", site.username)
                .add("password", site.password)
                .add("redirect", "/")
                .add("submit", "Login")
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
        String content = null;
        try {
            content = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return checkLoginResponse(content);
    }

}
