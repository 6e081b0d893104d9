/*
 * Scrapes one agency's sales page and logs in with a security token taken from its home page. Sale
 * rows come from containerXpath, while their dates come from a separate fixed XPath list matched
 * by position; the words "today" and "yesterday" are turned into dates in site.dateFormat.
 * fetchItems returns at most 25 sales and does not save them through the helper. login posts the
 * form only when tryLogin returns false.
 */
package com.norvolix.agency;

import com.norvolix.Norvolix;
import com.norvolix.api.ApiHelper;
import com.norvolix.model.Sale;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public class DreamstimeSource extends StockAgency {

    public DreamstimeSource() {
        this.site = Norvolix.helper.findSite("Dreamstime");
        loadConfig();
    }

    @Override
    public List<Sale> fetchItems(boolean cached) throws IOException {
        List<Sale> sales = new ArrayList<>();
        Request rq = new Request.Builder()
                .url(site.imagesUrl)
                .build();
        Response rp = client.newCall(rq).execute();
        String html = rp.body().string();
        HtmlCleaner cl = new HtmlCleaner();
        TagNode tn = cl.clean(html);
        try {
            Object[] items = tn.evaluateXPath(site.containerXpath);
            // dates is paired with items by index: dates[i] is read for each row i that passes the
            // null check, so there must be at least as many date nodes as that row's index plus
            // one, or an ArrayIndexOutOfBoundsException escapes the XPatherException catch.
            Object[] dates = tn.evaluateXPath("//div[@id='accountTop']//div[@class='account-list']//div[@class='account-list__date']");

            for (int i = 0; i < items.length; i++) {
                Object item = items[i];
                Sale sale = new Sale(site);
                String title = firstText(((TagNode) item).evaluateXPath(site.nameXpath));
                String name = firstText(((TagNode) item).evaluateXPath(site.nameXpath));
                String price = firstText(((TagNode) item).evaluateXPath(site.priceXpath));
                String itemId = firstText(((TagNode) item).evaluateXPath(site.idXpath));
                String url = firstText(((TagNode) item).evaluateXPath(site.urlXpath));
                // A skipped row still uses up its index, so later rows keep their positional date.
                if (title == null || name == null || price == null || url == null) {
                    continue;
                }
                // The date node's text is used as is unless it equals one of the two relative
                // words, compared case-insensitively.
                String date = ((TagNode) dates[i]).getText().toString();
                if (date.equalsIgnoreCase("today")) {
                    date = ApiHelper.formatDate(new Date(), site.dateFormat);
                } else if (date.equalsIgnoreCase("yesterday")) {
                    // Subtracting one day through Calendar crosses month and year boundaries, e.g.
                    // the first of a month yields the last day of the previous month.
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.DATE, -1);
                    date = ApiHelper.formatDate(c.getTime(), site.dateFormat);
                }
                sale.setTitle(title);
                sale.setDate(date);
                sale.setTitle(name);
                sale.setPrice(price);
                sale.setId(itemId);
                sale.setUrl(url);
                // The cap only limits the returned list; later rows are still parsed but dropped.
                if (sales.size() < 25) {
                    sales.add(sale);
                }
            }
        } catch (XPatherException e) {
            e.printStackTrace();
        }
        return sales;
    }

    @Override
    public boolean login() throws IOException {
        if (tryLogin()) {
            return true;
        }
        Request request = new Request.Builder()
                .url(site.homeUrl)
                .build();
        Response rp = client.newCall(request).execute();
        String html = rp.body().string();
        // The pattern takes an alphanumeric quoted value after "securitycheck", any one character,
        // optional spaces and a colon. The loop keeps the last match; with no match the token
        // stays empty and is posted as is.
        Pattern p = Pattern.compile("securitycheck.\\s*:\\s*\"([A-Za-z0-9]+)\"");
        Matcher m = p.matcher(html);
        String token = "";
        while (m.find()) {
            token = m.group(1);
        }

        // uname, pass, the token and a fixed action name make up the login form; chk_remember is
        // always "1".
        RequestBody rb = new FormBody.Builder()
                .add("uname", site.username)
                .add("pass", site.password)
                .add("securitycheck", token)
                .add("chk_remember", "1")
                .add("do_action", "log_into_system")
                .build();

        Request rq = new Request.Builder()
                .url(site.loginUrl)
                .post(rb)
                .build();
        Response rs = client.newCall(rq).execute();
        html = rs.body().string();

        // The reply body is judged by the inherited checkLoginResponse.
        return checkLoginResponse(html);
    }




}
