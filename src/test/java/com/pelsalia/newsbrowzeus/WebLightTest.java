/*
 * Robolectric tests of Browser's web light mode against a single loopback HTTP server. WebLight
 * answers at "/", and two more contexts on the same server serve an HTML channel page and a JSON
 * feed. Each test points Util.weblightUrl at that server, stores the weblite preference, and
 * starts Browser. A web light load shows up as loadDataWithBaseURL with the service URL as its
 * base; a fall back to normal mode shows up as loadUrl of the channel URL, usually with a toast.
 * awaitLoad polls because the fetch finishes off the main thread.
 */
package com.pelsalia.newsbrowzeus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.Switch;

import com.pelsalia.utils.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import stubs.WebLight;

/** Web light mode through the stand-in service, with the channel pages served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class WebLightTest {

    private static HttpServer server;
    private static String site;
    private Browser browser;
    private ShadowWebView page;

    @BeforeClass
    public static void serve() throws IOException {
        server = WebLight.start();
        // WebLight.start binds to a port chosen by the system, so the tests read it back here.
        site = "http://127.0.0.1:" + server.getAddress().getPort();
        // The script and the img give the lightening something to strip; the paragraph must
        // survive it.
        server.createContext("/page", answer("text/html", "<html><script>track()</script><img src=a.png><p>Today's page</p></html>"));
        // JSON is not text/html, so WebLight answers with its failure page for this path.
        server.createContext("/feed", answer("application/json", "{\"news\": []}"));
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static HttpHandler answer(final String type, final String body) {
        return new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", type);
                // The length is in chars, which equals the byte count here only because both
                // bodies are ASCII.
                exchange.sendResponseHeaders(200, body.length());
                OutputStream out = exchange.getResponseBody();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
        };
    }

    @Before
    public void pointAtStandIn() {
        // Reset before every test, because one test below and DisplayChannelsActivityTest
        // overwrite this static field.
        Util.weblightUrl = WebLight.prefix(server);
    }

    private void start(String url, boolean weblite) {
        // Browser reads the preference when it starts, so it must be saved before browse.
        Util.saveToSharedPrefrence(RuntimeEnvironment.getApplication(), "weblite", weblite);
        browser = Screens.browse(url);
        page = shadowOf((WebView) browser.findViewById(R.id.web_view));
    }

    private Switch modeSwitch() {
        return (Switch) browser.findViewById(R.id.browser_weblite_switch);
    }

    /** Waits for the fetch to end: a page shown from the service, or a message. */
    private void awaitLoad() throws Exception {
        Screens.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Either outcome ends the wait: content loaded from the service, or a toast from
                // the fall back.
                return page.getLastLoadDataWithBaseURL() != null || ShadowToast.getTextOfLatestToast() != null;
            }
        });
    }

    @Test
    public void webliteStartShowsTheLightenedPage() throws Exception {
        start(site + "/page", true);
        assertTrue(modeSwitch().isChecked());
        awaitLoad();
        ShadowWebView.LoadDataWithBaseURL shown = page.getLastLoadDataWithBaseURL();
        // The base URL is the prefix with the channel URL appended unencoded.
        assertEquals(Util.weblightUrl + site + "/page", shown.baseUrl);
        assertTrue(shown.data.contains("Today's page"));
        assertFalse(shown.data.contains("<script") || shown.data.contains("<img"));
        // No plain loadUrl happened, so the page was never loaded in normal mode.
        assertNull(page.getLastLoadedUrl());
    }

    @Test
    public void pageThatCannotBeTranscodedLoadsNormally() throws Exception {
        start(site + "/feed", true);
        awaitLoad();
        assertEquals(site + "/feed", page.getLastLoadedUrl());
        assertEquals("This Channel is not available in WEBLIGHT Mode. Hence Channel loaded in NORMAL Mode", ShadowToast.getTextOfLatestToast());
        // After the fall back the switch shows normal mode.
        assertFalse(modeSwitch().isChecked());
        assertNull(page.getLastLoadDataWithBaseURL());
    }

    @Test
    public void failingServiceShowsTheErrorAndLoadsNormally() throws Exception {
        // Binding and then closing leaves a port with nothing listening, so the connection to the
        // service is refused.
        ServerSocket closed = new ServerSocket(0);
        Util.weblightUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/?lite_url=";
        closed.close();
        start(site + "/feed", true);
        awaitLoad();
        assertEquals(site + "/feed", page.getLastLoadedUrl());
        assertEquals("This channel cannot be loaded due to : 0 Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchAsksBeforeChangingMode() throws Exception {
        start(site + "/page", false);
        assertEquals(site + "/page", page.getLastLoadedUrl());
        // The callback is called by hand because Robolectric loads no pages.
        page.getWebViewClient().onPageFinished((WebView) browser.findViewById(R.id.web_view), site + "/page");

        modeSwitch().setChecked(true);
        // Declining leaves the mode as it was, and nothing is fetched from the service.
        assertEquals("Load Channel in WEB LIGHT Mode ?", press(DialogInterface.BUTTON_NEGATIVE));
        assertNull(page.getLastLoadDataWithBaseURL());

        modeSwitch().setChecked(true);
        assertEquals("Load Channel in WEB LIGHT Mode ?", press(DialogInterface.BUTTON_POSITIVE));
        awaitLoad();
        assertEquals(Util.weblightUrl + site + "/page", page.getLastLoadDataWithBaseURL().baseUrl);

        ((WebView) browser.findViewById(R.id.web_view)).loadUrl(site + "/other");
        page.getWebViewClient().onPageFinished((WebView) browser.findViewById(R.id.web_view), site + "/other");
        modeSwitch().setChecked(false);
        assertEquals("Load Channel in NORMAL Mode ?", press(DialogInterface.BUTTON_POSITIVE));
        // The normal-mode reload goes back to the channel URL, not to the page shown last.
        assertEquals(site + "/page", page.getLastLoadedUrl());
    }

    /** Presses a button of the dialog that the switch raised and returns its question. */
    private static String press(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String question = shadowOf(dialog).getMessage().toString();
        dialog.getButton(button).performClick();
        // Idling runs any work that the button's handler posted to the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return question;
    }
}
