/*
 * Shows the sign-in form for one agency and turns its button into Login or Logout depending on
 * whether credentials are already stored. onCreateView themes the form, adapts field hints and
 * input types to the site's name, and wires the button. A click either calls clearCredentials to
 * blank, save and log out, or copies the typed values into the agency's site entry and calls
 * attemptLogin. attemptLogin runs the login on a worker thread and saves the account on success;
 * both paths leave the screen by popping the fragment back stack.
 */
package com.norvolix.dashboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.norvolix.Norvolix;
import com.norvolix.api.ApiHelper;
import com.norvolix.agency.StockAgency;
import com.norvolix.model.AccountEntry;
import com.norvolix.util.ProgressHud;
import com.obnomex.norvolix.BaseActivity;
import com.obnomex.norvolix.R;

import java.io.IOException;

import org.json.JSONException;

public class LoginFragment extends Fragment {
    /**
     * Progress overlay shown by attemptLogin and dismissed from the worker thread once the login
     * succeeds, fails or throws.
     */
    private ProgressHud progressDialog;

    private void attemptLogin(StockAgency stockAgency) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The overlay uses its dark style only when the current theme is named Dark, in any letter
        // case.
        progressDialog = ProgressHud.show(getActivity(), Norvolix.settings.currentTheme.name.equalsIgnoreCase("Dark"), "Connecting", true, true, null);

