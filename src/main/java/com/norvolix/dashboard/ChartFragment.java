/*
 * Draws a bar chart of one agency's daily balances for the current month inside a WebView.
 * onCreateView reads the agency name argument, asks Norvolix.helper for each day's stored balance,
 * converts it with the account's currency, and splices the day labels, balances, theme colour and
 * scale step into an HTML page. That page loads a charting script from the app's assets, and its
 * own script sizes the canvas and redraws it on resize or rotation.
 */
package com.norvolix.dashboard;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.norvolix.Norvolix;
import com.norvolix.api.ApiHelper;
import com.norvolix.model.AccountEntry;
import com.obnomex.norvolix.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ChartFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Norvolix.tracker.setScreenName("Bar Chart");
        Norvolix.tracker.send(new HitBuilders.ScreenViewBuilder().build());
        View v = inflater.inflate(R.layout.pie_chart_fragment, container, false);
        // Needs an "agencyName" argument naming an account that Norvolix.helper can find; that
        // account's currency drives the conversion below.
        String agencyName = getArguments().getString("agencyName");
        AccountEntry accountEntry = Norvolix.helper.findSite(agencyName);
        v.setBackgroundColor(getResources().getColor(Norvolix.settings.currentTheme.backgroundColor));

        // the colour resource reads "#AARRGGBB"; the first three characters are dropped
        String data, chartData = "labels : [{days}],"+
                "datasets : [{fillColor: '#%s',strokeColor: '#%s',scaleFontFamily: 'Helvetica',scaleFontSize: 10,"+
                "data: [{balances}]}]";
        // Fill and stroke both receive the same theme colour, so each bar is drawn in one solid
        // colour.
        chartData = String.format(chartData, getResources().getString(Norvolix.settings.currentTheme.chartLineColor).substring(3, getResources().getString(Norvolix.settings.currentTheme.chartLineColor).length()), getResources().getString(Norvolix.settings.currentTheme.chartLineColor).substring(3, getResources().getString(Norvolix.settings.currentTheme.chartLineColor).length()));

        Calendar calendar = GregorianCalendar.getInstance();
        // The chart always spans every day of the current month, whether or not a balance exists
        // for it; a 31-day month gives 31 bars.
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        float maxBalance = 0;
        String days = "", balances = "";
        Date date = new Date();
        // Only odd days carry a number label and even days an empty one, which thins the axis; a
        // 30-day month gives 1, '', 3, '' and so on up to 29, ''.
        for (int i = 1; i <= lastDay; i++) {
            if (i % 2 == 0) {
                days += "'', ";
            } else {
                days += i + ",";
            }
        }
        String formattedDate = ApiHelper.formatDate(date, "yyyyMMdd");
        // Dropping the two day digits leaves the year and month, so appending each day formatted
        // with %02d yields every date of this month in yyyyMMdd form; day 7 ends in 07.
        formattedDate = formattedDate.substring(0, formattedDate.length() - 2);
        for (int i = 1; i <= lastDay; i++) {
            String balanceDate = formattedDate + String.format("%02d", i);

            String dayBalance = Norvolix.helper.getBalance(agencyName, balanceDate);
            float floatBalance =  ApiHelper.convertPrice(dayBalance, accountEntry.currency);
            // Locale.US forces a dot as the decimal separator, because a comma would split one
            // balance into two array items in the script.
            balances += String.format(Locale.US, "%.02f,", floatBalance);

            // maxBalance starts at 0, so negative balances never raise it and the scale stays
            // anchored at zero.
            if (maxBalance < floatBalance) {
                maxBalance = floatBalance;
            }
        }
        if (days.length() > 0) {
            days = days.substring(0, days.length() - 1);
        }
        if (balances.length() > 0) {
            // Removes the comma after the last balance so the script receives a well-formed array.
            balances = balances.substring(0, balances.length() -1);
        }

        chartData = chartData.replace("{days}", days);
        chartData = chartData.replace("{balances}", balances);
        // renderChart fills the window width and, when the window is taller than it is wide, sets
        // the height equal to the width, then centres the canvas; resize and orientation events
        // call it again.
        data  = "<html><head><meta name='viewport' content='initial-scale=1, user-scalable=no'/><script type='text/javascript' src='file:" +
                "///android_asset/Chart.min.js'></script><style>#canvas {" +
                "width: 100%; " +
                "height: 100%; " +
                "position: absolute;" +
                "} " +
                "</style>" +
                "</head>" +
                "" +
                "<body style='width:100%; height:100%; margin:0px;'><canvas id='canvas'></canvas>" +
                "<script>function renderChart() {" +
                "var widthToHeight = 3 / 3;" +
                "var newWidth = window.innerWidth;" +
                "var newHeight = window.innerHeight;" +
                "var newWidthToHeight = newWidth / newHeight;" +
                "if (newWidthToHeight < widthToHeight) {" +
                "newHeight = newWidth / widthToHeight;" +
                "}" +
                "var canvas = document.getElementById('canvas');" +
                "canvas.width = newWidth;" +
                "canvas.height = newHeight;" +
                "canvas.style.top = (window.innerHeight - newHeight) / 2 +'px';" +
                "canvas.style.left = (window.innerWidth - newWidth) / 2 +'px';" +
                "new Chart(document.getElementById('canvas').getContext('2d')).Bar(data, {animation : false, scaleFontSize: 7, scaleOverride: true, scaleSteps: 10, scaleStepWidth: {step}, scaleStartValue: 0});" +
                "}" +
                "window.addEventListener('resize', renderChart, false);" +
                "window.addEventListener('orientationchange', renderChart, false);" +
                "var data = {{data}};" +
                "renderChart();" +
                "</script>" +
                "</body>" +
                "</html>";
        // The template's {{data}} becomes the chart options wrapped in braces, which forms a
        // script object literal holding the labels and datasets.
        data = data.replace("{data}", chartData);
        // The scale is fixed at 10 steps from 0, so the step is ceil(max)/10. For example, a max
        // of 47.3 gives a step of 4.8 and a top of 48; a month of zeros gets a top of 1.
        data = data.replace("{step}", String.format(Locale.US, "%.01f", (float)Math.max(1, Math.ceil(maxBalance))/10));

        WebView webView = (WebView)v.findViewById(R.id.webView);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
        }
        // With the assets folder as base URL, the page's script tag can load Chart.min.js from the
        // app's assets; JavaScript and the file-access settings above are enabled so that local
        // script can run.
        webView.loadDataWithBaseURL("file:///android_asset", data, "text/html", "UTF-8", null);

        return v;
    }

    @Override
    public void onResume () {
        super.onResume();
        // Rebuilds the activity's options menu for this screen.
        getActivity().invalidateOptionsMenu();
    }
}
