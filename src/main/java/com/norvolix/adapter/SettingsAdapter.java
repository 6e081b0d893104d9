/*
 * Fills the settings list with Toggle rows, drawing each as either a section header or a setting
 * item and styling both from settings.currentTheme. Item rows show a checkmark taken from a flag
 * in Norvolix.settings or from the current theme name, chosen purely by list position, and some
 * positions also show a lock when isSubscribed() is false. The position numbers therefore have to
 * match the order of the Toggle list the caller builds.
 */
package com.norvolix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvolix.Norvolix;
import com.norvolix.model.Toggle;
import com.obnomex.norvolix.R;

import java.util.ArrayList;

import static com.norvolix.Norvolix.settings;
import static com.norvolix.api.ApiHelper.isSubscribed;

public class SettingsAdapter extends ArrayAdapter<Toggle> {

    private LayoutInflater inflater = null;
    /**
     * getView reads rows from this field; the list held by ArrayAdapter itself is the one passed
     * to the constructor.
     */
    private ArrayList<Toggle> items;

    public SettingsAdapter(Context context, ArrayList<Toggle> items) {
        super(context, 0, items);
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        Toggle toggle = items.get(position);

        // A null entry skips all binding and returns convertView as it came in.
        if (toggle != null) {
            // A toggle whose isEnabled() is true is drawn as a header with no click or long-click
            // handling; false means a selectable setting row.
            boolean isSection = toggle.isEnabled();

            if (isSection) {
                // Both branches inflate a fresh view and never reuse convertView, so a recycled
                // header cannot show up as an item or the reverse.
                vi = inflater.inflate(R.layout.settings_list_section, null);
                vi.setBackgroundColor(getContext().getResources().getColor(settings.currentTheme.navbarColor));
                vi.setOnClickListener(null);
                vi.setOnLongClickListener(null);
                vi.setLongClickable(false);
                TextView sectionTitle = (TextView) vi.findViewById(R.id.section_title);
                sectionTitle.setTextColor(getContext().getResources().getColor(settings.currentTheme.navbarTextColor));

                sectionTitle.setText(toggle.label);
            } else {
                vi = inflater.inflate(R.layout.settings_list_item, null);
                vi.setBackgroundColor(getContext().getResources().getColor(settings.currentTheme.listBackgroundColor));
                TextView item = (TextView) vi.findViewById(R.id.setting_item);
                ImageView checkmark = (ImageView) vi.findViewById(R.id.checkmark);
                ImageView lock = (ImageView) vi.findViewById(R.id.lock);
                TextView price = (TextView) vi.findViewById(R.id.price);

                // This replaces the plain background color set just above with the theme's
                // selector drawable.
                vi.setBackgroundResource(settings.currentTheme.listSelectorDrawable);
                checkmark.setColorFilter(getContext().getResources().getColor(settings.currentTheme.navbarTintColor));

                item.setTextColor(getContext().getResources().getColor(settings.currentTheme.textActiveColor));
                price.setTextColor(getContext().getResources().getColor(R.color.price));

                // Rows 1, 2 and 5 are locked without a subscription
                switch (position) {
                    case 1:
                        checkmark.setVisibility(Norvolix.settings.wifiNotifications ? View.VISIBLE : View.INVISIBLE);
                        // Without a subscription the lock replaces the checkmark even when the
                        // setting itself is on.
                        if (!isSubscribed()) {
                            lock.setVisibility(View.VISIBLE);
                            lock.setColorFilter(getContext().getResources().getColor(settings.currentTheme.textActiveColor));
                            checkmark.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case 2:
                        checkmark.setVisibility(Norvolix.settings.notifyEachAgency ? View.VISIBLE : View.INVISIBLE);
                        if (!isSubscribed()) {
                            lock.setVisibility(View.VISIBLE);
                            lock.setColorFilter(getContext().getResources().getColor(settings.currentTheme.textActiveColor));
                            checkmark.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case 4:
                        // Rows 4 and 5 reflect the theme name, so at most one of them is checked.
                        checkmark.setVisibility(settings.currentTheme.name.equalsIgnoreCase("Dark") ? View.VISIBLE : View.INVISIBLE);
                        break;
                    case 5:
                        checkmark.setVisibility(settings.currentTheme.name.equalsIgnoreCase("Light") ? View.VISIBLE : View.INVISIBLE);
                        if (!isSubscribed()) {
                            lock.setVisibility(View.VISIBLE);
                            lock.setColorFilter(getContext().getResources().getColor(settings.currentTheme.textActiveColor));
                            checkmark.setVisibility(View.INVISIBLE);
                        }
                        break;
                    // Rows 7 to 9 mirror the three earnings flags that decide the dashboard
                    // badges.
                    case 7:
                        checkmark.setVisibility(Norvolix.settings.showNewEarnings ? View.VISIBLE : View.INVISIBLE);
                        break;
                    case 8:
                        checkmark.setVisibility(Norvolix.settings.showDailyEarnings ? View.VISIBLE : View.INVISIBLE);
                        break;
                    case 9:
                        checkmark.setVisibility(Norvolix.settings.showMonthlyEarnings ? View.VISIBLE : View.INVISIBLE);
                        break;
                }
                item.setText(toggle.label);
            }
        }
        return vi;
    }

    /**
     * Replaces only the list getView reads from; the list passed to super stays in the adapter,
     * and no change is announced here.
     */
    public void setItems(ArrayList<Toggle> items) {
        this.items = items;
    }
}
