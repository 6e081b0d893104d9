/*
 * Handles login for an agency whose sales are not parsed: fetchItems returns null. login reuses a
 * session when tryLogin allows it. Otherwise it posts the credentials and loads a second page
 * before judging the first response.
 */
package com.norvolix.agency;

import com.norvolix.Norvolix;
import com.norvolix.model.Sale;

import java.io.IOException;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class VectorstockSite extends StockAgency {

    public VectorstockSite() {
        site = Norvolix.helper.findSite("Vectorstock");
        loadConfig();
    }

    @Override
    public boolean login() {
        if (tryLogin()) {
            return true;
        }
        FormBody requestBody = new FormBody.Builder()
                .add("login_user", site.username)
                .add("login_password", site.password)
                .add("login_remember", "1")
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
        if (response == null) return false;
        String content = null;
        try {
            content = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A follow-up GET to the /royalty-free-vectors path under site.homeUrl is made and closed
        // unread. Its failure does not change the result, which depends only on the login response
        // body.
        request = new Request.Builder()
                .url(site.homeUrl + "/royalty-free-vectors")
                .build();
        try {
            client.newCall(request).execute().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return checkLoginResponse(content);
    }

    @Override
    public List<Sale> fetchItems(boolean cached) {
        return null;
    }

}
