/*
 * Starts the channel list under Robolectric, waits until the asynchronous filter has filled the
 * count label, then prints the count and each row as "name | link". It asserts nothing.
 */
package com.pelsalia.newsbrowzeus;

import android.text.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Starts the app's launcher screen in Robolectric and prints what it shows: mvn test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        DisplayChannelsActivity activity = Robolectric.setupActivity(DisplayChannelsActivity.class);
        Screens.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The label stays empty until the filter publishes its first result.
                return !TextUtils.isEmpty(DisplayChannelsActivity.channelsCount.getText());
            }
        });
        System.out.println("Channels: " + DisplayChannelsActivity.channelsCount.getText());
        for (String row : Screens.rows(activity)) System.out.println("  " + row);
    }
}
