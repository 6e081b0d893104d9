/*
 * Renders the navigation menu's Toggle rows, themed from settings.currentTheme. The row labelled
 * "Norvolix Pro Account" gets its own layout and invite background; every other row reuses
 * convertView or inflates menu_row, shows its label, and loads an icon whose drawable name is
 * derived from that label.
 */
package com.norvolix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvolix.model.Toggle;
import com.obnomex.norvolix.R;

import static com.norvolix.Norvolix.settings;

public class MenuAdapter extends ArrayAdapter<Toggle> {

    public MenuAdapter(Context context) {
        super(context, 0);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // The pro row ignores convertView and inflates a new view on each call.
        if (getItem(position).label.equalsIgnoreCase("Norvolix Pro Account")) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.menu_row_pro_account, null);
            v.setBackgroundColor(getContext().getResources().getColor(settings.currentTheme.listInviteBackground));
        } else {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_row, null);
                v = convertView;
            }
            ImageView icon = (ImageView) v.findViewById(R.id.row_icon);
            TextView title = (TextView) v.findViewById(R.id.row_title);
            title.setText(getItem(position).label);

            // Icon drawable is named after the label, e.g. "Foo Bar" -> foo_bar
            String iconName = "@drawable/" + getItem(position).label.toLowerCase().replaceAll(" ", "_");
            // getIdentifier resolves the name at run time and returns 0 when no drawable matches,
            // so renaming a label means renaming its icon too.
            int imageResource = getContext().getResources().getIdentifier(iconName, null, getContext().getPackageName());
            icon.setImageResource(imageResource);
            v.setBackgroundResource(settings.currentTheme.listSelectorDrawable);
            icon.setColorFilter(getContext().getResources().getColor(settings.currentTheme.iconTintColor));

            title.setTextColor(getContext().getResources().getColor(settings.currentTheme.textActiveColor));
        }
        return v;
    }
}
