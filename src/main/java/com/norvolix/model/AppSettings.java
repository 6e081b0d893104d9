package com.norvolix.model;

public class AppSettings {
    public long pollInterval = 1;
    public long cacheDuration = 7 * 24 * 3600000l; // ms
    public boolean enableSound = false;
    public boolean enableSync = false;
    public boolean enableAlerts = false;
    public boolean enableVibrate;
    public boolean enableAnalytics;
    public boolean enableAutoRefresh;
    public boolean enableBadges;
    public boolean enableCharts;
    public boolean showTooltips;
    public boolean showHints;
    public int refreshCount;
    public String lastUpdated;
    public String accountKey;
    public Theme currentTheme;
}
