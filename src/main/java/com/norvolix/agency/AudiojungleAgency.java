/*
 * Reads the account balance and the sales list from a JSON API, authorising each request with a
 * bearer token taken from site.password. fetchItems turns array entries whose item URL mentions
 * the site name into Sale objects, and login counts as successful whenever fetchBalance yields a
 * number. Unlike the base class, this class parses the balance itself, so neither site.balance nor
 * the stored balance history is updated here, and resolveImageUrl makes no request.
 */
package com.norvolix.agency;

import com.norvolix.Norvolix;
import com.norvolix.api.ApiHelper;
import com.norvolix.model.Sale;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudiojungleAgency extends StockAgency {

    public AudiojungleAgency() {
        // The site must be set before loadConfig, which does nothing while site is null and reads
        // its URLs under site.name.
        site = Norvolix.helper.findSite("Audiojungle");
        loadConfig();


    }

    @Override
    public Float fetchBalance() {
        Request request = new Request.Builder()
                .url(site.balanceUrl)
                .header("Authorization", "Bearer " + site.password)
                .build();

        // Stays null on an I/O or JSON failure or an empty normalized string, which makes login
        // report failure.
        Float newBalance = null;

        // Response
        try {
            Response response = client.newCall(request).execute();
            String responseString = response.body().string();
            JSONObject json = new JSONObject(responseString);

            String balanceString = json.getJSONObject("account").getString("balance");
            balanceString = ApiHelper.normalizePrice(balanceString);

            if (balanceString != null && !balanceString.equalsIgnoreCase("")) {
                newBalance = Float.parseFloat(balanceString);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return newBalance;
    }

    @Override
    public List<Sale> fetchItems(boolean cached) {
        List<Sale> sales = new ArrayList<>();

        Request request = new Request.Builder()
                .url(site.imagesUrl)
                .header("Authorization", "Bearer " + site.password)
                .build();

        try {
            Response response = client.newCall(request).execute();
            String json = response.body().string();

            JSONArray salesArray = new JSONArray(json);
            for (int i = 0; i < salesArray.length(); i++) {
                JSONObject saleObject = salesArray.getJSONObject(i);
                JSONObject item = saleObject.getJSONObject("item");

                // Only sales whose item URL contains the lowercased site name are kept; a site
                // named "Foo" keeps URLs containing "foo".
                if (item.getString("url").contains(site.name.toLowerCase())) {
                    Sale sale = new Sale(site);

                    sale.setTitle(item.getString("name"));
                    sale.setId(ApiHelper.keepDigitsAndDots(item.getString("url")));
                    sale.setPrice(saleObject.getString("amount"));
                    // No per-item image is read; thumbnail and URL both point at one fixed icon.
                    sale.setThumbnail("http://stockapp.example/public/images/mobile-icon-audio.png");
                    sale.setUrl("http://stockapp.example/public/images/mobile-icon-audio.png");
                    sale.setDate(saleObject.getString("sold_at"));

                    sales.add(sale);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sales added before an exception are still returned.
        return sales;
    }

    @Override
    public boolean login() {
        return fetchBalance() != null;
    }

    @Override
    public String resolveImageUrl(String url) {
        return url;
    }
}
