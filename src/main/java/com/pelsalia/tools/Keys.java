package com.pelsalia.tools;

import android.content.Context;

public class Keys {
    /**
     * Throws Resources.NotFoundException if data is not a string resource id.
     */
    public static String get(Context tpcontext, int data) {
        return tpcontext.getResources().getString(data);
    }
}
