/*
 * Holds the resource ids and chart colors for the app's two themes. A new Theme starts dark, and
 * applyDarkTheme or applyLightTheme overwrite every field in place. Views that read the shared
 * theme object therefore pick up a switch the next time they bind. Colors are stored as resource
 * ids, which callers resolve through Resources.getColor; chartPalette alone holds hex strings.
 */
package com.norvolix.model;

import com.obnomex.norvolix.R;

public class Theme {
    /**
     * Either "Dark" or "Light"; the adapters compare it ignoring case to decide how to tint logos.
     */
    public String name;

    public int navbarColor;
    public int navbarTextColor;
    public int navbarTintColor;
    public int iconTintColor;
    public int backgroundColor;
    public int alertColor;
    public int listInviteBackground;
    /**
     * A drawable id, unlike the color ids around it; the adapters use it as the row background.
     */
    public int listSelectorDrawable;
    public int listBackgroundColor;
    public int listBorderColor;
    public int textActiveColor;
    public int textInactiveColor;
    public int badgeNewDrawable;
    public int badgeDailyDrawable;
    public int badgeMonthlyDrawable;
    public int spinnerColor;
    /**
     * Always eight entries. The light theme stores the dark colors in reverse order, so "#578eb1"
     * sits at index 0 in dark mode and at index 7 in light mode.
     */
    public String[] chartPalette;
    public int chartLineColor;

    public Theme () {
        applyDarkTheme ();
    }

    public void applyDarkTheme () {
        name = "Dark";

        navbarColor = R.color.dark_navbar;
        navbarTextColor = R.color.dark_navbar_text;
        navbarTintColor = R.color.dark_navbar_tint;
        iconTintColor = R.color.dark_icon_tint;
        backgroundColor = R.color.dark_background;
        alertColor = R.color.dark_alert;

        listInviteBackground = R.color.dark_list_invite_background;
        listSelectorDrawable = R.drawable.dark_list_selector;
        listBackgroundColor = R.color.dark_list_background;
        listBorderColor = R.color.dark_list_border;

        textActiveColor = R.color.dark_text_active;
        textInactiveColor = R.color.dark_text_inactive;

        // The badge drawables are identical in both themes.
        badgeNewDrawable = R.drawable.badge_new;
        badgeDailyDrawable = R.drawable.badge_daily;
        badgeMonthlyDrawable = R.drawable.badge_monthly;

        // A fresh array is created on each apply, so a caller holding the old array keeps the old
        // order.
        chartPalette = new String[8];
        chartPalette[0] = "#578eb1";
        chartPalette[1] = "#74ADD1";
        chartPalette[2] = "#ABD9E9";
        chartPalette[3] = "#E0F3F8";
        chartPalette[4] = "#FEE090";
        chartPalette[5] = "#FDAE61";
        chartPalette[6] = "#F46D43";
        chartPalette[7] = "#ef5a52";
        chartLineColor = R.color.dark_chart_line;
        spinnerColor = R.color.dark_spinner;
    }

    public void applyLightTheme () {
        name = "Light";

        navbarColor = R.color.light_navbar;
        navbarTextColor = R.color.light_navbar_text;
        navbarTintColor = R.color.light_navbar_tint;
        iconTintColor = R.color.light_icon_tint;
        backgroundColor = R.color.light_background;
        alertColor = R.color.light_alert;

        listInviteBackground = R.color.light_list_invite_background;
        listSelectorDrawable = R.drawable.light_list_selector;
        listBackgroundColor = R.color.light_list_background;
        listBorderColor = R.color.light_list_border;

        textActiveColor = R.color.light_text_active;
        textInactiveColor = R.color.light_text_inactive;

        badgeNewDrawable = R.drawable.badge_new;
        badgeDailyDrawable = R.drawable.badge_daily;
        badgeMonthlyDrawable = R.drawable.badge_monthly;

        spinnerColor = R.color.light_spinner;
        // Filled from the last index down, which reverses the dark palette.
        chartPalette = new String[8];
        chartPalette[7] = "#578eb1";
        chartPalette[6] = "#74ADD1";
        chartPalette[5] = "#ABD9E9";
        chartPalette[4] = "#E0F3F8";
        chartPalette[3] = "#FEE090";
        chartPalette[2] = "#FDAE61";
        chartPalette[1] = "#F46D43";
        chartPalette[0] = "#ef5a52";
        chartLineColor = R.color.light_chart_line;
    }
}
