/*
 * Robolectric tests of the browser screen, opened either through Screens.browse or from a tapped
 * channel row. The first test drives the toolbar menu, the back and forward buttons, the progress
 * label and the back key. Robolectric loads no pages, so it calls the WebViewClient and
 * WebChromeClient callbacks by hand and arranges history through ShadowWebView. The second test
 * runs the channel list and Browser together: the star item writes the favourite to the database,
 * and pausing and resuming the list makes it reload so the change shows.
 */
package com.pelsalia.newsbrowzeus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    private static final String URL = "https://www.espn.com/";

    @Test
    public void controlsFollowHistoryProgressAndMenu() {
        Browser browser = Screens.browse(URL);
        WebView webView = (WebView) browser.findViewById(R.id.web_view);
        ShadowWebView page = shadowOf(webView);
        assertEquals(URL, page.getLastLoadedUrl());
        View header = browser.findViewById(R.id.browser_header_layout);
        ImageButton back = (ImageButton) browser.findViewById(R.id.backward);
        ImageButton forward = (ImageButton) browser.findViewById(R.id.forward);
        View stop = browser.findViewById(R.id.stop_button);
        View refresh = browser.findViewById(R.id.refresh_button);
        TextView progress = (TextView) browser.findViewById(R.id.processtext);

        // The header starts hidden, and each press of the settings item toggles it.
        assertEquals(View.GONE, header.getVisibility());
        shadowOf(browser).clickMenuItem(R.id.action_settings);
        assertEquals(View.VISIBLE, header.getVisibility());
        shadowOf(browser).clickMenuItem(R.id.action_settings);
        assertEquals(View.GONE, header.getVisibility());

        // Button states change only in onPageFinished, which is why it is called after history is
        // pushed. With history [URL, URL+"next"] at index 1, back turns on and forward stays off.
        assertFalse(back.isEnabled());
        page.pushEntryToHistory(URL);
        page.pushEntryToHistory(URL + "next");
        page.getWebViewClient().onPageFinished(webView, URL + "next");
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());
        // This is the first goBack call. After it the index is 0, so back turns off and forward
        // turns on.
        back.performClick();
        page.getWebViewClient().onPageFinished(webView, URL);
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());
        forward.performClick();
        // Forward returns to index 1, so going back is possible again for the back key below.
        assertTrue(webView.canGoBack());

        // Below 100 the label shows the percentage, and stop takes the place of refresh.
        page.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals("Loading ... 40%", progress.getText().toString());
        assertEquals(View.VISIBLE, stop.getVisibility());
        assertEquals(View.GONE, refresh.getVisibility());
        // At 100 the label and stop are hidden.
        page.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.GONE, stop.getVisibility());
        refresh.performClick();
        assertEquals(1, page.getReloadInvocations());

        // History still allows going back, so the key goes back instead of finishing; that is the
        // second goBack after the button's. At index 0 the next press finishes the screen.
        browser.onBackPressed();
        assertFalse(browser.isFinishing());
        assertEquals(2, page.getGoBackInvocations());
        browser.onBackPressed();
        assertTrue(browser.isFinishing());

        // A new Browser is needed for each exit path, because the one above is already finishing.
        Browser home = Screens.browse(URL);
        home.findViewById(R.id.home_button).performClick();
        assertTrue(home.isFinishing());
        Browser up = Screens.browse(URL);
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
    }

    @Test
    public void starAddsAndRemovesFavourite() throws Exception {
        ActivityController<DisplayChannelsActivity> channels = Robolectric.buildActivity(DisplayChannelsActivity.class).setup();
        DisplayChannelsActivity list = channels.get();
        // Waits until all 12 channels are listed, so the row positions that Screens.tap looks up
        // are ready.
        Screens.count("12");
        Browser browser = Robolectric.buildActivity(Browser.class, Screens.tap(list, "ESPN")).setup().get();
        Menu menu = ((Toolbar) browser.findViewById(R.id.toolbar)).getMenu();
        // The border icon marks a channel that is not yet a favourite.
        assertEquals(R.drawable.ic_favorite_border, iconOf(menu));

        menu.performIdentifierAction(R.id.action_favourites, 0);
        assertEquals("Successfully Added to Favorites", messageOf(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(R.drawable.ic_favorites, iconOf(menu));
        // Browser changed the database, and onResume's showList reloads the list so the change
        // shows.
        channels.pause().resume();
        Screens.choose(list, "Favorites", "1");
        assertEquals("ESPN", Screens.names(list).get(0));

        menu.performIdentifierAction(R.id.action_favourites, 0);
        assertEquals("Successfully Removed From Favorites", messageOf(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(R.drawable.ic_favorite_border, iconOf(menu));
        // The spinner still shows Favorites, so once the favourite is removed the reload leaves it
        // empty.
        channels.pause().resume();
        assertEquals("0", Screens.count("0"));
    }

    private static int iconOf(Menu menu) {
        // getCreatedFromResId gives the drawable resource that the icon was built from, so the two
        // star states can be compared by id.
        return shadowOf(menu.findItem(R.id.action_favourites).getIcon()).getCreatedFromResId();
    }

    private static String messageOf(android.app.Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }
}
