/*
 * Builds timestamp text from the current clock and splits comma-separated text, including string
 * resources read through Keys, into arrays or lists. Every list helper goes through getSplitArray.
 */
package com.pelsalia.tools;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Common string and date helpers.
 */
public class Common {


    public static String getDateFormat() {

        // Two-digit year down to milliseconds, for example "24/03/05 14:07:09:123".
        return getDate("yy/MM/dd HH:mm:ss:SSS");
    }

    /**
     * @param dateSyntax eg. (yy:MM:dd_~_HH:mm:ss:a)
     * @return date as string
     */
    public static String getDate(String dateSyntax) {
        Date today = Calendar.getInstance().getTime();
        // A new formatter is built on each call with the default locale.
        SimpleDateFormat formatter = new SimpleDateFormat(dateSyntax);
        return formatter.format(today);
    }

    public static ArrayList<String> getResourceList(Context context, int data) {
        return new ArrayList<>(Arrays
                .asList(getSplitArray(Keys.get(context, data), ",")));
    }


    public static ArrayList<String> getSplit(String source, String separter) {
        return new ArrayList<>(Arrays.asList(getSplitArray(source, separter)));
    }

    /**
     * The separator is a regular expression, so "," works as written but "." or "|" would need
     * escaping. Trailing empty pieces are dropped.
     */
    public static String[] getSplitArray(String source, String separter) {
        Log.w("Bug :", source.split(separter).length + "");
        return source.split(separter);
    }


}
