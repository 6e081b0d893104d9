/*
 * Turns a bearer-authenticated JSON sales feed into Sale objects, and reads an account balance
 * from a second endpoint. Both requests take their URL from the site record and use site.password
 * as the token, and this class keeps no session state of its own. A sale is kept only when its
 * item URL contains the lowercased site name, so the same feed can be filtered per agency.
 */
package com.norvolix.agency;

import com.norvolix.Norvolix;
import com.norvolix.api.ApiHelper;
import com.norvolix.model.Sale;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sales source backed by a JSON API, authenticated with a bearer token taken from site.password.
 * Only the balance call is used to check login.
 */
public class GraphicriverSite extends StockAgency {

    public GraphicriverSite() {
        // The site record is assigned before loadConfig runs, and every request below reads its
        // URLs and password.
        site = Norvolix.helper.findSite("Graphicriver");
        loadConfig();
    }

    /**
     * Returns the sales found in the items feed; cached is not used. A JSONException on any entry
     * ends parsing, and only the sales added before it are returned.
     */
    @Override
    public List<Sale> fetchItems(boolean cached) {
        List<Sale> items = new ArrayList<>();
        Request request = new Request.Builder()
                .url(site.imagesUrl)
                .header("Authorization", "Bearer " + site.password)
                .build();
        Response response = null;
        try {
            // If the call throws, response stays null, the body read below fails inside its own
            // try, json stays null and an empty list is returned.
            response = client.newCall(request).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String json = null;
        try {
            json = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (json == null) return items;
        try {
            JSONArray sales = new JSONArray(json);
            for (int i = 0; i < sales.length(); i++) {
                JSONObject saleObject = sales.getJSONObject(i);
                JSONObject itemObject = saleObject.getJSONObject("item");
                // This is a plain substring test: a site name "Abc" becomes "abc", and an entry
                // whose item URL lacks "abc" anywhere is skipped without error.
                if (itemObject.getString("url").contains(site.name.toLowerCase())) {
                    // it's sale from current site
                    Sale sale = new Sale(site);
                    sale.setTitle(itemObject.getString("name"));
                    sale.setId(ApiHelper.keepDigitsAndDots(itemObject.getString("url")));
                    sale.setPrice(saleObject.getString("amount"));
                    // The thumbnail and the sale URL both come from the icon_with_square_preview
                    // object, one from square_url and one from icon_url.
                    sale.setThumbnail(itemObject.getJSONObject("previews").getJSONObject("icon_with_square_preview").getString("square_url"));
                    sale.setUrl(itemObject.getJSONObject("previews").getJSONObject("icon_with_square_preview").getString("icon_url"));
                    sale.setDate(saleObject.getString("sold_at"));
                    items.add(sale);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Returns null when no body could be read, when the JSON lacks account.balance, or when
     * normalizePrice gives null or an empty string; otherwise returns the normalized text parsed
     * as a float.
     */
    @Override
    public Float fetchBalance() {
        Request request = new Request.Builder()
                .url(site.balanceUrl)
                .header("Authorization", "Bearer " + site.password)
                .build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String json = null;
        try {
            json = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (json == null) return null;
        JSONObject responseObject = null;
        Float balance = null;
        try {
            responseObject = new JSONObject(json);
            String balanceString = ApiHelper.normalizePrice(responseObject.getJSONObject("account").getString("balance"));
            if (balanceString != null && !balanceString.equalsIgnoreCase("")) {
                balance = Float.parseFloat(balanceString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return balance;
    }

    /**
     * Image URLs taken from the feed are used unchanged.
     */
    @Override
    public String resolveImageUrl(String rough) {
        return rough;
    }

    /**
     * Success only means a balance could be parsed with the configured token; nothing is stored
     * between calls.
     */
    @Override
    public boolean login() {
        return fetchBalance() != null;
    }

}
