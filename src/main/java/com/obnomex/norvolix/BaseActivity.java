/*
 * Base for the app's activities: after the standard onCreate it swaps the action bar's title for
 * the actionbar layout and colours it from the current theme, so subclasses only fill in the title
 * and update lines. It reads Norvolix.settings but falls back to a new Theme when settings or
 * their theme are missing, so it works before the app state is loaded.
 */
package com.obnomex.norvolix;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.norvolix.Norvolix;
import com.norvolix.model.Theme;

/**
 * Sets up the action bar that every screen writes to: a custom view with a title and an update
 * line, in the theme's navbar colours, and the theme's menu icon as the home button.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Theme theme = Norvolix.settings != null && Norvolix.settings.currentTheme != null ? Norvolix.settings.currentTheme : new Theme();

        // getSupportActionBar returns null under a theme without an action bar, so every activity
        // built on this class needs one.
        ActionBar actionBar = getSupportActionBar();
        View view = getLayoutInflater().inflate(R.layout.actionbar, null);
        actionBar.setCustomView(view, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // A theme named Dark, in any case, gets the blue menu icon; any other name gets the red
        // one.
        actionBar.setHomeAsUpIndicator(theme.name.equalsIgnoreCase("Dark") ? R.drawable.menu_blue : R.drawable.menu_red);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(theme.navbarColor)));
        ((TextView) view.findViewById(R.id.actionbar_title)).setTextColor(getResources().getColor(theme.navbarTextColor));
        ((TextView) view.findViewById(R.id.actionbar_update)).setTextColor(getResources().getColor(theme.navbarTextColor));
    }
}
