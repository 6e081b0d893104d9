/*
 * Gathers static helpers that read and write app state held on Norvolix: the JSON agency config
 * from assets, the settings and subscription expiry in Norvolix.prefs, and date, price and
 * currency conversions. Dates move between each agency's own pattern and compact yyyyMMdd text,
 * which sorts like the date it stands for, so isSubscribed and DatabaseHelper can compare days as
 * plain strings. Price text is reduced to a plain number before convertPrice turns it into dollars
 * with fixed rates. loadApi and the prefs methods need Norvolix.getContext and Norvolix.prefs to
 * be set, but isSubscribed, and so accepts, answers false when prefs is null.
 */
package com.norvolix.api;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.norvolix.Norvolix;
import com.norvolix.agency.StockAgency;
import com.norvolix.model.AppSettings;
import com.norvolix.model.Theme;
import com.norvolix.util.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide helpers: the agency config, settings, subscription, dates, prices and toasts.
 */
public class ApiHelper {
    // Dollars for one euro and for one pound
    private static final float EURO_RATE = 1.08f;
    private static final float POUND_RATE = 1.27f;

    /**
     * Reads the agency config shipped in the app's assets into Norvolix.config.
     */
    public static void loadApi() {
        // The asset is read whole into a buffer sized by available() and parsed as UTF-8 JSON; on
        // a read or parse failure the trace is printed and Norvolix.config keeps whatever value it
        // had before.
        try (InputStream in = Norvolix.getContext().getAssets().open("config.json")) {
            byte[] bytes = new byte[in.available()];
            int read = 0;
            while (read < bytes.length) {
                // A single read may return fewer bytes than asked for, so the loop keeps reading
                // at the next offset until the buffer is full.
                read += in.read(bytes, read, bytes.length - read);
            }
            Norvolix.config = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each flag starts at the AppSettings default and is replaced only when prefs hold a value
     * under its key; saveSettings writes the same keys, so the key-to-field pairs in both methods
     * must stay matched.
     */
    public static AppSettings loadSettings() {
        AppSettings settings = new AppSettings();
        SharedPreferences prefs = Norvolix.prefs;
        settings.showDailyEarnings = prefs.getBoolean("enableSound", settings.showDailyEarnings);
        settings.notifyEachAgency = prefs.getBoolean("enableSync", settings.notifyEachAgency);
        settings.showNewEarnings = prefs.getBoolean("enableAlerts", settings.showNewEarnings);
        settings.showMonthlyEarnings = prefs.getBoolean("enableVibrate", settings.showMonthlyEarnings);
        settings.enableAnalytics = prefs.getBoolean("enableAnalytics", settings.enableAnalytics);
        settings.wifiNotifications = prefs.getBoolean("enableCharts", settings.wifiNotifications);
        // The theme starts as a new Theme and is switched to light only when the stored name is
        // exactly Light; a missing entry reads as Dark and keeps the default.
        settings.currentTheme = new Theme();
        if ("Light".equals(prefs.getString("theme", "Dark"))) {
            settings.currentTheme.applyLightTheme();
        }
        return settings;
    }

    public static void saveSettings(AppSettings settings) {
        // apply() writes in the background; the theme is stored under its name, which loadSettings
        // later compares with Light.
        Norvolix.prefs.edit()
                .putBoolean("enableSound", settings.showDailyEarnings)
                .putBoolean("enableSync", settings.notifyEachAgency)
                .putBoolean("enableAlerts", settings.showNewEarnings)
                .putBoolean("enableVibrate", settings.showMonthlyEarnings)
                .putBoolean("enableAnalytics", settings.enableAnalytics)
                .putBoolean("enableCharts", settings.wifiNotifications)
                .putString("theme", settings.currentTheme.name)
                .apply();
    }

    /**
     * Keeps the subscription's expiry day, yyyyMMdd.
     */
    public static void saveSubscription(String expirationDate) {
        Norvolix.prefs.edit().putString("expirationDate", expirationDate).apply();
    }

    /**
     * True while the stored expiry is today or later.
     */
    public static boolean isSubscribed() {
        String expirationDate = Norvolix.prefs != null ? Norvolix.prefs.getString("expirationDate", null) : null;
        // A yyyyMMdd string orders like its date, so a string comparison with today's text
        // decides; an expiry equal to today compares to 0 and still counts as subscribed.
        return expirationDate != null && expirationDate.compareTo(formatDate(new Date(), "yyyyMMdd")) >= 0;
    }

    /**
     * Agencies are open to subscribers only.
     */
    public static boolean accepts(StockAgency agency) {
        return agency != null && isSubscribed();
    }

    public static boolean hasNetwork() {
        return NetworkUtils.isConnected(Norvolix.getContext());
    }

    /**
     * Shows a toast on the main thread, whichever thread calls it.
     */
    public static void showToast(final String text) {
        // Posting to a Handler on the main Looper lets background threads ask for a toast; the
        // toast is shown after the main thread's current work, not during this call.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(Norvolix.getContext(), text, Toast.LENGTH_SHORT).show());
    }

    /**
     * The drawable logo_<name>, the agency name lower-cased with only its letters and digits.
     */
    public static int getLogoId(String agency) {
        // Lower-casing uses Locale.US so letters don't change under other locales, and everything
        // outside a-z and 0-9 is then dropped: "Foo Bar-2" gives logo_foobar2. getIdentifier
        // returns 0 when no such drawable exists.
        String name = "logo_" + agency.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
        return Norvolix.getContext().getResources().getIdentifier(name, "drawable", Norvolix.getContext().getPackageName());
    }

    public static String formatDate(Date date, String pattern) {
        // A new SimpleDateFormat on each call means no formatter is shared between threads;
        // Locale.US keeps month names and digits the same on every device.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * The date at the start of the text, or null when it does not match the pattern.
     */
    public static Date parseDate(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A date in the given pattern as yyyyMMdd; text that does not parse is returned as it is.
     */
    public static String toCompactDate(String date, String pattern) {
        return convertDate(date, pattern, "yyyyMMdd");
    }

    public static String convertDate(String date, String fromPattern, String toPattern) {
        // Null input returns null, and text that fails to parse comes back unchanged, so the
        // result is not guaranteed to be in toPattern.
        Date parsed = date != null ? parseDate(date, fromPattern) : null;
        return parsed != null ? formatDate(parsed, toPattern) : date;
    }

    public static String keepDigits(String text) {
        return text != null ? text.replaceAll("[^0-9]", "") : null;
    }

    /**
     * Dots are kept with the digits, so "$1,234.50" gives "1234.50"; several dots are all kept.
     */
    public static String keepDigitsAndDots(String text) {
        return text != null ? text.replaceAll("[^0-9.]", "") : null;
    }

    /**
     * Price text as a plain number: "$1,234.50" and "1.234,50 €" both give "1234.50". A comma
     * is the decimal mark when it is the last separator and one or two digits follow it.
     */
    public static String normalizePrice(String price) {
        if (price == null) {
            return null;
        }
        // Only digits, dots, commas and minus signs survive, so a leading minus is kept.
        String number = price.replaceAll("[^0-9.,-]", "");
        int comma = number.lastIndexOf(',');
        // "1.234,50" has its last comma after the last dot with two digits following, so dots go
        // and the comma becomes a dot: "1234.50". In "1,234.50" the comma comes first, so commas
        // are dropped: "1234.50". "1,234" has three digits after the comma, so it counts as
        // thousands: "1234".
        if (comma > number.lastIndexOf('.') && number.length() - comma - 1 <= 2) {
            number = number.replace(".", "").replace(',', '.');
        } else {
            number = number.replace(",", "");
        }
        return number;
    }

    public static boolean isNumeric(String text) {
        // An optional leading minus and an optional fraction with at least one digit: "12" and
        // "-3.5" pass, ".5" and "12." fail.
        return text != null && text.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * Each rate multiplies the amount: 10 EUR gives 10.8 dollars and 10 GBP gives 12.7.
     */
    public static float toEuro(float amount) {
        return amount * EURO_RATE;
    }

    public static float toPound(float amount) {
        return amount * POUND_RATE;
    }

    /**
     * An amount in the agency's currency, in dollars. Null stays null.
     */
    public static Float convertPrice(Float amount, String currency) {
        if (amount == null) {
            return null;
        }
        // Any other currency, null included, is taken to be dollars and returned unchanged.
        if ("EUR".equals(currency)) {
            return toEuro(amount);
        }
        if ("GBP".equals(currency)) {
            return toPound(amount);
        }
        return amount;
    }

    /**
     * A stored amount as text, in dollars; none counts as 0.
     */
    public static float convertPrice(String amount, String currency) {
        // Float.valueOf throws NumberFormatException on text that isn't a number, so the amount
        // must already be plain numeric text, such as normalizePrice produces.
        return amount != null ? convertPrice(Float.valueOf(amount), currency) : 0f;
    }
}