        // Login needs both a username and a password on the site entry; if either is null or
        // empty, the form closes instead of contacting the agency.
        if (stockAgency.site.username == null || stockAgency.site.username.equalsIgnoreCase("") ||
                stockAgency.site.password == null || stockAgency.site.password.equalsIgnoreCase("")) {
            // A null window token means the view is not attached to a window, so neither the
            // keyboard nor the back stack is touched then.
            if (getView() != null && getView().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    try {
                        getActivity().getSupportFragmentManager().popBackStack();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
            return;
        }

        Runnable runnable = () -> {
            try {
                // Looper.prepare gives this worker thread a message queue, which Android classes
                // such as Toast and Handler need on the thread that creates them.
                Looper.prepare();
                // Marks the agency as not logged in before trying, so a failed or thrown attempt
                // does not leave an earlier logged-in state behind.
                stockAgency.loggedIn = false;

                if (stockAgency.login()) {
                    // The account is saved before Norvolix.initSites runs, and the balance is
                    // fetched only after both, all on this worker thread.
                    Norvolix.helper.saveAccount(stockAgency.site);
                    Norvolix.initSites();

                    stockAgency.fetchBalance();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    if (getActivity() != null) {
                        // Fragment transactions and view access belong on the main thread, so
                        // hiding the keyboard and popping the back stack are posted there;
                        // getActivity is checked first because the fragment may no longer be
                        // attached.
                        getActivity().runOnUiThread(() -> {
                            if (getView() != null && getView().getWindowToken() != null) {
                                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                                try {
                                    getActivity().getSupportFragmentManager().popBackStack();
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    stockAgency.site.reset();
                    ApiHelper.showToast("Login failed!");
                }
            } catch (JSONException | IOException e) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Reset as after a failed login, so the next tap tries again.
                stockAgency.site.reset();
                ApiHelper.showToast("Network timeout!");
                e.printStackTrace();
            }
        };
        // Runs the login, which can throw IOException, off the main thread; the thread is not tied
        // to the fragment's lifecycle and may finish after the screen is gone.
        new Thread(runnable).start();
    }

    /**
     * Blanks the stored username and password and saves them before logging out, so the account
     * counts as signed out even if the logout call throws, since that exception is only printed.
     */
    private void clearCredentials(StockAgency stockAgency) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        stockAgency.site.username = "";
        stockAgency.site.password = "";
        Norvolix.helper.saveAccount(stockAgency.site);
        Norvolix.initSites();

        Runnable runnable = () -> {
            try {
                // Logout runs on its own thread and is not awaited; the screen closes right after
                // the thread starts.
                stockAgency.logout();
            } catch (IOException e) {
                e.printStackTrace();
            }
        };

        new Thread(runnable).start();

        // Same closing steps as the empty-credential path in attemptLogin: hide the keyboard and
        // pop back, skipped when the view is not attached or the activity is finishing.
        if (getView() != null && getView().getWindowToken() != null) {
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.accounts_login_fragment, container, false);

        // Requires an "agencyName" argument that is a key in Norvolix.sites. The tracker and
        // settings are used here without null checks.
        String agencyName = getArguments().getString("agencyName");
        StockAgency stockAgency = Norvolix.sites.get(agencyName);
        AccountEntry accountEntry = stockAgency.site;

        Norvolix.tracker.setScreenName("Login " + agencyName);
        Norvolix.tracker.send(new HitBuilders.ScreenViewBuilder().build());

        View actionBarView = ((BaseActivity)getActivity()).getSupportActionBar().getCustomView();
        TextView title = (TextView)actionBarView.findViewById(R.id.actionbar_title);
        actionBarView.findViewById(R.id.actionbar_update).setVisibility(View.GONE);
        title.setText(stockAgency.site.name);

        Button loginButton = (Button)view.findViewById(R.id.loginButton);
        TextView textLoginLabel = (TextView)view.findViewById(R.id.textLoginLabel);
        EditText username = (EditText)view.findViewById(R.id.username);
        EditText password = (EditText)view.findViewById(R.id.password);
        Spinner currency = (Spinner)view.findViewById(R.id.currency);
        TextView createToken = (TextView)view.findViewById(R.id.createToken);
        TextView createTokenText = (TextView)view.findViewById(R.id.createTokenText);

        view.setBackgroundColor(getResources().getColor(Norvolix.settings.currentTheme.backgroundColor));
        textLoginLabel.setTextColor(getResources().getColor(Norvolix.settings.currentTheme.textActiveColor));
        username.setTextColor(getResources().getColor(Norvolix.settings.currentTheme.textActiveColor));
        username.setHintTextColor(getResources().getColor(Norvolix.settings.currentTheme.textInactiveColor));
        username.getBackground().setColorFilter(getResources().getColor(Norvolix.settings.currentTheme.navbarTintColor), PorterDuff.Mode.SRC_ATOP);
        password.setTextColor(getResources().getColor(Norvolix.settings.currentTheme.textActiveColor));
        password.setHintTextColor(getResources().getColor(Norvolix.settings.currentTheme.textInactiveColor));
        password.getBackground().setColorFilter(getResources().getColor(Norvolix.settings.currentTheme.navbarTintColor), PorterDuff.Mode.SRC_ATOP);
        loginButton.setTextColor(getResources().getColor(Norvolix.settings.currentTheme.navbarTintColor));
        loginButton.getBackground().setColorFilter(getResources().getColor(Norvolix.settings.currentTheme.navbarTintColor), PorterDuff.Mode.SRC_ATOP);
        currency.getBackground().setColorFilter(getResources().getColor(Norvolix.settings.currentTheme.navbarTintColor), PorterDuff.Mode.SRC_ATOP);

        createToken.setOnClickListener(v -> {
            Uri uri = Uri.parse ( "https://build.envato.com/create-token/" ) ;
            startActivity( new Intent ( Intent.ACTION_VIEW, uri ) ) ;
        });

        RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams)loginButton.getLayoutParams();
        // INVISIBLE keeps the currency picker's space in the layout, so the button is re-anchored
        // directly below the password field instead.
        currency.setVisibility(View.INVISIBLE);
        buttonParams.addRule(RelativeLayout.BELOW, R.id.password);
        loginButton.setLayoutParams(buttonParams);

        username.setHint("username");
        // Sites in this list sign in with an email address, so the username hint changes; names
        // are compared ignoring case.
        if (accountEntry.name.equalsIgnoreCase("Getty / iStock") || accountEntry.name.equalsIgnoreCase("Colourbox") || accountEntry.name.equalsIgnoreCase("Mostphotos") || accountEntry.name.equalsIgnoreCase("Alamy") || accountEntry.name.equalsIgnoreCase("Fineartamerica") || accountEntry.name.equalsIgnoreCase("Pixta") || accountEntry.name.equalsIgnoreCase("FeaturePics") || accountEntry.name.equalsIgnoreCase("FreeDigitalPhotos")) {
            username.setHint("email");
        }

        // These four sites take an API token in place of a password, and only they show the link
        // and text for creating one.
        if (accountEntry.name.equalsIgnoreCase("Photodune") || accountEntry.name.equalsIgnoreCase("Graphicriver") || accountEntry.name.equalsIgnoreCase("Videohive") || accountEntry.name.equalsIgnoreCase("Audiojungle")) {
            createToken.setVisibility(View.VISIBLE);
            createTokenText.setVisibility(View.VISIBLE);
        } else {
            createToken.setVisibility(View.INVISIBLE);
            createTokenText.setVisibility(View.INVISIBLE);
        }

        if (accountEntry.name.equalsIgnoreCase("Photodune") || accountEntry.name.equalsIgnoreCase("Graphicriver") || accountEntry.name.equalsIgnoreCase("Videohive") || accountEntry.name.equalsIgnoreCase("Audiojungle")) {
            password.setHint("api token");
            // TYPE_CLASS_TEXT without a password variation shows the token as plain text instead
            // of masking it.
            password.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // This site takes an access key and secret key pair, also entered as plain text.
        if (accountEntry.name.equalsIgnoreCase("MotionElements")) {
            username.setHint("access key");
            password.setHint("secret key");
            password.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // Fills the fields with any stored credentials; a TextView shows a null value as empty
        // text.
        username.setText(accountEntry.username);
        password.setText(accountEntry.password);

        // Either stored value being non-empty makes this a Logout button, matching the test in the
        // click handler below.
        if (accountEntry.username != null && !accountEntry.username.equalsIgnoreCase("")) {
            loginButton.setText("Logout");
        } else {
            if (accountEntry.password != null && !accountEntry.password.equalsIgnoreCase("")) {
                loginButton.setText("Logout");
            } else {
                loginButton.setText("Login");
            }
        }

        // Swaps in the pressed drawable on touch down and restores the normal one on up or cancel,
        // with matching text colours; a Dark theme uses the blue pair, any other the red.
        loginButton.setOnTouchListener((v, event) -> {
            Drawable originalDrawable;
            Drawable pressedDrawable;
            if (Norvolix.settings.currentTheme.name.equalsIgnoreCase("Dark")) {
                originalDrawable = getResources().getDrawable(R.drawable.blue_rounded_button);
                pressedDrawable = getResources().getDrawable(R.drawable.blue_rounded_button_pressed);
            } else {
                originalDrawable = getResources().getDrawable(R.drawable.red_rounded_button);
                pressedDrawable = getResources().getDrawable(R.drawable.red_rounded_button_pressed);
            }
            switch (event.getAction() ) {
                case MotionEvent.ACTION_DOWN:
                    // setBackground exists from API level 16; older versions need
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        loginButton.setBackgroundDrawable(pressedDrawable);
                    } else {
                        loginButton.setBackground(pressedDrawable);
                    }
                    loginButton.setTextColor(getResources().getColor(Norvolix.settings.currentTheme.backgroundColor));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        loginButton.setBackgroundDrawable(originalDrawable);
                    } else {
                        loginButton.setBackground(originalDrawable);
                    }
                    loginButton.setTextColor(getResources().getColor(Norvolix.settings.currentTheme.navbarTintColor));
                    break;
            }
            // Returning false leaves the event unconsumed, so the click listener still fires after
            // the colour change.
            return false;
        });

        loginButton.setOnClickListener(v -> {
            // stored credentials mean the button acts as logout
            if (stockAgency.site.username != null && !stockAgency.site.username.equalsIgnoreCase("") || stockAgency.site.password != null && !stockAgency.site.password.equalsIgnoreCase("")) {
                // Logout needs a network connection; without one the tap is ignored and the stored
                // credentials stay.
                if (ApiHelper.hasNetwork()) {
                    clearCredentials(stockAgency);
                }
                return;
            }

            // With no stored credentials, an empty username or password field makes the tap do
            // nothing.
            if (username.getText().toString().equalsIgnoreCase("") || password.getText().toString().equalsIgnoreCase("")) {
                return;
            }

            // The typed values go onto the shared site entry before the network check, and
            // attemptLogin reads them from there; with no network they stay on the entry and no
            // login starts.
            stockAgency.site.username = username.getText().toString();
            stockAgency.site.password = password.getText().toString();

            if (ApiHelper.hasNetwork()) {
                attemptLogin(stockAgency);
            }
        });

        return view;
    }

    @Override
    public void onResume () {
        super.onResume();
        // Rebuilds the activity's options menu for this screen once the fragment is resumed.
        getActivity().invalidateOptionsMenu();
    }
}
