/*
 * Robolectric tests of the channel list, run against the database built from the bundled CSV,
 * which holds 12 channels. Each test starts the screen and waits for the count label to read 12,
 * because the adapter's filter publishes its result asynchronously. The open helper replays a real
 * visit: tap a row, run Browser with the Intent it produced, then pause and resume the list so
 * onResume reloads it. The expected orders put the most-opened channels first and break ties by
 * name.
 */
package com.pelsalia.newsbrowzeus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.pelsalia.utils.DBQueries;
import com.pelsalia.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DisplayChannelsActivityTest {

    private ActivityController<DisplayChannelsActivity> controller;
    private DisplayChannelsActivity activity;

    @Before
    public void start() throws Exception {
        controller = Robolectric.buildActivity(DisplayChannelsActivity.class).setup();
        activity = controller.get();
        Screens.count("12");
    }

    /** Opens the channel in Browser and comes back to the list, as the app does. */
    private void open(String name, String countAfter) throws Exception {
        // Starting Browser is what counts the visit; after it the channel's count is one higher.
        Robolectric.buildActivity(Browser.class, Screens.tap(activity, name)).setup();
        // The reload on resume is what moves an opened channel up the list.
        controller.pause().resume();
        Screens.count(countAfter);
    }

    @Test
    public void startShowsAllChannelsMostOpenedFirstThenByName() throws Exception {
        assertEquals("12", DisplayChannelsActivity.channelsCount.getText().toString());
        List<String> rows = Screens.rows(activity);
        assertEquals(12, rows.size());
        // No channel has been opened yet, so every count is 0 and the rows are in name order.
        assertEquals("Al Jazeera | https://www.aljazeera.com/", rows.get(0));
        assertTrue(rows.contains("Reuters | https://www.reuters.com/world/"));
        open("ESPN", "12");
        // ESPN now has count 1 and leads; the rest are still in name order.
        assertEquals(Arrays.asList("ESPN", "Al Jazeera", "Ars Technica"), Screens.names(activity).subList(0, 3));
    }

    @Test
    public void listChoiceShowsTopicFrequentAndFavorites() throws Exception {
        Screens.choose(activity, "Sports", "3");
        assertEquals(Arrays.asList("BBC Sport", "ESPN", "Sky Sports"), Screens.names(activity));
        open("Sky Sports", "3");
        // Only channels opened at least once belong to Frequent, and so far that is Sky Sports
        // alone.
        Screens.choose(activity, "Frequent", "1");
        assertEquals(Arrays.asList("Sky Sports"), Screens.names(activity));
        Screens.choose(activity, "Favorites", "0");
        Screens.choose(activity, "All", "12");
    }

    @Test
    public void searchFiltersByNameIgnoringCase() throws Exception {
        EditText search = (EditText) activity.findViewById(R.id.search_text);
        // "bbc" matches "BBC News" and "BBC Sport", so the filter ignores case.
        search.setText("bbc");
        assertEquals("2", Screens.count("2"));
        assertEquals(Arrays.asList("BBC News", "BBC Sport"), Screens.names(activity));
        search.setText("");
        assertEquals("12", Screens.count("12"));

        // This second DBQueries writes the same static NList that the screen's adapter holds.
        DBQueries dbQueries = new DBQueries();
        dbQueries.Initiate(activity);
        dbQueries.searchText("SPORT");
        assertEquals(2, DBQueries.NList.size());
        assertEquals("BBC Sport", DBQueries.NList.get(0).get("name"));
    }

    @Test
    public void tapOpensChannelInBrowserAndCountsIt() throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.channels_list);
        // Each list item is the HashMap row, keyed by column name.
        assertEquals("Reuters", ((HashMap<?, ?>) list.getItemAtPosition(Screens.names(activity).indexOf("Reuters"))).get("name"));
        Intent intent = Screens.tap(activity, "Reuters");
        assertEquals(Browser.class.getName(), intent.getComponent().getClassName());
        Browser browser = Robolectric.buildActivity(Browser.class, intent).setup().get();
        assertEquals("https://www.reuters.com/world/", shadowOf((android.webkit.WebView) browser.findViewById(R.id.web_view)).getLastLoadedUrl());
        DBQueries dbQueries = new DBQueries();
        dbQueries.Initiate(activity);
        HashMap<String, String> opened = dbQueries.GetSelectFrequent().get(0);
        assertEquals("Reuters", opened.get("name"));
        // The count comes back as the string "1" because executeQuery reads every column with
        // getString.
        assertEquals("1", opened.get("count"));
    }

    @Test
    public void openingFromReloadedListCountsEachTime() throws Exception {
        open("ESPN", "12");
        open("CNBC", "12");
        open("ESPN", "12");
        Screens.choose(activity, "Frequent", "2");
        assertEquals(Arrays.asList("ESPN", "CNBC"), Screens.names(activity));
        // ESPN was opened twice and CNBC once, so Frequent lists ESPN first with count "2".
        assertEquals("2", DBQueries.NList.get(0).get("count"));
    }

    @Test
    public void webliteSwitchMakesBrowserStartInWebLightMode() throws Exception {
        // With the switch on, Browser starts in web light mode and requests the prefix, so the
        // prefix is pointed at loopback first; only urlFlag is checked.
        Util.weblightUrl = "http://127.0.0.1:1/?lite_url=";
        ((Switch) activity.findViewById(R.id.weblite_switch)).setChecked(true);
        Browser browser = Robolectric.buildActivity(Browser.class, Screens.tap(activity, "ESPN")).setup().get();
        assertTrue(browser.urlFlag);
    }
}
