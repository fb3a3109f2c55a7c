/*
 * Reads the topic names array; DBQueries uses each name as a category filter.
 */
package com.pelsalia.tools;

import android.content.Context;

import com.pelsalia.newsbrowzeus.R;

public class ResourceData {

    public static String[] getSearchableArray(Context context) {
        return context.getResources().getStringArray(R.array.parent_recyclerview_topics);
    }

}
