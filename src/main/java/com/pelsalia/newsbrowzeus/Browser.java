/*
 * Shows a channel's page in a WebView, either straight from its url or through the weblight
 * address made by prefixing Util.weblightUrl. onCreate reads the url, title, id and list position
 * from the launching intent, wires the navigation buttons, and picks the starting mode from the
 * "weblite" shared preference. Weblight loads go through FetchHttpResponseCode, which downloads
 * the page off the UI thread and then either renders the body or falls back to the plain url. The
 * flags loadWebliteFirstTime and autoModeChange stop switch changes made by code from prompting
 * the user.
 */
package com.pelsalia.newsbrowzeus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.pelsalia.utils.DBQueries;
import com.pelsalia.utils.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

public class Browser extends AppCompatActivity {


    String base;
    int position;
    LinearLayout browserHeaderLayout;
    Switch browserWebliteSwitch;
    ImageButton backwardButton, forwardButton, refreshButton, homeButton, stopButton;
    TextView progressTxt;
    String url = "", title = "";
    WebView webView;
    /**
     * Static, so it holds the id of the most recently opened channel across instances; the
     * favourites lookups in the menu use it.
     */
    public static String selected_ID;
    DBQueries dbQueries;
    /**
     * While loadWebliteFirstTime is true the switch listener ignores changes; it starts true so
     * the setChecked in onCreate is silent, and onPageFinished clears it. autoModeChange is set
     * once weblight transcoding failed for this channel, after which weblight is refused and
     * turning it off needs no prompt. urlFlag records which address the last request asked for.
     */
    boolean loadWebliteFirstTime = true, autoModeChange = false, urlFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        Intent channelDetailIntent = getIntent();
        url = channelDetailIntent.getStringExtra("url");
        title = channelDetailIntent.getStringExtra("title");
        selected_ID = channelDetailIntent.getStringExtra("id");
        position = channelDetailIntent.getIntExtra("position", 0);
        setTitle(title);
        // Backslashes in the url become forward slashes before any load or weblight prefixing,
        // matching how the list shows it.
        url = url.replaceAll(Pattern.quote("\\"), "/");
        dbQueries = new DBQueries();
        dbQueries.Initiate(this);
        browserHeaderLayout = (LinearLayout) findViewById(R.id.browser_header_layout);
        progressTxt = (TextView) findViewById(R.id.processtext);
        webView = (WebView) findViewById(R.id.web_view);
        forwardButton = (ImageButton) findViewById(R.id.forward);
        backwardButton = (ImageButton) findViewById(R.id.backward);
        browserWebliteSwitch = (Switch) findViewById(R.id.browser_weblite_switch);
        homeButton = (ImageButton) findViewById(R.id.home_button);
        stopButton = (ImageButton) findViewById(R.id.stop_button);
        refreshButton = (ImageButton) findViewById(R.id.refresh_button);
        // The header bar starts hidden and is toggled by the settings menu item; the progress text
        // shows until loading reaches 100%.
        browserHeaderLayout.setVisibility(View.GONE);
        progressTxt.setVisibility(View.VISIBLE);
        base = "All";
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goForward();
            }
        });
        backwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goBack();
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.stopLoading();
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // With no history yet, both history buttons start disabled; onPageFinished re-evaluates
        // them after every page.
        backwardButton.setEnabled(false);
        forwardButton.setEnabled(false);
        backwardButton.setBackgroundResource(R.color.disabled_button_bg);
        forwardButton.setBackgroundResource(R.color.disabled_button_bg);
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The first finished page ends the silent period, so from here on user toggles of
                // the switch ask for confirmation.
                loadWebliteFirstTime = false;
                Log.d("on page finished", "called");
                super.onPageFinished(view, url);
                if (webView.canGoBack()) {
                    backwardButton.setEnabled(true);
                    backwardButton.setBackgroundResource(R.color.enabled_button_bg);
                } else {
                    backwardButton.setEnabled(false);
                    backwardButton.setBackgroundResource(R.color.disabled_button_bg);
                }
                if (webView.canGoForward()) {
                    forwardButton.setEnabled(true);
                    forwardButton.setBackgroundResource(R.color.enabled_button_bg);
                } else {
                    forwardButton.setEnabled(false);
                    forwardButton.setBackgroundResource(R.color.disabled_button_bg);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // While loading, the stop button replaces refresh and the percentage is shown; at
                // 100 this is reversed.
                if (progress < 100) {
                    progressTxt.setText("Loading ... " + progress + "%");
                    progressTxt.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.GONE);
                }
                if (progress == 100) {
                    progressTxt.setVisibility(View.GONE);
                    stopButton.setVisibility(View.GONE);
                    refreshButton.setVisibility(View.VISIBLE);
                }
            }
        });
        browserWebliteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("switch", "clicked :" + loadWebliteFirstTime);
                Log.d("switch", "clicked :" + autoModeChange);
                // Only user toggles after a page has finished reach the dialogs; changes made
                // while the flag is set are ignored.
                if (!loadWebliteFirstTime) {
                    if (browserWebliteSwitch.isChecked()) {
                        // Turning weblight on asks first, unless weblight already failed for this
                        // channel; then a message is shown and the switch goes straight back off.
                        if (autoModeChange == false) {
                            urlFlag = true;
                            AlertDialog.Builder adb = new AlertDialog.Builder(Browser.this);
                            adb.setMessage("Load Channel in WEB LIGHT Mode ?");
                            adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Set before the task starts so the listener stays silent
                                    // until the next page finishes; the task receives its own copy
                                    // of this flag.
                                    loadWebliteFirstTime = true;
                                    new FetchHttpResponseCode(Util.weblightUrl + url, url, webView, browserWebliteSwitch, urlFlag, loadWebliteFirstTime).execute();
                                    dialog.dismiss();
                                }
                            });
                            adb.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The page stays in normal mode, so the switch goes back
                                    // off without raising the other dialog.
                                    loadWebliteFirstTime = true;
                                    browserWebliteSwitch.setChecked(false);
                                    loadWebliteFirstTime = false;
                                    dialog.dismiss();
                                }
                            });
                            adb.show();
                        } else {
                            Util.messageShow(Browser.this, "This Channel is not available in WEB LIGHT Mode. Hence Channel loaded in NORMAL Mode");
                            browserWebliteSwitch.setChecked(false);
                        }
                    } else {
                        // Turning weblight off. The flag was just cleared, so the test depends
                        // only on autoModeChange: after a failed weblight attempt the switch drops
                        // back without a prompt.
                        loadWebliteFirstTime = false;
                        if (autoModeChange == false && !loadWebliteFirstTime) {
                            urlFlag = false;
                            AlertDialog.Builder adb = new AlertDialog.Builder(Browser.this);
                            adb.setMessage("Load Channel in NORMAL Mode ?");
                            autoModeChange = false;
                            adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Loads the plain url directly in the WebView, with no
                                    // background fetch.
                                    webView.loadUrl(url);
                                    dialog.dismiss();

                                }
                            });
                            adb.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling puts the switch back on silently, since the page
                                    // stays in weblight mode.
                                    loadWebliteFirstTime = true;
                                    browserWebliteSwitch.setChecked(true);
                                    loadWebliteFirstTime = false;
                                    dialog.dismiss();
                                }
                            });
                            adb.show();
                        }
                    }
                }
            }
        });
        // These setChecked calls are ignored by the listener because loadWebliteFirstTime is still
        // true at this point.
        if (!Util.retrieveFromSharedPrefrence(getApplicationContext(), "weblite")) {
            urlFlag = false;
            browserWebliteSwitch.setChecked(false);
            webView.loadUrl(url);
        } else {
            urlFlag = true;
            browserWebliteSwitch.setChecked(true);
            new FetchHttpResponseCode(Util.weblightUrl + url, url, webView, browserWebliteSwitch, urlFlag, loadWebliteFirstTime).execute();
        }
        Log.d("Start", " fetching ");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browser_main, menu);
        MenuItem favourite = menu.findItem(R.id.action_favourites);
        // The icon shows whether the channel id is stored as a favourite at the time the menu is
        // built.
        if (dbQueries.isFavorites(selected_ID)) {
            favourite.setIcon(R.drawable.ic_favorites);

        } else
            favourite.setIcon(R.drawable.ic_favorite_border);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        String baseString;
        if (id == R.id.action_favourites) {
            Log.d("fav", "clicked");
            // baseString tells updateFavorites the current state: "Favorites" when the channel
            // already is one, "AddFavorites" otherwise, and the icon flips to the opposite state.
            // The list position, not the id, identifies the channel for the update.
            baseString = "AddFavorites";
            if (dbQueries.isFavorites(selected_ID)) {
                baseString = "Favorites";
                item.setIcon(R.drawable.ic_favorite_border);

            } else
                item.setIcon(R.drawable.ic_favorites);
            dbQueries.updateFavorites(baseString, position);
            return true;
        }
        if (id == android.R.id.home) {
            loadWebliteFirstTime = true;
            finish();
            return true;
        }
        if (id == R.id.action_settings) {
            // The settings item shows or hides the header bar, which onCreate hides at start.
            if (browserHeaderLayout.getVisibility() == View.VISIBLE) {
                browserHeaderLayout.setVisibility(View.GONE);

            } else browserHeaderLayout.setVisibility(View.VISIBLE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is none.
        if (webView.canGoBack()) webView.goBack();
        else {
            loadWebliteFirstTime = true;
            super.onBackPressed();
        }

    }

    /**
     * Downloads the weblight or the plain url, chosen by urlFlag, and hands the body to the
     * WebView. Its urlFlag and loadWebliteFirstTime fields are copies taken at construction, so
     * assigning loadWebliteFirstTime inside this task changes only the copy, while autoModeChange
     * is the activity's own field.
     */
    private class FetchHttpResponseCode extends AsyncTask<Void, Void, String> {
        Browser channelBrowser;


        String weblightUrl = "", normalUrl = "";
        int httpResponseCode = 0;
        String responseString = "";
        WebView webView;
        Switch browserWebliteSwitch;
        boolean urlFlag, loadWebliteFirstTime;

        private FetchHttpResponseCode(String weblightUrl, String normalUrl, WebView webView, Switch browserWebliteSwitch, boolean urlFlag, boolean loadWebliteFirstTime) {
            this.weblightUrl = weblightUrl;
            this.webView = webView;
            this.browserWebliteSwitch = browserWebliteSwitch;
            this.normalUrl = normalUrl;
            this.urlFlag = urlFlag;
            this.loadWebliteFirstTime = loadWebliteFirstTime;
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {
                URL url1 = null;
                if (urlFlag) {
                    url1 = new URL(weblightUrl);

                } else {
                    Log.d("normal url ", " is " + normalUrl);
                    url1 = new URL(normalUrl);

                }
                urlConnection = (HttpURLConnection) url1.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                // The code is recorded before the body is read. HttpURLConnection.getInputStream
                // throws for 4xx and 5xx replies, so for a 404 the catch returns null,
                // responseString stays empty and onPostExecute reports 404. If the connection
                // itself fails, the code stays 0.
                httpResponseCode = urlConnection.getResponseCode();
                Log.d("responseCode of url = " + url1, " is : " + urlConnection.getResponseCode());
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                if (inputStream == null) {
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are rejoined with "\n", so the original line endings all become plain
                    // newlines.
                    buffer.append(line + "\n");
                }
                if (buffer.length() == 0) {
                    return null;
                }
                responseString = buffer.toString();
                return responseString;

            } catch (IOException e) {
                Log.e("PlaceholderFragment", "Error ", e);
                return null;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        Log.e("PlaceholderFragment", "Error closing stream", e);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(String s) {
            channelBrowser = new Browser();
            Log.d("url flag", urlFlag + "");
            Log.d("response code is ", httpResponseCode + "");
            Log.d("response string", " is " + responseString);
            // Decides by the stored responseString, not the result argument; that field starts as
            // "" so it is never null. A body mentioning "transcoding test failed" means weblight
            // cannot serve the page: the plain url is loaded, the switch goes off and
            // autoModeChange blocks further weblight attempts.
            if (responseString.toLowerCase().contains("transcoding test failed")) {
                Util.messageShow(Browser.this, "This Channel is not available in WEBLIGHT Mode. Hence Channel loaded in NORMAL Mode");
                webView.loadUrl(normalUrl);
                browserWebliteSwitch.setChecked(false);
                autoModeChange = true;
                loadWebliteFirstTime = true;
                Log.d("Loading...", normalUrl);
            } else if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                autoModeChange = false;
                if (urlFlag) {

                    // Renders the body already downloaded, with the weblight address as base so
                    // its relative links resolve against that address; the page is not fetched
                    // again.
                    webView.loadDataWithBaseURL(Util.weblightUrl + normalUrl, responseString, "text/html", "UTF-8", null);
                } else {
                    webView.loadDataWithBaseURL(normalUrl, responseString, "text/html", "UTF-8", null);
                }
                loadWebliteFirstTime = false;

            } else {
                // Any other outcome, including code 0 from a failed connection, falls back to the
                // plain url and shows the code, for example "This channel cannot be loaded due to
                // : 500 Error".
                webView.loadUrl(normalUrl);
                browserWebliteSwitch.setChecked(false);
                autoModeChange = false;
                Util.messageShow(Browser.this, "This channel cannot be loaded due to : " + httpResponseCode + " Error");
                loadWebliteFirstTime = false;
            }
            super.onPostExecute(s);
        }

    }

}
