/*
 * Mutable holder of app-wide settings. Fields without initializers start as false, 0 or null, so
 * currentTheme must be set before themed views read it.
 */
package com.norvolix.model;

public class AppSettings {
    public long pollInterval = 1;
    /**
     * 7 × 24 × 3,600,000 gives 604,800,000 ms, which is seven days.
     */
    public long cacheDuration = 7 * 24 * 3600000l; // ms
    public boolean showDailyEarnings = false;
    public boolean notifyEachAgency = false;
    public boolean showNewEarnings = false;
    public boolean showMonthlyEarnings;
    public boolean enableAnalytics;
    public boolean enableAutoRefresh;
    public boolean enableBadges;
    public boolean wifiNotifications;
    public boolean showTooltips;
    public boolean showHints;
    public int refreshCount;
    public String lastUpdated;
    public String accountKey;
    public Theme currentTheme;
}
