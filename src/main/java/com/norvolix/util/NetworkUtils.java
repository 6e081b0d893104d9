/*
 * Answers connectivity questions from the active network that ConnectivityManager reports. Each
 * call queries afresh, and having no active network counts as not connected in all three checks.
 */
package com.norvolix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    public static NetworkInfo getNetworkInfo (Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo ();
    }

    public static boolean isConnected (Context context) {
        NetworkInfo info = NetworkUtils.getNetworkInfo (context);
        return (info != null && info.isConnected ());
    }

    public static boolean isMobileConnected (Context context) {
        NetworkInfo info = NetworkUtils.getNetworkInfo (context);
        // A connected network of another type, such as Ethernet, makes both the mobile and the
        // Wi-Fi checks return false.
        return (info != null && info.isConnected () && info.getType () == ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean isWifiConnected (Context context) {
        NetworkInfo info = NetworkUtils.getNetworkInfo (context);
        return (info != null && info.isConnected () && info.getType () == ConnectivityManager.TYPE_WIFI);
    }
}
