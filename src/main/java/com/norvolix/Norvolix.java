/*
 * Application class that keeps the app's shared state in static fields: preferences, settings,
 * database helper, analytics tracker, an OkHttp client with persistent cookies and the platform
 * trust store, a session manager, and the map of stock agencies. getInstance must store a context
 * before the constructor can do any setup, because setup runs only when a context is already
 * present. initSites builds the agency map and derives activeSites from it. onTerminate closes the
 * session manager.
 */
package com.norvolix;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.android.gms.analytics.Tracker;
import com.norvolix.session.SessionManager;
import com.norvolix.api.ApiHelper;
import com.norvolix.api.DatabaseHelper;
import com.norvolix.agency.AudiojungleAgency;
import com.norvolix.agency.BigstockphotoAgency;
import com.norvolix.agency.CanstockphotoAgency;
import com.norvolix.agency.ClipdealerAgency;
import com.norvolix.agency.ColourboxSource;
import com.norvolix.agency.CutcasterSource;
import com.norvolix.agency.DepositphotosSource;
import com.norvolix.agency.DreamstimeSource;
import com.norvolix.agency.FineArtAmericaSource;
import com.norvolix.agency.GettyImagesSource;
import com.norvolix.agency.GraphicriverSite;
import com.norvolix.agency.MostphotosSite;
import com.norvolix.agency.PanthermediaSite;
import com.norvolix.agency.PhotoduneSite;
import com.norvolix.agency.Rf123Site;
import com.norvolix.agency.ShutterstockSite;
import com.norvolix.agency.StockAgency;
import com.norvolix.agency.StockfreshSite;
import com.norvolix.agency.VectorstockSite;
import com.norvolix.agency.VideohiveSite;
import com.norvolix.model.AccountEntry;
import com.norvolix.model.AppSettings;
import com.norvolix.util.http.TlsSocketFactory;
import com.norvolix.util.http.UserAgentInterceptor;
import com.obnomex.norvolix.AnalyticsTrackers;
import com.obnomex.norvolix.receivers.AlarmManagerBroadcastReceiver;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public class Norvolix extends Application {
    private static Norvolix instance;
    private static Context appContext;
    /**
     * Assigned only during the constructor's setup, from the private file NorvolixPrefs, and null
     * until then.
     */
    public static SharedPreferences prefs;

    /**
     * Keyed by display name. LinkedHashMap keeps insertion order, which initSites fixes and
     * activeSites follows.
     */
    public static LinkedHashMap<String, StockAgency> sites;
    /**
     * Holds the site entries of agencies that pass the check in initSites, rebuilt from scratch on
     * each call.
     */
    public static List<AccountEntry> activeSites;

    /**
     * The same client is handed to SessionManager, so both share one cookie jar.
     */
    public static OkHttpClient httpClient;

    public static String userAgent;
    public static String mobileUserAgent;
    public static String appVersion;

    public static boolean snapshotPending = true;
    public static boolean debuggable;

    /**
     * Also acts as a guard: once settings is non-null, later constructions skip setup.
     */
    public static AppSettings settings;

    public static DatabaseHelper helper;
    public static SessionManager sessionManager;
    public static AlarmManagerBroadcastReceiver alarmReceiver;

    public static JSONObject config;

    public static float lastNotifiedIncome;

    /**
     * Returns the context last passed to getInstance, or null if getInstance has not been called.
     */
    public static Context getContext() {
        return Norvolix.appContext;
    }

    /**
     * Overwrites the stored context on every call, even when the instance already exists. It is
     * set before new Norvolix() because the constructor reads it.
     */
    public synchronized static Norvolix getInstance(Context appContext) {
        Norvolix.appContext = appContext;
        if (Norvolix.instance == null) {
            Norvolix.instance = new Norvolix();
        }
        return Norvolix.instance;
    }

    /**
     * Recreates both sites and activeSites on every call and drops earlier agency objects. The map
     * starts empty, so each check passes and all nineteen agencies are added in the order written.
     */
    public static void initSites() {
        Norvolix.sites = new LinkedHashMap<>();
        if (Norvolix.sites.get("Shutterstock") == null) {
            Norvolix.sites.put("Shutterstock", new ShutterstockSite());
        }
        if (Norvolix.sites.get("Getty / iStock") == null) {
            Norvolix.sites.put("Getty / iStock", new GettyImagesSource());
        }
        if (Norvolix.sites.get("Dreamstime") == null) {
            Norvolix.sites.put("Dreamstime", new DreamstimeSource());
        }
        if (Norvolix.sites.get("Depositphotos") == null) {
            Norvolix.sites.put("Depositphotos", new DepositphotosSource());
        }
        if (Norvolix.sites.get("123RF") == null) {
            Norvolix.sites.put("123RF", new Rf123Site());
        }
        if (Norvolix.sites.get("Bigstockphoto") == null) {
            Norvolix.sites.put("Bigstockphoto", new BigstockphotoAgency());
        }
        if (Norvolix.sites.get("Canstockphoto") == null) {
            Norvolix.sites.put("Canstockphoto", new CanstockphotoAgency());
        }
        if (Norvolix.sites.get("Stockfresh") == null) {
            Norvolix.sites.put("Stockfresh", new StockfreshSite());
        }
        if (Norvolix.sites.get("Panthermedia") == null) {
            Norvolix.sites.put("Panthermedia", new PanthermediaSite());
        }
        if (Norvolix.sites.get("Photodune") == null) {
            Norvolix.sites.put("Photodune", new PhotoduneSite());
        }
        if (Norvolix.sites.get("Colourbox") == null) {
            Norvolix.sites.put("Colourbox", new ColourboxSource());
        }
        if (Norvolix.sites.get("Cutcaster") == null) {
            Norvolix.sites.put("Cutcaster", new CutcasterSource());
        }
        if (Norvolix.sites.get("Vectorstock") == null) {
            Norvolix.sites.put("Vectorstock", new VectorstockSite());
        }
        if (Norvolix.sites.get("Clipdealer") == null) {
            Norvolix.sites.put("Clipdealer", new ClipdealerAgency());
        }
        if (Norvolix.sites.get("Mostphotos") == null) {
            Norvolix.sites.put("Mostphotos", new MostphotosSite());
        }
        if (Norvolix.sites.get("Fineartamerica") == null) {
            Norvolix.sites.put("Fineartamerica", new FineArtAmericaSource());
        }
        if (Norvolix.sites.get("Graphicriver") == null) {
            Norvolix.sites.put("Graphicriver", new GraphicriverSite());
        }
        if (Norvolix.sites.get("Videohive") == null) {
            Norvolix.sites.put("Videohive", new VideohiveSite());
        }
        if (Norvolix.sites.get("Audiojungle") == null) {
            Norvolix.sites.put("Audiojungle", new AudiojungleAgency());
        }

        Norvolix.activeSites = new ArrayList<>();

        // Only agencies whose account has all fields filled in become active
        for (String name : Norvolix.sites.keySet()) {
            StockAgency site = Norvolix.sites.get(name);
            // A username or password equal to "" excludes the agency, since equalsIgnoreCase("")
            // matches only the empty string. Whitespace-only values still count as filled.
            if (ApiHelper.accepts(site) && site != null && site.site != null && site.site.name != null &&
                    site.site.username != null && site.site.password != null &&
                    !site.site.username.equalsIgnoreCase("") && !site.site.password.equalsIgnoreCase("")) {
                Norvolix.activeSites.add(site.site);
            }
        }
    }

    /**
     * Setup runs only when no instance is stored, a context was stored through getInstance, and
     * settings is still null. A construction made before any getInstance call finds appContext
     * null and sets up nothing.
     */
    public Norvolix() {
        try {
            if (Norvolix.instance == null && Norvolix.appContext != null && Norvolix.settings == null) {
                Norvolix.prefs = Norvolix.appContext.getSharedPreferences("NorvolixPrefs", Context.MODE_PRIVATE);
                // If the package is not found, NameNotFoundException ends setup here and every
                // later field stays unset.
                Norvolix.appVersion = Norvolix.appContext.getPackageManager().getPackageInfo(Norvolix.appContext.getPackageName(), 0).versionName;
                // True when the app's manifest marks it debuggable.
                Norvolix.debuggable = (Norvolix.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                Norvolix.settings = ApiHelper.loadSettings();
                Norvolix.helper = DatabaseHelper.getInstance(Norvolix.appContext);
                AnalyticsTrackers.initialize(Norvolix.appContext);
                Norvolix.tracker = AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.TrackerTarget.APP);

                SharedPreferences.Editor prefsEditor = Norvolix.prefs.edit();
                // Writes the flag only on the first run. Afterwards the check is false and nothing
                // is applied.
                if (!Norvolix.prefs.getBoolean("didFirstTimeRun", false)) {
                    prefsEditor.putBoolean("didFirstTimeRun", true);
                    prefsEditor.apply();
                }

                PersistentCookieJar jar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(Norvolix.getContext()));
                // The trust manager comes from defaultTrustManager, whose checked exceptions are
                // caught below. The interceptor receives whatever value userAgent holds when this
                // line runs.
                Norvolix.httpClient = new OkHttpClient()
                        .newBuilder()
                        .cookieJar(jar)
                        .sslSocketFactory(new TlsSocketFactory(), Norvolix.defaultTrustManager())
                        .addNetworkInterceptor(new UserAgentInterceptor(Norvolix.userAgent))
                        .build();
                // Built after httpClient because it takes the client. onTerminate closes it.
                Norvolix.sessionManager = new SessionManager(Norvolix.httpClient);

                ApiHelper.loadApi();
                Norvolix.initSites();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialising with a null KeyStore loads the platform's default trusted certificates, and the
     * first X509TrustManager among the factory's managers is returned. The IllegalStateException
     * is unchecked, so none of the constructor's catch blocks handle it.
     */
    private static X509TrustManager defaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    /**
     * Assigned during constructor setup from the APP tracker target. It stays null if setup did
     * not reach that point.
     */
    public static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Skips close when setup never built a session manager. Clearing the field afterwards
        // makes a repeated call skip close too.
        if (Norvolix.sessionManager != null) {
            Norvolix.sessionManager.close();
        }
        Norvolix.sessionManager = null;
    }
}
