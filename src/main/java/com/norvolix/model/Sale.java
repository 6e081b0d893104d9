/*
 * Carries one agency sale between DatabaseHelper and the code that uses it, normalising values as
 * they are set: setDate turns the agency's date format into yyyyMMdd, and setUrl and setThumbnail
 * make links absolute with the owning AccountEntry. The conversions read the agency's dateFormat
 * and homeUrl at the moment of setting, so those must be loaded first; changing them later does
 * not touch values already stored.
 */
package com.norvolix.model;

import com.norvolix.api.ApiHelper;

/**
 * One sale of an agency. Relative URLs are resolved against the agency's home URL, and dates are
 * kept as yyyyMMdd.
 */
public class Sale {
    private final AccountEntry agency;
    private String id;
    private String title;
    private String date;
    private String price;
    private String thumbnail;
    private String url;

    public Sale(AccountEntry agency) {
        this.agency = agency;
    }

    public AccountEntry getAgency() {
        return agency;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    /**
     * A date in the agency's date format becomes yyyyMMdd; one that is already compact, or that
     * does not parse, is kept as given.
     */
    public void setDate(String date) {
        // Eight digits are taken as already compact and left alone, so a value read back from the
        // database is not parsed again; trimming removes surrounding spaces before the agency's
        // pattern is applied.
        if (date != null && !date.matches("\\d{8}") && agency.dateFormat != null) {
            date = ApiHelper.toCompactDate(date.trim(), agency.dateFormat);
        }
        this.date = date;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = resolve(thumbnail);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = resolve(url);
    }

    /**
     * The title in lower case, with each run of other characters than letters and digits turned
     * into one dash.
     */
    public String slug() {
        // Uses the default locale to lower-case, so letters outside a-z also become dashes; the
        // second replace strips a dash at either end: "Sunset, Beach!" gives "sunset-beach".
        return title == null ? null : title.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    // The same rule as StockAgency.resolveImageUrl
    private String resolve(String link) {
        // A link starting with // gets http: in front; any other link not starting with http is
        // appended to homeUrl with no slash added, so the two parts must fit together as given.
        // With homeUrl null a relative link is kept as it is.
        if (link != null && link.startsWith("//")) {
            return "http:" + link;
        } else if (link != null && !link.startsWith("http") && agency.homeUrl != null) {
            return agency.homeUrl + link;
        }
        return link;
    }
}
