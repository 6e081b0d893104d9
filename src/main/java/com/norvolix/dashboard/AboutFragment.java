/*
 * Builds the About screen: it logs a screen view when a tracker exists, sets the shared action bar
 * title and hides its update button, fills the version and supported-agencies labels, and colours
 * all of them from the current theme. The privacy text opens an external page, and onResume asks
 * the activity to rebuild its options menu.
 */
package com.norvolix.dashboard;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.norvolix.Norvolix;
import com.norvolix.model.Theme;
import com.obnomex.norvolix.BaseActivity;
import com.obnomex.norvolix.R;

public class AboutFragment extends Fragment {
    @Override
    @SuppressLint("SetTextI18n")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Norvolix.tracker != null) {
            Norvolix.tracker.setScreenName("About");
            Norvolix.tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // Falls back to a default Theme when the settings or their theme are not set, so the colour
        // lookups below always have a theme.
        Theme theme = Norvolix.settings != null && Norvolix.settings.currentTheme != null ? Norvolix.settings.currentTheme : new Theme();
        View v = inflater.inflate(R.layout.about_fragment, container, false);
        // The action bar's custom view belongs to the hosting activity and is shared by every
        // screen, so each fragment sets its own title and hides the update control itself.
        View actionBarView = ((BaseActivity)getActivity()).getSupportActionBar().getCustomView();
        TextView title = (TextView)actionBarView.findViewById(R.id.actionbar_title);
        actionBarView.findViewById(R.id.actionbar_update).setVisibility(View.GONE);
        title.setText("About");
        ImageView imageView = (ImageView)v.findViewById(R.id.imageView);
        TextView version = (TextView)v.findViewById(R.id.version);
        TextView supported = (TextView)v.findViewById(R.id.supported);

        TextView about1 = (TextView)v.findViewById(R.id.aboutText1);
        TextView about2 = (TextView)v.findViewById(R.id.aboutText2);
        TextView about3 = (TextView)v.findViewById(R.id.aboutText3);
        TextView privacypolicylink = (TextView)v.findViewById(R.id.privacypolicy3);
        // Tapping the privacy text hands the page address to whichever app handles an ACTION_VIEW
        // intent.
        privacypolicylink.setOnClickListener(clickedView -> {
            Uri uri = Uri.parse ( "https://app-site.example/privacy-policy" ) ;
            startActivity( new Intent ( Intent.ACTION_VIEW, uri ) ) ;
        });
        // Appends to the label text already in the layout rather than replacing it.
        version.setText(version.getText() + Norvolix.appVersion);
        supported.setText(supported.getText() + "\n");
        // Adds each key of Norvolix.sites after a line break, each followed by a comma and a
        // space; with keys A and B the label becomes the layout text, a newline, then "A, B, ".
        for (String agency : Norvolix.sites.keySet()) {
            supported.setText(supported.getText() + agency + ", ");
        }
        // Cuts the last two characters, the final ", " separator, so the example ends as "A, B".
        supported.setText(supported.getText().toString().substring(0, supported.getText().length() - 2));

        v.setBackgroundColor(getResources().getColor(theme.backgroundColor));
        version.setTextColor(getResources().getColor(theme.textActiveColor));
        title.setTextColor(getResources().getColor(theme.textActiveColor));
        about1.setTextColor(getResources().getColor(theme.textActiveColor));
        about2.setTextColor(getResources().getColor(theme.textActiveColor));
        about3.setTextColor(getResources().getColor(theme.textActiveColor));
        supported.setTextColor(getResources().getColor(theme.textActiveColor));
        // Only a theme named Light, in any letter case, tints the logo dark grey; any other theme
        // shows it with no filter.
        if (theme.name.equalsIgnoreCase("Light")) {
            imageView.setColorFilter(Color.DKGRAY);
        } else {
            imageView.clearColorFilter();
        }

        return v;
    }

    @Override
    public void onResume () {
        super.onResume();
        // invalidateOptionsMenu exists from API level 11, hence the version check; it makes the
        // activity rebuild its menu for this screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActivity().invalidateOptionsMenu();
        }
    }
}
