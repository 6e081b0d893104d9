/*
 * Shows one stock agency's recent sales as a list and opens a full image when a sale is tapped.
 * onCreateView finds the agency by the "agencyName" argument and themes the view and action bar.
 * It then starts a background task that logs in or fetches, sorts the sales newest first, and on
 * the UI thread converts prices and turns each Sale into a string map for DashboardImagesAdapter.
 * A tap reads that row's map back, downloads an image off the UI thread and hands it to
 * ImageDialogFragment as PNG bytes. The progressDialog field is shared by both tasks and by the
 * lifecycle callbacks.
 */
package com.norvolix.dashboard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.norvolix.Norvolix;
import com.norvolix.api.ApiHelper;
import com.norvolix.agency.StockAgency;
import com.norvolix.model.Sale;
import com.norvolix.model.Theme;
import com.norvolix.adapter.DashboardImagesAdapter;
import com.norvolix.util.ProgressHud;
import com.obnomex.norvolix.BaseActivity;
import com.obnomex.norvolix.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public class AgencySalesFragment extends ListFragment {

    /**
     * Set by whichever background task is starting and cleared in onPause and onDestroy; the click
     * task's onPostExecute shows the image only while this is still non-null.
     */
    public ProgressHud progressDialog;

    /**
     * Written on the worker thread in doInBackground and read in onPostExecute; stays null if
     * nothing is fetched.
     */
    private List<Sale> sales = null;
    /**
     * Holds one map per sale, built in onPostExecute; onListItemClick indexes it by list position,
     * so it must line up with the adapter rows.
     */
    private ArrayList<HashMap<String, String>> salesMaps = null;
    /**
     * Chosen once in onCreateView and reused by both tasks and by onResume.
     */
    private Theme theme;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dashboard_images_fragment, container, false);

        String agencyName = getArguments().getString("agencyName");
        // The argument must name a key in Norvolix.sites, since agency is dereferenced below
        // without a null check.
        final StockAgency agency = Norvolix.sites.get(agencyName);

        if (Norvolix.tracker != null) {
            Norvolix.tracker.setScreenName(agencyName);
            Norvolix.tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // Falls back to a default Theme when settings or its current theme are absent.
        if (Norvolix.settings != null && Norvolix.settings.currentTheme != null) {
            theme = Norvolix.settings.currentTheme;
        } else {
            theme = new Theme();
        }

        view.setBackgroundColor(getResources().getColor(theme.backgroundColor));

        // Assumes the host is a BaseActivity whose action bar has a custom view holding the title
        // and update fields.
        View actionBarView = ((BaseActivity) getActivity()).getSupportActionBar().getCustomView();

        TextView title = (TextView) actionBarView.findViewById(R.id.actionbar_title);
        TextView update = (TextView) actionBarView.findViewById(R.id.actionbar_update);

        // The last-update label belongs to the dashboard, so it is hidden on this screen.
        update.setVisibility(View.GONE);
        title.setText(agency.site.name);

        // Without network nothing is fetched and the list stays empty.
        if (ApiHelper.hasNetwork()) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    // Skips the HUD when the fragment is detached or its activity is closing, so
                    // onPostExecute has to handle a null progressDialog.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        progressDialog = ProgressHud.show(getActivity(), theme.name.equalsIgnoreCase("Dark"), "Connecting", true, true, null);
                    }
                }

                protected Void doInBackground(Void... unused) {
                    try {
                        // There are two paths: when checkReady(true) is true the agency logs in
                        // first and then fetches with false; otherwise it fetches with true
                        // directly. A failed login leaves sales as it was.
                        if (agency.checkReady(true)) {
                            boolean loginSuccess = agency.login();

                            if (loginSuccess) {
                                sales = agency.fetchItems(false);
                            } else {
                                //login failed, alert user
                                ApiHelper.showToast("Login failed!");
                            }
                        } else {
                            sales = agency.fetchItems(true);
                        }

                    } catch (Exception e) {
                        // Any exception from login or fetching, not only a timeout, ends here with
                        // this same toast.
                        ApiHelper.showToast("Network timeout!");
                        e.printStackTrace();
                    }

                    if (sales != null) {
                        Collections.sort(sales, (lhs, rhs) -> {
                            // Entries with a null or empty date go last.
                            String lhsDate = lhs == null || lhs.getDate() == null ? "" : lhs.getDate();
                            String rhsDate = rhs == null || rhs.getDate() == null ? "" : rhs.getDate();
                            // Sorts by descending raw string order. For fixed-width digit strings
                            // such as the yyyyMMdd values parsed below, string order equals
                            // numeric order, so the newest sale comes first.
                            return rhsDate.compareTo(lhsDate);
                        });
                    }

                    return null;
                }

                protected void onPostExecute(Void unused) {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // A null or empty result shows a toast instead of setting an adapter.
                    if (sales != null && sales.size() > 0) {
                        salesMaps = new ArrayList<>();

                        for (Sale s : sales) {
                            HashMap<String, String> map = new HashMap<>();

                            // Only numeric prices are converted, and currencies other than EUR and
                            // GBP keep the fetched value. setPrice writes back into the Sale, so
                            // the "price" entry gets the converted value.
                            if (ApiHelper.isNumeric(s.getPrice())) {
                                if (agency.site.currency.equals("EUR")) {
                                    s.setPrice(String.valueOf(ApiHelper.toEuro(Float.parseFloat(s.getPrice()))));
                                }
                                if (agency.site.currency.equals("GBP")) {
                                    s.setPrice(String.valueOf(ApiHelper.toPound(Float.parseFloat(s.getPrice()))));
                                }
                            }

                            // onListItemClick reads "agency" back and uses it as a
                            // Norvolix.sites key.
                            map.put("agency", s.getAgency().name);
                            map.put("url", s.getUrl());
                            map.put("name", s.getTitle());
                            map.put("date", ApiHelper.convertDate(s.getDate(), "yyyyMMdd", "dd MMM yyyy"));
                            map.put("price", s.getPrice());
                            map.put("thumb", s.getThumbnail());
                            map.put("imageId", s.getId());

                            salesMaps.add(map);
                        }

                        setListAdapter(new DashboardImagesAdapter(getActivity(), salesMaps));

                    } else {
                        // Vectorstock gets a different message when it returns nothing.
                        if (!agency.site.name.equalsIgnoreCase("Vectorstock")) {
                            ApiHelper.showToast("No recent sales!");
                        } else {
                            ApiHelper.showToast("Not supported by the agency!");
                        }
                    }
                }
            }.execute();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Cleared even when it was already null, so a click task that finishes after a pause skips
        // showing the image.
        progressDialog = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {

        if (ApiHelper.hasNetwork()) {
            new AsyncTask<Void, Void, Void>() {

                private Bitmap bitmap;
                // Captures the row's map when the task object is created on the UI thread, before
                // doInBackground runs.
                private HashMap<String, String> item = salesMaps.get(position);

                @Override
                protected void onPreExecute() {
                    progressDialog = ProgressHud.show(getActivity(), theme.name.equalsIgnoreCase("Dark"), "Connecting", true, true, null);
                }

                protected Void doInBackground(Void... unused) {
                    try {

                        String url = null;

                        // Falls back to the thumbnail when the site has a login token but an empty
                        // image XPath, or when a Shutterstock URL contains "footage" or "video". The
                        // name is lowercased to match the URL text.
                        if ((Norvolix.sites.get(item.get("agency")) != null &&
                                Norvolix.sites.get(item.get("agency")).site != null
                                        && Norvolix.sites.get(item.get("agency")).site.loginToken != null
                                        && Norvolix.sites.get(item.get("agency")).site.imageXpath.equalsIgnoreCase(""))
                                || (item.get("url") != null && item.get("url").contains("Shutterstock".toLowerCase())
                                && (item.get("url").contains("footage") || item.get("url").contains("video")))) {
                            url = item.get("thumb");
                        } else {
                            // Otherwise the agency builds the image URL from the sale's page URL.
                            url = Norvolix.sites.get(item.get("agency")).resolveImageUrl(item.get("url"));

                        }

                        if (url != null) {
                            Request imageRequest = new Request.Builder().url(url.replaceAll("http:", "https:")).build();
                            // try-with-resources closes the response after decoding. decodeStream
                            // returns null for data it cannot decode, which leaves bitmap null and
                            // skips the dialog.
                            try (Response imageResponse = Norvolix.httpClient.newCall(imageRequest).execute()) {
                                bitmap = BitmapFactory.decodeStream(imageResponse.body().byteStream());
                            }
                        }

                    } catch (IOException e) {
                        // Only I/O failures are caught here; bitmap stays null and no dialog is
                        // shown.
                        e.printStackTrace();
                    }

                    return null;
                }

                protected void onPostExecute(Void unused) {
                    if (progressDialog != null && getActivity() != null) {
                        progressDialog.dismiss();
                        if (bitmap != null) {
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            // Create and show the dialog.
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // PNG is lossless, so Android ignores the quality value 50. The bytes
                            // reach the dialog through its arguments under "bitmap".
                            bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream);
                            Bundle args = new Bundle();
                            args.putByteArray("bitmap", stream.toByteArray());
                            ImageDialogFragment newFragment = new ImageDialogFragment();
                            newFragment.setArguments(args);
                            // Added without a container view, as a dialog fragment under the tag
                            // "loading".
                            ft.add(newFragment, "loading");
                            ft.commit();
                        }
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onResume() {
        // Rebuilds the options menu for this screen. The divider colour comes from the theme kept
        // in onCreateView and is drawn one pixel high.
        getActivity().invalidateOptionsMenu();
        ListView listView = getListView();
        listView.setDivider(new ColorDrawable(getResources().getColor(theme.listBorderColor)));
        listView.setDividerHeight(1);

        super.onResume();
    }
}
