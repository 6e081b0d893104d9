/*
 * Logs into one agency through a JSON command endpoint and scrapes its sales page with XPath
 * expressions from the site record. fetchItems first loads a sales page, finds a script path in it
 * by regex and requests that script, then loads imagesUrl and turns each container node into a
 * saved Sale, returning at most 25. login chains three requests: a loginAsUser command, a
 * getRequestEarningLink command that carries the session id from the first reply, and a GET of the
 * link that second reply returns.
 */
package com.norvolix.agency;

import com.norvolix.Norvolix;
import com.norvolix.model.Sale;

import java.io.IOException;
import java.util.ArrayList;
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
import org.json.JSONException;
import org.json.JSONObject;

public class DepositphotosSource extends StockAgency {

    /**
     * Sent as dp_apikey in both login commands.
     */
    private String apiKey = "YOUR_DEPOSITPHOTOS_API_KEY";

    public DepositphotosSource() {
        this.site = Norvolix.helper.findSite("Depositphotos");
        loadConfig();
    }

    @Override
    public List<Sale> fetchItems(boolean cached) throws IOException {
        Request request = new Request.Builder()
                .url("https://depositphotos.com/sales.html")
                .build();
        Response rp = client.newCall(request).execute();
        String html = rp.body().string();
        // The pattern captures the path inside a .src='...' assignment made of letters, digits,
        // slashes, dashes and dots; only the first match is used. For example .src='/js/a-1.js'
        // gives homeUrl + "/js/a-1.js".
        Pattern p = Pattern.compile("\\.src='([/a-zA-Z0-9\\-.]*)'");
        Matcher m = p.matcher(html);
        String jsUrl = m.find() ? (site.homeUrl + m.group(1)) : "";
        // Without a match jsUrl stays empty and the script request is skipped.
        if (!jsUrl.equalsIgnoreCase("")) {
            request = new Request.Builder()
                    .url(jsUrl)
                    .build();
            rp = client.newCall(request).execute();
            // The script response is closed without reading; its content is never used.
            rp.close();
        }

        List<Sale> sales = new ArrayList<>();
        Request rq = new Request.Builder()
                .url(site.imagesUrl)
                .build();
        rp = client.newCall(rq).execute();
        String itemsHtml = rp.body().string();
        HtmlCleaner cl = new HtmlCleaner();
        TagNode tn = cl.clean(itemsHtml);
        try {
            Object[] items = tn.evaluateXPath(site.containerXpath);

            for (Object item : items) {
                Sale sale = new Sale(site);
                // Fields are read with the inherited extractNodeXPath, each XPath relative to the
                // current container node.
                String title = extractNodeXPath(((TagNode) item), site.nameXpath);
                String url = extractNodeXPath(((TagNode) item), site.urlXpath);
                String date = extractNodeXPath(((TagNode) item), site.dateXpath);
                String name = extractNodeXPath(((TagNode) item), site.nameXpath);
                String price = extractNodeXPath(((TagNode) item), site.priceXpath);
                String itemId = extractNodeXPath(((TagNode) item), site.idXpath);
                // itemId is not checked, so a sale can be saved with a null id; name repeats
                // nameXpath, so the second setTitle gives the same text.
                if (title == null || url == null || date == null || name == null || price == null) {
                    continue;
                }
                sale.setTitle(title);
                sale.setUrl(url);
                sale.setDate(date);
                sale.setTitle(name);
                sale.setPrice(price);
                sale.setId(itemId);
                // Each complete row is saved, but only the first 25 are returned.
                Norvolix.helper.saveSale(sale);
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
        RequestBody rb = new FormBody.Builder()
                .add("dp_login_user", site.username)
                .add("dp_login_password", site.password)
                .add("dp_apikey", apiKey)
                .add("dp_command", "loginAsUser")
                .build();
        Request request = new Request.Builder()
                .url(site.loginUrl)
                .post(rb)
                .build();
        Response rp = client.newCall(request).execute();
        String json = rp.body().string();
        String sessid;
        try {
            JSONObject root = new JSONObject(json);
            // getString throws when "sessionid" is missing; the catch then leaves json holding the
            // first reply, which checkLoginResponse receives.
            sessid = root.getString("sessionid");
            rb = new FormBody.Builder()
                    .add("dp_apikey", apiKey)
                    .add("dp_command", "getRequestEarningLink")
                    .add("dp_session_id", sessid)
                    .build();
            request = new Request.Builder()
                    .url(site.loginUrl)
                    .post(rb)
                    .build();
            rp = client.newCall(request).execute();
            json = rp.body().string();
            root = new JSONObject(json);
            // Only a "success" type leads to the third request; otherwise the
            // getRequestEarningLink reply is what gets checked.
            if (root.getString("type").equalsIgnoreCase("success")) {
                String earningLinkUrl = root.getString("url");
                // The returned url is appended to homeUrl, so it is treated as a path on the site.
                request = new Request.Builder()
                        .url(site.homeUrl + earningLinkUrl)
                        .build();
                rp = client.newCall(request).execute();
                json = rp.body().string();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // json is whichever reply was read last, depending on how far the chain got.
        return checkLoginResponse(json);
    }


}
