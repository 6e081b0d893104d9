/*
 * Turns a bearer-authenticated JSON sales feed into Sale objects, and reads an account balance
 * from a second endpoint. Both requests send site.password as the token, and login succeeds
 * exactly when a balance parses, so this class keeps no session. A feed entry is kept only when
 * its item URL contains the lowercased site name.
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

public class VideohiveSite extends StockAgency {

    public VideohiveSite() {
        // The site record is set before loadConfig and supplies every URL and the token used
        // below.
        site = Norvolix.helper.findSite("Videohive");
        loadConfig();
    }

    @Override
    public List<Sale> fetchItems(boolean cached) {
        List<Sale> items = new ArrayList<>();
        Request request = new Request.Builder()
                .url(site.imagesUrl)
                .header("Authorization", "Bearer " + site.password)
                .build();
        Response response = null;
        try {
            // If the call throws, response stays null, the body read fails in its own try, and an
            // empty list is returned.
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
            // A JSONException on any entry ends parsing, and only the sales added before it are
            // returned.
            JSONArray sales = new JSONArray(json);
            for (int i = 0; i < sales.length(); i++) {
                JSONObject saleObject = sales.getJSONObject(i);
                JSONObject itemObject = saleObject.getJSONObject("item");
                // This is a substring match: a site name "Abc" is compared as "abc", and entries
                // whose item URL lacks it are skipped.
                if (itemObject.getString("url").contains(site.name.toLowerCase())) {
                    // it's sale from current site
                    Sale sale = new Sale(site);
                    sale.setTitle(itemObject.getString("name"));
                    sale.setId(ApiHelper.keepDigitsAndDots(itemObject.getString("url")));
                    sale.setPrice(saleObject.getString("amount"));
                    // The thumbnail and the sale URL are both set to landscape_url of
                    // icon_with_video_preview.
                    sale.setThumbnail(itemObject.getJSONObject("previews").getJSONObject("icon_with_video_preview").getString("landscape_url"));
                    sale.setUrl(itemObject.getJSONObject("previews").getJSONObject("icon_with_video_preview").getString("landscape_url"));
                    sale.setDate(saleObject.getString("sold_at"));
                    items.add(sale);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    @Override
    public boolean login() {
        // True only when fetchBalance parsed a value with the configured token.
        return fetchBalance() != null;
    }

    @Override
    public String resolveImageUrl(String rough) {
        // Image URLs from the feed are used unchanged.
        return rough;
    }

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


}
