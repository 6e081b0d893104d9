/*
 * Keeps the app's SQLite store in three tables: accounts holds each agency's credentials and
 * latest balances, balances holds one balance per agency and yyyyMMdd day, and sales holds each
 * agency's sales keyed by agency and id. Every save replaces the row with the same key, so writing
 * again updates it rather than adding a duplicate. Earnings are not stored: findSite and
 * saveItemData recompute an account's dailyEarnings and monthlyEarnings from the balances table
 * each time. findSales and loadSales look the agency up in Norvolix.sites, so that map must hold
 * the agency before they are called.
 */
package com.norvolix.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvolix.Norvolix;
import com.norvolix.agency.StockAgency;
import com.norvolix.model.AccountEntry;
import com.norvolix.model.ItemData;
import com.norvolix.model.Sale;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stores the agency accounts, one balance row per agency and day, and the sales already read.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * One shared helper for the whole application; it is rebuilt when a different application
     * context is passed in.
     */
    private static DatabaseHelper instance;
    private final Context context;

    public static synchronized DatabaseHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The application context is kept instead of an activity's, so the helper lives as long as
        // the app; the identity comparison replaces the instance when the application context has
        // changed.
        if (instance == null || instance.context != appContext) {
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        // Database version 1; SQLiteOpenHelper calls onCreate the first time the file is opened
        // with no tables.
        super(context, "norvolix.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // name is the primary key, so each agency has exactly one account row; balances and sales
        // refer to agencies by that same name.
        db.execSQL("CREATE TABLE accounts (name TEXT PRIMARY KEY, username TEXT, password TEXT, currency TEXT, balance REAL, last_balance REAL, last_fetched INTEGER)");
        db.execSQL("CREATE TABLE balances (agency TEXT, date TEXT, balance REAL, PRIMARY KEY (agency, date))");
        db.execSQL("CREATE TABLE sales (agency TEXT, id TEXT, title TEXT, date TEXT, price TEXT, thumbnail TEXT, url TEXT, PRIMARY KEY (agency, id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The stored account of an agency, or a new one when none is stored.
     */
    public AccountEntry findSite(String name) {
        // Starting from a fresh AccountEntry means a missing row yields its defaults, USD as
        // currency; a NULL currency column also keeps USD, and NULL balances and times stay null
        // instead of reading as 0.
        AccountEntry account = new AccountEntry(name);
        try (Cursor c = getReadableDatabase().rawQuery("SELECT username, password, currency, balance, last_balance, last_fetched FROM accounts WHERE name = ?", new String[]{name})) {
            if (c.moveToFirst()) {
                account.username = c.getString(0);
                account.password = c.getString(1);
                account.currency = c.isNull(2) ? account.currency : c.getString(2);
                account.balance = c.isNull(3) ? null : c.getFloat(3);
                account.lastBalance = c.isNull(4) ? null : c.getFloat(4);
                account.lastFetched = c.isNull(5) ? null : c.getLong(5);
            }
        }
        // Earnings are recomputed on every lookup, also for an agency with no stored row, where
        // they come out as 0.
        computeEarnings(account);
        return account;
    }

    public void saveAccount(AccountEntry account) {
        ContentValues values = new ContentValues();
        values.put("name", account.name);
        values.put("username", account.username);
        values.put("password", account.password);
        values.put("currency", account.currency);
        values.put("balance", account.balance);
        values.put("last_balance", account.lastBalance);
        values.put("last_fetched", account.lastFetched);
        // CONFLICT_REPLACE deletes the row with the same name and inserts this one, so every
        // column is rewritten from the entry, nulls included.
        getWritableDatabase().insertWithOnConflict("accounts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The balance that the last check before this one saved with the account.
     */
    public Float getLastBalance(AccountEntry account) {
        // Reads the stored column, not the entry's field, so a lastBalance set on the entry but
        // not yet saved is not seen.
        return queryBalance("SELECT last_balance FROM accounts WHERE name = ?", account.name);
    }

    /**
     * Keeps the day's balance of an agency (its date as yyyyMMdd), replacing an earlier one of the
     * same day, and updates that agency's earnings.
     */
    public void saveItemData(ItemData item) {
        ContentValues values = new ContentValues();
        values.put("agency", item.agency);
        values.put("date", item.date);
        values.put("balance", item.balance);
        // A second balance for the same agency and day replaces the first, so each day keeps at
        // most one row.
        getWritableDatabase().insertWithOnConflict("balances", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Earnings are refreshed on the AccountEntry held in Norvolix.sites, which the screens
        // read; for an agency missing from that map the balance is saved and nothing else changes.
        StockAgency agency = Norvolix.sites != null ? Norvolix.sites.get(item.agency) : null;
        if (agency != null && agency.site != null) {
            computeEarnings(agency.site);
        }
    }

    /**
     * The balance of an agency on a day (yyyyMMdd) as text, or null when none is stored.
     */
    public String getBalance(String agency, String date) {
        Float balance = queryBalance("SELECT balance FROM balances WHERE agency = ? AND date = ?", agency, date);
        // The Float is handed out as text, and getBalanceAtDate parses it back.
        return balance != null ? String.valueOf(balance) : null;
    }

    public Float getBalanceAtDate(AccountEntry account, String date) {
        String balance = getBalance(account.name, date);
        return balance != null ? Float.valueOf(balance) : null;
    }

    // Today's earnings count from the last balance before today, this month's from the last one
    // before the 1st; without one, from the first balance inside the period.
    private void computeEarnings(AccountEntry account) {
        // The month's start is built from today's text: its first six characters, year and month,
        // plus 01.
        String today = ApiHelper.formatDate(new Date(), "yyyyMMdd");
        Float now = getBalanceAtDate(account, today);
        account.dailyEarnings = earningsSince(account.name, today, now);
        account.monthlyEarnings = earningsSince(account.name, today.substring(0, 6) + "01", now);
    }

    /**
     * With no balance stored for today both earnings are 0. The base is the latest balance
     * strictly before start, or failing that the earliest on or after it, which can be today's own
     * row: with 100 stored the day before and 130 today the daily earnings are 30, and with only
     * today's 130 stored they are 0.
     */
    private float earningsSince(String agency, String start, Float now) {
        if (now == null) {
            return 0f;
        }
        Float base = queryBalance("SELECT balance FROM balances WHERE agency = ? AND date < ? ORDER BY date DESC LIMIT 1", agency, start);
        if (base == null) {
            base = queryBalance("SELECT balance FROM balances WHERE agency = ? AND date >= ? ORDER BY date LIMIT 1", agency, start);
        }
        return base != null ? now - base : 0f;
    }

    // The first row's single value, or null
    private Float queryBalance(String sql, String... args) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            // moveToFirst is false on an empty result and isNull catches a NULL column; both give
            // null rather than the 0 that getFloat would return.
            return c.moveToFirst() && !c.isNull(0) ? c.getFloat(0) : null;
        }
    }

    public void saveSale(Sale sale) {
        ContentValues values = new ContentValues();
        // The agency column comes from the sale's AccountEntry, so every saved sale must have one.
        values.put("agency", sale.getAgency().name);
        values.put("id", sale.getId());
        values.put("title", sale.getTitle());
        values.put("date", sale.getDate());
        values.put("price", sale.getPrice());
        values.put("thumbnail", sale.getThumbnail());
        values.put("url", sale.getUrl());
        // A sale saved again with the same agency and id overwrites the stored row instead of
        // duplicating it.
        getWritableDatabase().insertWithOnConflict("sales", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The stored sale with the same agency and id, or null.
     */
    public Sale findSale(Sale sale) {
        // No stored row can equal a null id in SQL, so the query is skipped.
        if (sale.getId() == null) {
            return null;
        }
        List<Sale> found = querySales(sale.getAgency(), "agency = ? AND id = ?", sale.getAgency().name, sale.getId());
        return found.isEmpty() ? null : found.get(0);
    }

    public List<Sale> findSales(String date, String agency) {
        // The sales are tied to the AccountEntry in Norvolix.sites, so an agency name missing from
        // that map throws NullPointerException here and in loadSales.
        return querySales(Norvolix.sites.get(agency).site, "agency = ? AND date = ?", agency, date);
    }

    public List<Sale> loadSales(String agency) {
        return querySales(Norvolix.sites.get(agency).site, "agency = ?", agency);
    }

    public void clearSales(String agency) {
        // Only the sales rows go; the account and its balance history stay.
        getWritableDatabase().delete("sales", "agency = ?", new String[]{agency});
    }

    private List<Sale> querySales(AccountEntry account, String where, String... args) {
        List<Sale> sales = new ArrayList<>();
        // Newest first by the compact date text; rows with a NULL date sort last in descending
        // order.
        try (Cursor c = getReadableDatabase().query("sales", new String[]{"id", "title", "date", "price", "thumbnail", "url"}, where, args, null, null, "date DESC")) {
            while (c.moveToNext()) {
                // The setters run their conversions again on stored values, which leaves
                // eight-digit dates and links starting with http unchanged.
                Sale sale = new Sale(account);
                sale.setId(c.getString(0));
                sale.setTitle(c.getString(1));
                sale.setDate(c.getString(2));
                sale.setPrice(c.getString(3));
                sale.setThumbnail(c.getString(4));
                sale.setUrl(c.getString(5));
                sales.add(sale);
            }
        }
        return sales;
    }
}
