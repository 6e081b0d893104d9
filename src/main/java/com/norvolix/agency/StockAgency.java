/*
 * Base for agency scrapers: it holds the account entry that loadConfig fills with URLs, XPaths and
 * login markers, and the HTTP client shared by all agencies. Subclasses set site and then call
 * loadConfig in their constructors, and provide fetchItems and login. The base fetchBalance passes
 * the balance page to parseBalance, which reads either a JSON dot path or an HTML XPath and then
 * stores the balance on site and in history through Norvolix.helper. The remaining methods check
 * login markers, resolve image URLs and pull trimmed text out of cleaned HTML.
 */
package com.norvolix.agency;

import android.text.TextUtils;

import com.norvolix.Norvolix;
import com.norvolix.api.ApiHelper;
import com.norvolix.model.ItemData;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.DomSerializer;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public abstract class StockAgency {

    static {
        MediaType.parse("application/json");
    }

    /**
     * One cleaner per agency, shared by parseBalance, resolveImageUrl and extractXPath.
     */
    protected HtmlCleaner cleaner = new HtmlCleaner();
    /**
     * Null until a subclass constructor sets it; most methods here dereference it.
     */
    public com.norvolix.model.AccountEntry site;
    public OkHttpClient client;
    public boolean loggedIn = false;

    /**
     * Every agency uses the same client instance, Norvolix.httpClient, read once at
     * construction.
     */
    public StockAgency() {
        client = Norvolix.httpClient;
    }

    public abstract List<com.norvolix.model.Sale> fetchItems(boolean cached) throws IOException, JSONException;

    /**
     * Adds no headers; any I/O failure yields null, as does a balance parseBalance cannot read.
     */
    public Float fetchBalance() throws IOException, JSONException {
        Request request = new Request.Builder().url(site.balanceUrl).build();
        try {
            String response = client.newCall(request).execute().body().string();
            return parseBalance(response);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public abstract boolean login() throws IOException;

    /**
     * Makes no request and returns false unless both username and password are non-empty;
     * otherwise the home page decides through checkLoginResponse, so subclasses can call it before
     * posting a login form.
     */
    public boolean tryLogin() {
        Request request;
        Response response;
        String responseString;
        if (site.username != null && !site.username.equalsIgnoreCase("") &&
                site.password != null && !site.password.equalsIgnoreCase("")) {
            request = new Request.Builder().url(site.homeUrl).build();
            try {
                response = client.newCall(request).execute();
                responseString = response.body().string();
                return checkLoginResponse(responseString);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * loginToken is a |-separated list where any one match succeeds: a plain token matches when
     * the response contains it, a token with a leading ! matches when the response lacks the rest.
     * With "Logout|!Sign in", a page containing Logout or missing Sign in passes. An empty
     * loginToken splits into one empty token, which every response contains, so the check passes;
     * a null response, site or loginToken fails.
     */
    protected boolean checkLoginResponse(String response) {
        if (response != null && site != null && site.loginToken != null) {
            String[] tokens = site.loginToken.split("\\|");
            for (String token : tokens) {
                if (token.startsWith("!")) {
                    if (!response.contains(token.substring(1))) {
                        return true;
                    }
                } else if (response.contains(token)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isReady() {
        return checkReady(false);
    }

    /**
     * The base version reports ready without doing anything and ignores refreshPrice.
     */
    public boolean checkReady(boolean refreshPrice) {
        return true;
    }

    /**
     * Reads agency.<site.name> from Norvolix.config. A missing key throws and stops the copy
     * there, so fields before it get new values and fields after it keep their old ones. The
     * global user agent is read only while Norvolix.userAgent is still null.
     */
    public void loadConfig() {
        if (Norvolix.config != null && site != null) {
            try {
                // Global config
                if (Norvolix.userAgent == null) {
                    Norvolix.userAgent = Norvolix.config.getString("useragent");
                    Norvolix.mobileUserAgent = Norvolix.config.getString("useragentmobile");
                }

                // Agency config
                site.loginToken = Norvolix.config.getJSONObject("agency").getJSONObject(site.name).getString("logintoken");
                // Keys are read from three objects under the agency entry: urls, xpath and list;
                // logintoken sits directly under it.
                site.homeUrl = Norvolix.config.getJSONObject("agency").getJSONObject(site.name).getJSONObject("urls").getString("home");
                site.loginUrl = Norvolix.config.getJSONObject("agency").getJSONObject(site.name).getJSONObject("urls").getString("login");
                site.logoutUrl = Norvolix.config.getJSONObject("agency").getJSONObject(site.name).getJSONObject("urls").getString("logout");
                site.balanceUrl = Norvolix.config.getJSONObject("agency").getJSONObject(site.name).getJSONObject("urls").getString("balance");
                site.imagesUrl = Norvolix.config.getJSONObject("agency").getJSONObject(site.name).getJSONObject("urls").getString("images");

                site.balanceXpath = Norvolix.config.getJSONObject("agency").getJSONObject(site.name).getJSONObject("xpath").getString("balance");
                site.imageXpath = Norvolix.config.getJSONObject("agency").getJSONObject(site.name).getJSONObject("xpath").getString("image");

                site.dateFormat = Norvolix.config.getJSONObject("agency").getJSONObject(site.name).getJSONObject("list").getString("dateformat");
                site.dateXpath = Norvolix.config.getJSONObject("agency").getJSONObject(site.name).getJSONObject("list").getString("date");
                site.containerXpath = Norvolix.config.getJSONObject("agency").getJSONObject(site.name).getJSONObject("list").getString("container");
                site.idXpath = Norvolix.config.getJSONObject("agency").getJSONObject(site.name).getJSONObject("list").getString("id");
                site.nameXpath = Norvolix.config.getJSONObject("agency").getJSONObject(site.name).getJSONObject("list").getString("name");
                site.priceXpath = Norvolix.config.getJSONObject("agency").getJSONObject(site.name).getJSONObject("list").getString("price");
                site.thumbXpath = Norvolix.config.getJSONObject("agency").getJSONObject(site.name).getJSONObject("list").getString("thumb");
                site.urlXpath = Norvolix.config.getJSONObject("agency").getJSONObject(site.name).getJSONObject("list").getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only closes the reply without reading it; failures are printed, not thrown.
     */
    public void logout() throws IOException {
        Request request = new Request.Builder().url(site.logoutUrl).build();
        try {
            client.newCall(request).execute().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected Float parseBalance(String content) {
        Float newBalance = null;
        TagNode node;
        String balanceString = null;

        if (content != null) {
            // A path with a dot and no slash is read as a JSON path, such as account.balance;
            // anything else, such as //span/text(), is an HTML XPath.
            if (this.site.balanceXpath.contains(".") && !this.site.balanceXpath.contains("/")) {
                try {
                    JSONObject currentObject = new JSONObject(content);
                    String[] pathSegments = this.site.balanceXpath.split("\\.");
                    if (pathSegments.length > 0) {
                        for (int z = 0; z < pathSegments.length; z++) {
                            String key = pathSegments[z];
                            if(key.contains("[")) {
                                String[] arrayKey = key.split("\\[");
                                if(arrayKey.length > 1) {
                                    String realKey = arrayKey[0];
                                    // A segment like items[2] splits into key items and index 2
                                    // and steps into that array element, which must be an object;
                                    // a second index as in a[0][1] is ignored, giving index 0.
                                    int realIndex = Integer.parseInt(arrayKey[1].replaceAll("]", ""));
                                    currentObject = (JSONObject) currentObject.getJSONArray(realKey).get(realIndex);
                                }
                            } else {
                                // Every segment before the last must name a nested object; an
                                // array segment in last place only moves currentObject and leaves
                                // the balance null.
                                if (z < pathSegments.length - 1) {
                                    currentObject = (JSONObject) currentObject.get(key);
                                } else {
                                    // A string value goes through normalizePrice before parsing;
                                    // Integer and Double are read as numbers, and any other type
                                    // leaves the balance null.
                                    if (currentObject.get(key) instanceof String) {
                                        balanceString = currentObject.getString(key);
                                        balanceString = ApiHelper.normalizePrice(balanceString);
                                        newBalance = Float.parseFloat(balanceString);
                                    }
                                    if (currentObject.get(key) instanceof Integer || currentObject.get(key) instanceof Double) {
                                        newBalance = (float) currentObject.getDouble(key);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            } else {
                node = cleaner.clean(content);
                try {
                    Object[] matches = node.evaluateXPath(this.site.balanceXpath);
                    // When several nodes match, the last one is used.
                    Object lastMatch = null;
                    if (matches != null && matches.length > 0) {
                        lastMatch = matches[matches.length - 1];
                    }

                    String balanceText = null;

                    if (lastMatch != null) {
                        if (lastMatch instanceof TagNode) {
                            balanceText = ((TagNode) lastMatch).getText().toString();
                        } else {
                            // Any match that is not a TagNode is converted with toString.
                            balanceText = lastMatch.toString();
                        }
                    }
                    if (balanceText != null) {
                        balanceText = ApiHelper.normalizePrice(balanceText);
                        try {
                            // Unparseable text leaves the balance null without a trace.
                            newBalance = Float.parseFloat(balanceText);
                        } catch (NumberFormatException e) {
                            // Nothing to do
                        }
                    }
                } catch (XPatherException e) {
                    e.printStackTrace();
                }
            }

            // This runs whenever content is non-null, even if parsing failed, so site.balance can
            // be set to null and the account is still saved.
            this.site.balance = newBalance;
            this.site.lastBalance = Norvolix.helper.getLastBalance(this.site);
            // The day balance is looked up by today's date formatted as yyyyMMdd, the same key
            // used for the history row below.
            this.site.dayBalance = Norvolix.helper.getBalanceAtDate(this.site, ApiHelper.formatDate(new Date(), "yyyyMMdd"));
            Norvolix.helper.saveAccount(this.site);

            // A history row is written only for a parsed balance, one per call.
            if (newBalance != null) {
                ItemData item = new ItemData();
                item.balance = newBalance;
                item.agency = this.site.name;
                item.date = ApiHelper.formatDate(new Date(), "yyyyMMdd");
                Norvolix.helper.saveItemData(item);
            }
        }

        return newBalance;
    }

    /**
     * Fetches a page and takes the last imageXpath match; returns null on no match or failure.
     */
    public String resolveImageUrl(String url) {
        Response response;
        Request request = new Request.Builder().url(url).build();
        String pageHtml;
        String imageUrl = null;
        try {
            response = client.newCall(request).execute();
            pageHtml = response.body().string();

            TagNode node = cleaner.clean(pageHtml);
            Object[] urls = node.evaluateXPath(site.imageXpath);
            imageUrl = null;
            if (urls.length > 0) {
                imageUrl = (String) urls[urls.length - 1];
            }
            // A protocol-relative value gets http: in front; any other value not starting with
            // http gets site.homeUrl prepended as is.
            if (imageUrl != null && imageUrl.startsWith("//")) {
                imageUrl = "http:" + imageUrl;
            } else if (imageUrl != null && !imageUrl.startsWith("http")) {
                imageUrl = site.homeUrl + imageUrl;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XPatherException e) {
            e.printStackTrace();
        }
        return imageUrl;
    }

    /**
     * Unlike HtmlCleaner's own evaluateXPath, this builds a W3C DOM and uses the standard XPath
     * engine, so any XPath 1.0 expression works; the string result is the text of the first
     * matching node in document order, trimmed, with an empty result returned as null.
     */
    protected String extractXPath(String html, String xpath) {
        String extracted = null;
        try {
            TagNode node = cleaner.clean(html);
            DomSerializer domSerializer = new DomSerializer(new CleanerProperties());
            Document doc = domSerializer.createDOM(node);
            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xPathEvaluator = xPathFactory.newXPath();
            XPathExpression expr = xPathEvaluator.compile(xpath);
            extracted = (String) expr.evaluate(doc, XPathConstants.STRING);
            if (extracted != null) {
                extracted = extracted.trim();
            }

        } catch (ParserConfigurationException | XPathExpressionException e) {
            e.printStackTrace();
        }
        return !TextUtils.isEmpty(extracted) ? extracted : null;
    }

    /**
     * Same as extractXPath but starts from an existing node, so the DOM holds only that subtree
     * and // paths cannot reach outside it.
     */
    protected String extractNodeXPath(TagNode node, String xpath) {
        String extracted = null;
        try {
            DomSerializer domSerializer = new DomSerializer(new CleanerProperties());
            Document doc = domSerializer.createDOM(node);
            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xPathEvaluator = xPathFactory.newXPath();
            XPathExpression expr = xPathEvaluator.compile(xpath);
            extracted = (String) expr.evaluate(doc, XPathConstants.STRING);
            if (extracted != null) {
                extracted = extracted.trim();
            }

        } catch (ParserConfigurationException | XPathExpressionException e) {
            e.printStackTrace();
        }
        return !TextUtils.isEmpty(extracted) ? extracted : null;
    }

    /**
     * Reads only the first match, handling TagNode, String and StringBuilder; an empty array, null
     * or any other type gives null. A blank match comes back as an empty string, not null, so
     * callers' null checks let it through.
     */
    protected String firstText(Object[] nodes) {
        if (nodes != null && nodes.length > 0) {
            if (nodes[0] instanceof TagNode) {
                return ((TagNode) nodes[0]).getText().toString().trim();
            } else if (nodes[0] instanceof String) {
                return ((String) nodes[0]).trim();
            } else if (nodes[0] instanceof StringBuilder) {
                return ((StringBuilder) nodes[0]).toString().trim();
            }
        }
        return null;
    }
}
