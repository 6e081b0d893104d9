/*
 * Shows a static Pro account screen. onCreateView inflates its layout, logs a screen view when a
 * tracker exists, and colours the root view, action bar title and main text from
 * Norvolix.settings.currentTheme. It also hides the action bar's update label with GONE and sets
 * the title to "Norvolix Pro". onResume only asks the activity to rebuild its options menu.
 */
package com.norvolix.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.norvolix.Norvolix;
import com.obnomex.norvolix.BaseActivity;
import com.obnomex.norvolix.R;

public class ProAccountFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.pro_account_fragment, container, false);
        // The tracker may be null; in that case analytics is skipped.
        if (Norvolix.tracker != null) {
            Norvolix.tracker.setScreenName("Pro Account");
            Norvolix.tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        BaseActivity activity = (BaseActivity) getActivity();

        TextView proAccountText = (TextView) rootView.findViewById(R.id.textView1);

        // The activity must be a BaseActivity whose support action bar has a custom view
        // containing the title and update labels.
        final View actionBarView = activity.getSupportActionBar().getCustomView();

        TextView title = (TextView) actionBarView.findViewById(R.id.actionbar_title);
        TextView updateText = (TextView) actionBarView.findViewById(R.id.actionbar_update);

        rootView.setBackgroundColor((getResources().getColor(Norvolix.settings.currentTheme.backgroundColor)));
        title.setTextColor(getResources().getColor(Norvolix.settings.currentTheme.navbarTextColor));
        proAccountText.setTextColor(getResources().getColor(Norvolix.settings.currentTheme.textActiveColor));
        updateText.setVisibility(View.GONE);

        title.setText("Norvolix Pro");

        return rootView;

    }

    @Override

    public void onResume() {
        super.onResume();
        getActivity().invalidateOptionsMenu();

    }

}
