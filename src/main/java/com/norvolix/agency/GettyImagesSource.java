/*
 * Reads one agency's contributor account: a balance from JSON statement endpoints, sales from a
 * monthly tab-separated report, and a rule for when a new fetch is due. fetchAccountInfo supplies
 * the statement periods that fetchBalance uses to fill its URL template and that fetchItems uses
 * to pick the report's year and month. With cached false, fetchItems replaces the stored sales
 * with the new report and records site.lastFetch; with cached true it only loads stored sales.
 * login always calls logout first, then posts a form carrying the page's authenticity token, or
 * returns tryLogin when no token is found.
 */
package com.norvolix.agency;

import com.norvolix.Norvolix;
import com.norvolix.api.ApiHelper;
import com.norvolix.model.Sale;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class GettyImagesSource extends StockAgency {

    public GettyImagesSource() {
        this.site = Norvolix.helper.findSite("Getty / iStock");
        loadConfig();
    }

    @Override
    public Float fetchBalance() throws IOException, JSONException {
        // Stays 0 when the account status is not "success" or the chosen summary has an empty
        // caption.
        Float result = 0f;

        JSONObject accountInfo = fetchAccountInfo();
        if (accountInfo.getString("Status").equalsIgnoreCase("success")) {
            JSONArray contracts = accountInfo.getJSONObject("Options").getJSONArray("AvailableContracts");
            // The contract comes from index 1 and the period from index 0; fewer than two
            // contracts or no periods makes get throw JSONException.
            JSONObject contract = (JSONObject) contracts.get(1);
            JSONArray statPeriods = accountInfo.getJSONObject("Options").getJSONArray("AvailableStatementPeriods");
            JSONObject latestPeriod = (JSONObject) statPeriods.get(0);
            // balanceUrl is a template: "[0]" becomes the period value and "[1]" the digits of the
            // contract value, e.g. a contract value "C-123" fills in "123".
            String txDatesUrl = site.balanceUrl.replace("[0]", latestPeriod.getString("Value"))
                    .replace("[1]", ApiHelper.keepDigits(contract.getString("Value")));

            Request request = new Request.Builder()
                    .url(txDatesUrl)
                    .build();
            String json = client.newCall(request).execute().body().string();
            JSONArray paymentDates = (new JSONObject(json)).getJSONObject("Summary").getJSONArray("PaymentDates");
            // At each level, payment date, currency and summary, the last array entry is taken; an
            // empty array makes getJSONObject throw.
            JSONObject paymentDate = paymentDates.getJSONObject(paymentDates.length() - 1);
            JSONArray paymentCurrencies = paymentDate.getJSONArray("PaymentCurrencies");
            JSONObject paymentCurrency = paymentCurrencies.getJSONObject(paymentCurrencies.length() - 1);
            JSONArray summaries = paymentCurrency.getJSONArray("Summaries");
            JSONObject summary = summaries.getJSONObject(summaries.length() - 1);
            // getString throws when DisplayCaption is absent instead of returning null, so only a
            // present, non-empty caption lets DisplayAmount become the result.
            if (summary.getString("DisplayCaption") != null && !summary.getString("DisplayCaption").equalsIgnoreCase("")) {
                result = (float) summary.getDouble("DisplayAmount");
            }
        }
        return result;
    }

    @Override
    public List<Sale> fetchItems(boolean cached) throws IOException, JSONException {
        List<Sale> sales = new ArrayList<>();
        if (!cached) {
            String report;
            JSONObject accInfo = fetchAccountInfo();
            Calendar c = Calendar.getInstance();
            // When the account info has no statement periods, the report month falls back to two
            // months before now.
            if (accInfo == null || accInfo.optJSONObject("Options") == null || accInfo.getJSONObject("Options").optJSONArray("AvailableStatementPeriods") == null) {
                c.add(Calendar.MONTH, -2);
            } else {
                JSONArray statPeriods = accInfo.getJSONObject("Options").getJSONArray("AvailableStatementPeriods");
                JSONObject latestPeriod = statPeriods.getJSONObject(0);
                // The first period's Value, read as yyyy-MM-dd, sets the report's year and month.
                Date reference = ApiHelper.parseDate(latestPeriod.getString("Value"), "yyyy-MM-dd");
                c.setTime(reference);
            }

            RequestBody rb = new FormBody.Builder()
                    .add("exportIStockHistory", "false")
                    .add("reportTypes", "monthly")
                    .add("Years", c.get(Calendar.YEAR) + "")
                    .add("Months", String.format(Locale.US, "%02d", (c.get(Calendar.MONTH) + 1)))
                    .add("ContractId", "")
                    .add("exportFormat", "tsv")
                    .build();
            Request request = new Request.Builder()
                    .url(site.imagesUrl)
                    .post(rb)
                    .build();
            report = client.newCall(request).execute().body().string();

            // Stored sales for the site are cleared before parsing, so afterwards the store holds
            // only what this report produced.
            Norvolix.helper.clearSales(site.name);
            // Commas go before tabs become separators, so a value such as "1,234" stays one
            // column: "1,234\t5" becomes "1234,5".
            report = report.replaceAll(",", ""); // first let's remove commas!
            report = report.replaceAll("\t", ","); // replace tabs

            InputStream stream = new ByteArrayInputStream(report.getBytes());
            InputStreamReader isr = new InputStreamReader(stream);
            BufferedReader reader = new BufferedReader(isr);
            String line;
            //ignore first line
            reader.readLine();
            while ((line = reader.readLine()) != null) {
                // A limit of -1 keeps trailing empty fields, so column positions stay fixed; only
                // rows with more than 28 columns are used.
                String tokens[] = line.split(",", -1);
                if (tokens.length > 28) {
                    Sale sale = new Sale(site);
                    // Column 6 is the date, converted to compact form with site.dateFormat; column
                    // 17 is the id that builds the thumbnail URL, and column 19 overwrites the
                    // title first taken from column 28.
                    sale.setDate(ApiHelper.toCompactDate(tokens[6], site.dateFormat));
                    sale.setTitle(tokens[28]);
                    sale.setId(tokens[17]);
                    sale.setTitle(tokens[19]);
                    sale.setUrl("http://media.gettyimages.com/photos/picture-id" + sale.getId() + "?s=170x170");
                    sale.setPrice(sale.getPrice());
                    // Here saving sits inside the cap, so only the first 25 rows are stored as
                    // well as returned.
                    if (sales.size() < 25) {
                        sales.add(sale);
                        Norvolix.helper.saveSale(sale);
                    }
                }
            }

            // Stored in milliseconds, and only on the non-cached path; checkReady(true) reads it.
            site.lastFetch = new Date().getTime();
        } else {
            sales = Norvolix.helper.loadSales(site.name);
        }
        return sales;
    }

    @Override
    public boolean checkReady(boolean current) {
        Date now = new Date();
        // current chooses site.lastFetch, otherwise site.lastFetched; a null or zero value means
        // no fetch was recorded, so the source is ready.
        Long reference = current ? site.lastFetch : site.lastFetched;
        if (reference == null || reference == 0) {
            return true;
        }
        Date lastFetch = new Date(reference);
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(now);
        Calendar lastFetchCal = Calendar.getInstance();
        lastFetchCal.setTime(lastFetch);

        // within the same month, only ready once the 21st has passed since the last fetch
        if (nowCal.get(Calendar.MONTH) == lastFetchCal.get(Calendar.MONTH) && nowCal.get(Calendar.YEAR) == lastFetchCal.get(Calendar.YEAR)) {
            // In the same month and year, ready only when today is the 21st or later and the last
            // fetch was on or before the 21st: last fetch on the 10th and today the 21st gives
            // true, last fetch on the 22nd and today the 25th gives false. Any other month or year
            // gives true.
            if (nowCal.get(Calendar.DAY_OF_MONTH) >= 21 && lastFetchCal.get(Calendar.DAY_OF_MONTH) <= 21 && nowCal.get(Calendar.MONTH) == lastFetchCal.get(Calendar.MONTH))
                return true;
            else {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean login() throws IOException {
        // Logging out first makes every login attempt start without the previous session.
        logout();
        Request request = new Request.Builder()
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
                .addHeader("Accept-Language", "en-US,en;q=0.8;q=0.6")
                .url(site.loginUrl)
                .build();
        Response rp = client.newCall(request).execute();
        String html = rp.body().string();
        Document doc = Jsoup.parse(html);
        // The sign-in page's authenticity_token input must be echoed in the form post.
        Element tokenField = doc.select("[name=authenticity_token]").first();

        if (tokenField != null) {
            String token = tokenField.val();
            RequestBody rb = new FormBody.Builder()
                    .add("new_session[username]", site.username)
                    .add("new_session[password]", site.password)
                    .add("new_session[return_url]", "/")
                    .add("authenticity_token", token)
                    .add("elqCustomerGUID", "")
                    .add("button", "")
                    .build();

            Request rq = new Request.Builder()
                    .addHeader("Accept", "text/html,application/xhtml+xml,application/xml")
                    .addHeader("Accept-Language", "en-US,en;q=0.8,ro;q=0.6")
                    .addHeader("Referer", "https://esp.gettyimages.com/sign-in?returnUrl=/")
                    .addHeader("Upgrade-Insecure-Requests", "1")
                    .url(site.loginUrl)
                    .post(rb)
                    .build();
            Response rs = client.newCall(rq).execute();

            html = rs.body().string();
        } else {
            // Without a token no form is posted, and the tryLogin result is returned without
            // checkLoginResponse.
            return tryLogin();
        }
        return checkLoginResponse(html);
    }

    public JSONObject fetchAccountInfo() throws IOException, JSONException {
        Request request = new Request.Builder()
                .url("https://esp.gettyimages.com/ui/account_manager")
                .build();
        // The account manager page is requested before the periods endpoint; only the periods
        // reply is parsed.
        String content = client.newCall(request).execute().body().string();

        Request periodsRequest = new Request.Builder()
                .url("https://accountmanagement.gettyimages.com/Reports/AvailableStatementPeriod")
                .build();
        content = client.newCall(periodsRequest).execute().body().string();
        //parse JSON
        return new JSONObject(content);
    }

    @Override
    public String resolveImageUrl(String url) {
        // URLs are returned unchanged.
        return url;
    }
}
