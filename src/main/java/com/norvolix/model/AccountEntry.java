/*
 * Holds one agency account's state as public fields that other classes read and write directly:
 * DatabaseHelper loads and saves the credentials, currency and balances and fills in the earnings.
 * Balances and times are boxed Float and Long, so null marks a value that is unknown, as distinct
 * from zero.
 */
package com.norvolix.model;

/**
 * One agency account: its credentials and balances, and the URLs and XPaths that
 * StockAgency.loadConfig copies from the agency config.
 */
public class AccountEntry {
    public String name;
    public String username;
    public String password;
    /**
     * The default kept when no currency is stored; ApiHelper.convertPrice treats it as dollars.
     */
    public String currency = "USD";

    public Float balance;
    public Float previousBalance;
    public Float lastBalance;
    public Float dayBalance;
    // Today's and this month's earnings, computed from the stored balance history
    public float dailyEarnings;
    public float monthlyEarnings;

    public Long lastFetched;
    public Long lastFetch;

    public String loginToken;
    public String homeUrl;
    public String loginUrl;
    public String logoutUrl;
    public String balanceUrl;
    public String imagesUrl;

    public String balanceXpath;
    public String imageXpath;

    public String dateFormat;
    public String dateXpath;
    public String containerXpath;
    public String idXpath;
    public String nameXpath;
    public String priceXpath;
    public String thumbXpath;
    public String urlXpath;

    public AccountEntry(String name) {
        this.name = name;
    }

    /**
     * Clears what a failed login leaves behind: the typed credentials.
     */
    public void reset() {
        // Balances, fetch times and config fields are left as they are.
        username = null;
        password = null;
    }
}
