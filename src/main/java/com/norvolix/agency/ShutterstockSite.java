/*
 * Works with a token-based contributor API. login runs a two-step exchange that ends with an
 * access token, and fetchJson sends that token with each GET. accessToken and sessionStart hold
 * the shared session: login sets them, logout clears them, and tryLogin treats the session as live
 * for under an hour. fetchItems walks back day by day over earnings reports, and fetchBalance
 * reads the unpaid total and records it as daily ItemData.
 */
package com.norvolix.agency;

import android.net.UrlQuerySanitizer;
import android.os.Build;

import com.norvolix.Norvolix;
import com.norvolix.api.ApiHelper;
import com.norvolix.model.ItemData;
import com.norvolix.model.Sale;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShutterstockSite extends StockAgency {

    /**
     * clientId is sent in both login steps and in the authorize link; clientSecret is sent only in
     * the token exchange.
     */
    private String clientId = "YOUR_CLIENT_ID";
private String clientSecret = "YOUR_CLIENT_SECRET";
/**
 * Filled in the constructor from the device model and OS release; it is sent only on the two login
 * requests.
 */
private String userAgent = "";

/**
 * Null until the second login step succeeds, and set back to null by logout.
 */
private String accessToken = null;
/**
 * The time the token was received; tryLogin measures the session's age from it.
 */
private Date sessionStart = null;

    public ShutterstockSite() {
        userAgent = "Shutterstock Contributor 1.4 (" + Build.MODEL + "; Android " + Build.VERSION.RELEASE + "; en_US)";
        site = Norvolix.helper.findSite("Shutterstock");
        loadConfig();
    }

    /**
     * Fetch data from an API endpoint and parse it as JSONObject
     * @param url - API endpoint
     * @return - JSONObject, or null when the request fails
     * @throws JSONException
     */
    private JSONObject fetchJson(String url) throws JSONException {
        Request request = new Request.Builder()
                .header("Authorization", "Bearer " + accessToken)
                .url(url)
                .build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null when the call fails or the body cannot be read; a body that is not a JSON
        // object throws JSONException to the caller.
        if (response == null) return null;
        String content = null;
        try {
            content = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (content == null) return null;
        return new JSONObject(content);
    }

    @Override
    public Float fetchBalance() throws JSONException {
        JSONObject json = fetchJson(site.balanceUrl);
        if (json == null) return null;
        Float balance = 0f;
        if (json.getJSONObject("unpaid") != null) {
            if (json.getJSONObject("unpaid").getString("total_amount") != null) {
                // The unpaid total_amount text is parsed directly as a float; balance keeps its 0
                // start value only if this line is not reached.
                balance = Float.parseFloat(json.getJSONObject("unpaid").getString("total_amount"));
            }
        }
        // Each call stores the balance with the agency name and today's date formatted as
        // yyyyMMdd.
        ItemData itemData = new ItemData();
        itemData.balance = balance;
        itemData.agency = site.name;
        itemData.date = ApiHelper.formatDate(new Date(), "yyyyMMdd");
        Norvolix.helper.saveItemData(itemData);
        return balance;
    }

    @Override
    public boolean tryLogin() {
        // Without both a start time and a token there is no session to reuse.
        if (sessionStart == null || accessToken == null) {
            return false;
        }
        Date now = new Date();
        // Age is counted in whole seconds by integer division: 3599900 ms / 1000 = 3599 < 3600, so
        // the session is reused; 3600200 ms gives 3600, so login has to run again.
        return (now.getTime() - sessionStart.getTime()) / 1000 < 3600;
    }

    @Override
    public List<Sale> fetchItems(boolean cached) throws JSONException {
        List<Sale> items = new ArrayList<>();
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        // Eight requests cover today and the seven days before it, each with the same day as start
        // and end date.
        for (int i = 0; i < 8; i++) {
            // cal is reset to now on each pass, so subtracting i days counts back from today and
            // not from the previous pass.
            cal.setTime(now);
            cal.add(Calendar.DAY_OF_MONTH, -i);
            String url = String.format("https://api.shutterstock.com/v2/contributor/earnings/aggregate?aggregation=day&start_date=%s&end_date=%s&embed=media",
                    ApiHelper.formatDate(cal.getTime(), "yyyy-MM-dd"),
                    ApiHelper.formatDate(cal.getTime(), "yyyy-MM-dd"));
            JSONObject json = fetchJson(url);
            // A failed request stops the walk and returns the sales already collected from the
            // more recent days.
            if (json == null) return items;
            JSONArray aggregateEarnings = json.getJSONArray("aggregate_earnings");
            if (aggregateEarnings != null && aggregateEarnings.length() > 0) {
                // Aggregate entries within a day are read from last to first.
                for (int j = aggregateEarnings.length() - 1; j >= 0; j--) {
                    JSONObject aggregateObject = aggregateEarnings.getJSONObject(j);
                    JSONArray earnings = aggregateObject.getJSONArray("media");
                    for (int n = 0; n < earnings.length(); n++) {
                        JSONObject itemObject = earnings.getJSONObject(n);
                        Sale sale = new Sale(site);
                        sale.setId(itemObject.getString("id"));
                        // Any type other than "image" gets the video thumbnail path.
                        if (itemObject.getString("type").equalsIgnoreCase("image")) {
                            sale.setThumbnail("http://ak.picdn.net/shutterstock/photos/" + sale.getId() + "/thumb_small/photo.jpg");
                        } else {
                            sale.setThumbnail("http://ak.picdn.net/shutterstock/videos/" + sale.getId() + "/thumb/5.jpg");
                        }
                        sale.setUrl("http://image.shutterstock.com/z/stock-photo-" + sale.getId() + ".jpg");
                        sale.setPrice(itemObject.getString("total_amount"));
                        sale.setDate(ApiHelper.toCompactDate(aggregateObject.getString("start_time"), "yyyy-MM-dd"));
                        // The size check runs before the add, so up to 26 sales are returned: at
                        // size 25 the check passes and a 26th is added, and the next sale finds 26
                        // > 25 and returns.
                        if (items.size() > 25) {
                            return items;
                        }
                        items.add(sale);
                    }
                }
            }
        }
        return items;
    }

    @Override
    public boolean login() {
        if (tryLogin()) {
            return true;
        }
        boolean success = false;
        FormBody requestBody = new FormBody.Builder()
                .add("username", site.username)
                .add("password", site.password)
                .add("next", "https://android-contributor.shutterstock.com/oauth/authorize?client_id=" + clientId + "&type=web_server&state=npTGSWYeasdcaeucoXRAB8&scope=user.view+user.email+user.address+user.edit+earnings.view+media.upload+media.submit+media.edit+collections.view+collections.edit+licenses.view+licenses.create+purchases.view&redirect_uri=https%3A%2F%2Fandroid-contributor.shutterstock.com%2Foauth%2Fcallback")
                .add("client_id", clientId)
                .build();
        Request request = new Request.Builder()
                .url(site.loginUrl)
                .header("User-Agent", userAgent)
                .header("Accept", "application/json")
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
            JSONObject json = new JSONObject(response.body().string());
            // The first step posts the credentials along with an authorize link as "next"; its
            // "ok" flag decides whether the token exchange is attempted.
            success = json.getBoolean("ok");
            // The session start is recorded only after the token has been read. The return value
            // is true only when the first step's "ok" is followed by a token.
            if (success) {
                String url = json.getString("next_url");
                // The authorization code is read from the "code" query parameter of next_url and
                // traded, together with the client credentials, for an access token.
                String authCode = new UrlQuerySanitizer(url).getValue("code");
                requestBody = new FormBody.Builder()
                        .add("client_id", clientId)
                        .add("client_secret", clientSecret)
                        .add("code", authCode)
                        .build();
                request = new Request.Builder()
                        .url("https://contributor-accounts.shutterstock.com/oauth/access_token")
                        .header("User-Agent", userAgent)
                        .header("Accept", "application/json")
                        .post(requestBody)
                        .build();
                response = client.newCall(request).execute();
                json = new JSONObject(response.body().string());
                accessToken = json.getString("access_token");
                sessionStart = new Date();
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            // A parse or I/O failure in either step returns false, even when the first step
            // reported ok.
            success = false;
        }
        return success;
    }

    @Override
    public void logout() throws IOException {
        // Clearing both fields makes later tryLogin calls return false; the parent logout then
        // runs.
        accessToken = null;
        sessionStart = null;
        super.logout();
    }

    @Override
    public String resolveImageUrl(String rough) {
        return rough;
    }

}
