/*
 * Scrapes a sales listing page with HtmlCleaner, using XPath expressions from the site record, and
 * makes one Sale per container node. Sales already in storage are reused. New ones cost an extra
 * request to their detail page for the title and are then saved. Login tries tryLogin first and
 * otherwise posts a form whose body goes to checkLoginResponse.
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

public class PanthermediaSite extends StockAgency {

    public PanthermediaSite() {
        site = Norvolix.helper.findSite("Panthermedia");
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
            // The thumbnail, date, URL and id expressions are evaluated relative to each container
            // node, and firstText takes the first match.
            Object[] nodes = root.evaluateXPath(site.containerXpath);
            for (Object node : nodes) {
                Sale sale = new Sale(site);
                String thumb = this.firstText(((TagNode) node).evaluateXPath(site.thumbXpath));
                String date = this.firstText(((TagNode) node).evaluateXPath(site.dateXpath));
                String url = this.firstText(((TagNode) node).evaluateXPath(site.urlXpath));
                String id = this.firstText(((TagNode) node).evaluateXPath(site.idXpath));
                // A node missing its thumbnail, date or URL is skipped; the id is not checked and
                // may be null.
                if (thumb != null && date != null && url != null) {
                    sale.setThumbnail(thumb);
                    sale.setDate(date);
                    sale.setUrl(url);
                    sale.setId(id);
                    // find sale in storage
                    Sale storedSale = Norvolix.helper.findSale(sale);
                    // if found sale in local storage use it
                    if (storedSale != null) {
                        sale = storedSale;
                    } else {
                        // else load additional info from product details page(title, real image url)
                        request = new Request.Builder().url(sale.getUrl()).build();
                        response = client.newCall(request).execute();
                        root = htmlCleaner.clean(response.body().string());
                        sale.setTitle(firstText(root.evaluateXPath(site.nameXpath)));
                        // The URL is replaced with a relative preview path built from the id, only
                        // after the detail page was fetched from the scraped URL, so these two
                        // steps cannot swap.
                        sale.setUrl("index2.php?page=image_preview.php&image=" + sale.getId());
                        Norvolix.helper.saveSale(sale);
                    }
                    // At most 25 sales are returned, but later nodes are still looked up, and
                    // fetched and saved when they are new.
                    if (items.size() < 25) {
                        items.add(sale);
                    }
                }
            }
        } catch (XPatherException | IOException e) {
            // Any XPath or I/O failure, including one on a single detail page, ends the whole loop
            // and returns the sales gathered so far.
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
                .add("edtUsernameS", site.username)
                .add("edtPasswordS", site.password)
                .add("chkRememberS", "1")
                .add("mvc_confirm", "false")
                .add("tab_pm_Icon_Panel_highlight_row", "")
                .add("tab_pm_Icon_Panel_sort_type", "")
                .add("mvc_form_components_changed", "")
                .add("mvc_proms", "")
                .add("mvc_flags", "")
                .add("mvc_method", "login")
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
        // A failed request returns false here before the body is read.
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
