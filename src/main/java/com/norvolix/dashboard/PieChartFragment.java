/*
 * Builds an HTML page around the bundled Chart.min.js pie chart and loads it into the fragment's
 * WebView. onCreateView sets the action bar title from the earnings-mode flags in
 * Norvolix.settings and sorts the shared Norvolix.activeSites list by balance. It turns the first
 * seven agencies with positive earnings into JavaScript slice objects and sums the remaining
 * agencies into one 'Others' slice. The slices and the theme's active text colour are spliced into
 * the page template by string replacement before loading, so the {color} and {data} placeholders
 * must stay in the markup. onResume only asks the activity to rebuild its options menu.
 */
package com.norvolix.dashboard;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.norvolix.Norvolix;
import com.norvolix.api.ApiHelper;
import com.norvolix.model.AccountEntry;
import com.obnomex.norvolix.BaseActivity;
import com.obnomex.norvolix.R;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Shows the active agencies' earnings as a pie chart in a WebView, using whichever earnings mode
 * (total, daily or monthly) is set in the settings.
 */
public class PieChartFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Norvolix.tracker is used without a null check here, so it must be set before this view
        // is created.
        Norvolix.tracker.setScreenName("Pie Chart");
        Norvolix.tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Inflated without attaching to container; the fragment manager adds the returned view
        // itself.
        View rootView = inflater.inflate(
                R.layout.pie_chart_fragment, container, false);

        // Initialize actionbar
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        // The activity must be a BaseActivity whose support action bar has a custom view holding
        // the actionbar_update and actionbar_title labels.
        final View actionBarView = actionBar.getCustomView();
        final TextView updateText = (TextView) actionBarView.findViewById(R.id.actionbar_update);
        final TextView title = (TextView) actionBarView.findViewById(R.id.actionbar_title);
        // INVISIBLE keeps the update label's space in the bar, whereas the other fragments use
        // GONE.
        updateText.setVisibility(View.INVISIBLE);

        // Change title on actionbar for the selected earnings mode
        if (Norvolix.settings.showNewEarnings) {
            // The three checks run in order, so if several flags are set the last one wins:
            // monthly beats daily beats total. If none is set, the title keeps whatever text it
            // already had.
            title.setText("Total");
        }
        if (Norvolix.settings.showDailyEarnings) {
            title.setText("Daily");
        }
        if (Norvolix.settings.showMonthlyEarnings) {
            title.setText("Monthly");
        }

        rootView.setBackgroundColor((getResources().getColor(Norvolix.settings.currentTheme.backgroundColor)));

        // renderChart fits #main into the largest 4:3 box inside the window, centres it with
        // negative margins and shrinks the canvas by the legend height; it runs again on resize
        // and orientation change. Example: a 400x600 window has ratio 0.67, below 4/3, so the box
        // becomes 400x300 with margins -150px top and -200px left. renderLegend empties the legend
        // and adds one span per slice, with the slice colour on its left border. The {color} and
        // {data} placeholders are filled in below.
        String htmlCode = "<html><head><meta name='viewport' content='initial-scale=1, user-scalable=no'/>" +
                "<script type='text/javascript' src='file:///android_asset/Chart.min.js'></script>" +
                "<style>" +
                "#main {position: absolute; left: 50%; top: 50%;} " +
                "#canvas {width: 100%; height: 100%; position: absolute;} " +
                "#legend {position: absolute; width: 100%; bottom: 0; opacity: 0.8; text-align:center; }" +
                ".legend {height: 40px;}" +
                ".legend .title {" +
                "display: inline-block; " +
                "margin: 0.4em; " +
                "border-style: solid; " +
                "border-width: 0 0 0 1em; " +
                "padding: 0 0.3em; " +
                "color: #{color}; " +
                "font-size: 0.001em; " +
                "font-family: Helvetica}" +
                "</style>" +
                "</head>" +
                "<body style='width:100%; height:100%; margin:0px;'>" +
                "<div id='main'>" +
                "<canvas id='canvas'></canvas>" +
                "<div id='legend'></div>" +
                "</div>" +
                "<script>" +
                "function renderLegend(parent, data) {" +
                "while(parent.firstChild) parent.removeChild(parent.firstChild);" +
                "parent.className = 'legend';" +
                "var datas = data.hasOwnProperty('datasets') ? data.datasets : data;" +
                "datas.forEach(function(d) {" +
                "var title = document.createElement('span');" +
                "title.className = 'title';" +
                "title.style.borderColor = d.hasOwnProperty('strokeColor') ? d.strokeColor : d.color;" +
                "title.style.borderStyle = 'solid';" +
                "parent.appendChild(title);" +
                "var text = document.createTextNode(d.title);" +
                "title.appendChild(text);" +
                "});" +
                "}" +
                "function renderChart() {" +
                "var legend = document.getElementById('legend');" +
                "renderLegend(legend, data);" +
                "var main = document.getElementById('main');" +
                "var widthToHeight = 4 / 3;" +
                "var newWidth = window.innerWidth;" +
                "var newHeight = window.innerHeight;" +
                "var newWidthToHeight = newWidth / newHeight;" +
                "var legendHeight = legend.offsetHeight;" +
                "if (newWidthToHeight > widthToHeight) {" +
                "newWidth = newHeight * widthToHeight;" +
                "main.style.height = newHeight + 'px';" +
                "main.style.width = newWidth + 'px';" +
                "} else {" +
                "newHeight = newWidth / widthToHeight;" +
                "main.style.width = newWidth + 'px';" +
                "main.style.height = newHeight + 'px';" +
                "}" +
                "main.style.marginTop = (-newHeight / 2) + 'px';" +
                "main.style.marginLeft = (-newWidth / 2) + 'px';" +
                "var canvas = document.getElementById('canvas');" +
                "canvas.width = newWidth;" +
                "canvas.height = newHeight - legendHeight;" +
                "new Chart(document.getElementById('canvas').getContext('2d'), {" +
                "tooltips: { labelTemplate: '<%=title%>: $<%=value%>',fontFamily:'Helvetica', fontSize: '10px' }" +
                "}).Pie(data, {animation : false, segmentStrokeWidth:1});" +
                "}" +
                "window.addEventListener('resize', renderChart, false);" +
                "window.addEventListener('orientationchange', renderChart, false);" +
                "var data = [{data}];" +
                "renderChart();" +
                "</script>" +
                "</body></html>";

        // For a colour string in #AARRGGBB form, dropping the first three characters removes '#'
        // and the alpha pair. For example, "#ff1d2028" leaves "1d2028", which the template puts
        // after '#'.
        htmlCode = htmlCode.replace("{color}", getResources().getString(Norvolix.settings.currentTheme.textActiveColor).substring(3, getResources().getString(Norvolix.settings.currentTheme.textActiveColor).length()));

        // Running sum for the 'Others' slice, filled only when there are more than seven agencies.
        float otherValue = 0.0f;
        // Collects the slice object literals, each ending in a comma. It stays empty when no
        // agency qualifies.
        String data = "";
        int loopLength = 0;

        // This is the same list object as Norvolix.activeSites, so the sort below reorders the
        // shared list.
        List<AccountEntry> chartData = Norvolix.activeSites;
        // Sort agencies by total earnings, highest first; entries without a total go last
        Collections.sort(chartData, (lhs, rhs) -> {
            // A null entry is handled like a missing balance, so it sorts last as well.
            Float lhsTotal = lhs != null ? lhs.balance : null;
            Float rhsTotal = rhs != null ? rhs.balance : null;
            if (lhsTotal == null) {
                // Two missing totals compare as equal. A missing left total sorts after any
                // present right total.
                return rhsTotal == null ? 0 : 1;
            }
            if (rhsTotal == null) {
                return -1;
            }
            // Arguments are swapped to sort in descending order: totals 5 and 12 put 12 first.
            // Ranking always uses the balance, even in daily or monthly mode.
            return Float.compare(rhsTotal, lhsTotal);
        });

        // Caps the named slices at seven. For example, ten agencies give loopLength 7 and three
        // give 3. Palette entries 0 to 6 serve the named slices and entry 7 serves Others.
        if (chartData.size() >= 7)
            loopLength = 7;
        else
            loopLength = chartData.size();

        // Slice i always takes palette colour i, even when an earlier agency was skipped, so
        // colours follow rank rather than slice position.
        for (int i = 0; i < loopLength; i++) {
            AccountEntry agency = chartData.get(i);
            // Later flags override earlier ones, in the same order as the title. In total mode a
            // null balance leaves 0, which the check below drops.
            float earnings = 0.0f;
            if (Norvolix.settings.showNewEarnings && agency.balance != null) {
                earnings = agency.balance;
            }
            if (Norvolix.settings.showDailyEarnings) {
                earnings = agency.dailyEarnings;
            }
            if (Norvolix.settings.showMonthlyEarnings) {
                earnings = agency.monthlyEarnings;
            }
            // Zero or negative earnings produce no slice. The test uses the amount before currency
            // conversion.
            if (earnings > 0.0f) {
                // Both the slice value and its label show the converted amount, converted from the
                // agency's own currency.
                earnings = ApiHelper.convertPrice(earnings, agency.currency);
                // Escape the title for the single-quoted JavaScript string inside the page
                String safeTitle = agency.name == null ? null
                        : agency.name.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c");
                // Locale.US forces '.' as the decimal separator, so the numbers stay valid
                // JavaScript; 1234.5 is written as 1234.50. A null name is formatted as the text
                // null. The trailing comma on the last object is allowed inside a JavaScript array
                // literal.
                data += String.format(Locale.US, "{ value:%.02f, color:'%s', title:'%s', label:'$%.02f', labelColor: '#1d2028', labelFontSize: '9' },", earnings, Norvolix.settings.currentTheme.chartPalette[i], safeTitle, earnings);
            }
        }

        // Reached only when there are at least seven agencies. Agencies from index 7 on are summed
        // without a positive check, so a negative figure lowers the Others total.
        if (loopLength >= 7) {
            for (int i = 7; i < chartData.size(); i++) {
                AccountEntry agency = chartData.get(i);
                // Converted with each agency's currency, as the top slices are.
                if (Norvolix.settings.showNewEarnings) {
                    // In total mode a missing balance counts as 0 before conversion.
                    otherValue += ApiHelper.convertPrice(agency.balance != null ? agency.balance : 0.0f, agency.currency);
                }
                if (Norvolix.settings.showDailyEarnings) {
                    otherValue += ApiHelper.convertPrice(agency.dailyEarnings, agency.currency);
                }
                if (Norvolix.settings.showMonthlyEarnings) {
                    otherValue += ApiHelper.convertPrice(agency.monthlyEarnings, agency.currency);
                }
            }
            // No Others slice is added when the summed remainder is zero or less.
            if (otherValue > 0.0f) {
                if (data.length() > 0) {
                    // Puts ", " for the trailing comma; with no slice before it, the "Others"
                    // entry comes first and needs none.
                    data = data.substring(0, data.length() - 1) + ", ";
                }
                // Others always uses palette entry 7, the colour after the seven named slices.
                // chartPalette therefore needs at least eight entries.
                data += String.format(Locale.US, "{value: %.02f, color:'%s', title:'Others', label:'$%.02f', labelColor: '#1d2028', labelFontSize: '9'}", otherValue, Norvolix.settings.currentTheme.chartPalette[7], otherValue);
            }
        }

        // An empty data string gives "var data = [];", so the chart gets no slices.
        htmlCode = htmlCode.replace("{data}", data);

        // Only a toast is shown here; the page is still loaded with an empty chart.
        if (data.equalsIgnoreCase("")) {
            ApiHelper.showToast("No data available");
        }

        // initialize WebView
        WebView webView = (WebView) rootView.findViewById(R.id.webView);

        // enable html5 chart content in web view
        webView.setWebChromeClient(new WebChromeClient());

        // Transparent, so the themed background set on rootView shows through the page.
        webView.setBackgroundColor(Color.TRANSPARENT);

        // enable JavaScript and file access for the chart
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            webSettings.setAllowFileAccessFromFileURLs(true);
        }

        // load chart HTML code
        webView.loadDataWithBaseURL("file:///android_asset", htmlCode, "text/html", "UTF-8", null);

        return rootView;
    }

    @Override

    public void onResume() {
        super.onResume();
        // Asks the activity to rebuild its options menu for this screen.
        getActivity().invalidateOptionsMenu();

    }
}
