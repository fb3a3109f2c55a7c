/*
 * Helpers shared by the tests, for waiting on main-looper work and for reading and driving the
 * channel list. idleUntil does all the waiting, and count and choose build on it. rows, names and
 * tap all read the list through its adapter, so a name's index is the position that
 * performItemClick expects. browse skips the list and starts Browser directly with extras of its
 * own.
 */
package com.pelsalia.newsbrowzeus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helpers: waiting for the screens' background work, and using the channel list. */
class Screens {

    /** Runs the main looper until the condition holds, for at most five seconds. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // 500 tries with a 10 ms sleep give about five seconds; the sleep gives the filter's
        // background thread time to post its result.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs anything posted after the final check. Running out of time raises
        // nothing; the caller's assertion reports the mismatch.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The count label, once the list's filter has published the expected count. */
    static String count(final String expected) throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(DisplayChannelsActivity.channelsCount.getText().toString());
            }
        });
        // Returns the label even when it never matched, so the caller's assertEquals shows the
        // value it actually had.
        return DisplayChannelsActivity.channelsCount.getText().toString();
    }

    /** Each row as the list shows it: "name | link". */
    static List<String> rows(DisplayChannelsActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.channels_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row view for each position.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.channel_name)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.channel_link)).getText());
        }
        return rows;
    }

    static List<String> names(DisplayChannelsActivity activity) {
        List<String> names = rows(activity);
        // The bar is escaped because split takes a regex; [0] keeps the name.
        for (int i = 0; i < names.size(); i++) names.set(i, names.get(i).split(" \\| ")[0]);
        return names;
    }

    /** Starts Browser with an Intent like the one that DBQueries.getIntent builds (channel id 1). */
    static Browser browse(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Browser.class)
                .putExtra("title", "Channel").putExtra("url", url).putExtra("id", "1").putExtra("position", 0);
        return Robolectric.buildActivity(Browser.class, intent).setup().get();
    }

    /** Taps the channel's row and returns the Intent that the screen started. */
    static Intent tap(DisplayChannelsActivity activity, String name) {
        // A name that is not listed gives -1 here.
        int position = names(activity).indexOf(name);
        ((ListView) activity.findViewById(R.id.channels_list)).performItemClick(null, position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Chooses a list in the spinner and waits for its count. */
    static void choose(DisplayChannelsActivity activity, String list, String countAfter) throws Exception {
        Spinner spinner = (Spinner) activity.findViewById(R.id.channels_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Selecting the entry that is already selected fires no event, so the wait then passes
            // only if the count already matches.
            if (spinner.getItemAtPosition(i).equals(list)) spinner.setSelection(i);
        }
        assertEquals(countAfter, count(countAfter));
    }
}
