/*
 * Looks up a string resource by id through the context.
 */
package com.pelsalia.tools;

import android.content.Context;

public class Keys {
    public static String get(Context context, int data) {
        return context.getResources().getString(data);
    }
}
