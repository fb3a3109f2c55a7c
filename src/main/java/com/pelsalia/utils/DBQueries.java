/*
 * Loads channel rows from the newschannels table as maps keyed by configured column names, caches
 * them per topic, and swaps the contents of the shared NList to match the user's selection.
 * Initiate must run first: it creates and opens the database, reads the column list and fills
 * listPacks. Selection and search methods clear and refill NList in place, so holders of that list
 * see the change. Opening a channel raises its visit count, and favorites are a 0/1 flag that
 * updateFavorites reports in a dialog.
 */
package com.pelsalia.utils;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.util.Log;

import com.pelsalia.adapter.ChannelsListAdapter;
import com.pelsalia.newsbrowzeus.Browser;
import com.pelsalia.newsbrowzeus.R;
import com.pelsalia.tools.Common;
import com.pelsalia.tools.Keys;
import com.pelsalia.tools.ResourceData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class DBQueries {
    /**
     * Shared by all instances and always refilled in place, never replaced, so references held
     * elsewhere stay current.
     */
    public static ArrayList<HashMap<String, String>> NList = new ArrayList<>();
    /**
     * Maps "All" and each topic name to the rows loaded at startup; values are stored as Object
     * and cast back in assignData.
     */
    static HashMap<String, Object> listPacks = new HashMap<>();
    Context context;
    DBConnector dbConnector;
    /**
     * Column names from the db_columns resource; every query uses them to key each row map.
     */
    ArrayList<String> columns = new ArrayList<>();

    public void Initiate(Context context) {
        dbConnector = DBConnector.getDBAdapterInstance(context);
        this.context = context;
        try {
            // A failure to create is rethrown unchecked, so Initiate never goes on to open or
            // query.
            dbConnector.createDataBase();
        } catch (IOException e) {
            throw new RuntimeException("Unable to create database", e);
        }
        dbConnector.openDataBase();
        // Must be set before loadAllListData, whose queries key rows by these names.
        columns = Common.getSplit(Keys.get(context, R.string.db_columns), ",");
        loadAllListData();
    }


    /**
     * Runs one query for all rows plus one per topic, so 5 topics cost 6 queries; later topic
     * selections read these cached lists and keep the counts as they were at load time.
     */
    public void loadAllListData() {

        String[] items = ResourceData.getSearchableArray(context);
        ArrayList<HashMap<String, String>> allList = new ArrayList<HashMap<String, String>>();
        allList.addAll(GetSelectData());
        Log.w("-----------Trace ", "" + allList.size());
        listPacks.put("All", allList);
        // NList starts out holding the full list.
        DBQueries.NList.clear();
        DBQueries.NList.addAll(allList);
        Log.w("First Load - iNSIDE All", String.valueOf(DBQueries.NList.size()));

        for (int i = 0; i < items.length; i++) {
            ArrayList<HashMap<String, String>> itemsList = new ArrayList<HashMap<String, String>>();
            // The category match is a substring LIKE, so a topic "Sports" also matches a category
            // "Motorsports".
            itemsList.addAll(GetSelectData("category", items[i]));
            Log.w("-------------Trace " + items[i], "" + itemsList.size());
            listPacks.put(items[i], itemsList);
        }

    }


    public ArrayList<HashMap<String, String>> GetSelectData() {

        // Most-visited channels come first; the subquery orders rows by name before the outer sort
        // by count.
        return dbConnector.executeQuery("Select * from (SELECT * FROM newschannels order by name ) order by count desc", columns);
    }

    public ArrayList<HashMap<String, String>> GetSelectData(String findColomn, String Value) {
        // Quote the pattern as an SQL string literal so the value stays inside it
        String quotedPattern = DatabaseUtils.sqlEscapeString("%" + String.valueOf(Value) + "%");
        // findColomn is inserted as written, so it must be a real column name such as "category"
        // or "name".
        return dbConnector.executeQuery("select * from (SELECT * FROM newschannels Where " + findColomn + " like " + quotedPattern + " order by name)order by count desc", columns);
    }


    public void loadListData(String item) {

        Log.w("Inside Fragment", item);
        // "Frequent" and "Favorites" are queried fresh; any other value must be a key of
        // listPacks, such as "All" or a topic name.
        if (item.equals("Frequent"))
            assignFrequent();
        else if (item.equals("Favorites"))
            assignFavorites();
        else
            assignData(item);
    }


    private boolean updateCount(String id, Integer countValue) {
        Log.i("Update", countValue.toString());
        Log.i("Update", id.toString());
        Log.i("Update", countValue.toString());
        ContentValues initialValues = new ContentValues();
        String[] strArgs = new String[]{"" + id};
        initialValues.put("count", countValue.toString());
        // getResult maps a result of -1 to false.
        long Result = dbConnector.updateRecordsInDB("newschannels", initialValues, "id=?", strArgs);
        return getResult(Result);
    }

    /**
     * The position indexes ChannelsListAdapter.filteredArraylist, not NList.
     */
    public Intent getIntent(int position) {
        HashMap<String, String> selction = ChannelsListAdapter.filteredArraylist.get(position);

        // A stored count of "4" is written back as "5"; the count must parse as an integer. Only
        // the database row changes, not the cached maps.
        updateCount(selction.get("id").toString(), Integer.parseInt(selction.get("count").toString()) + 1);
        Intent intent = new Intent(context
                .getApplicationContext(), Browser.class);
        intent.putExtra("title", selction.get("name").toString());
        intent.putExtra("url", selction.get("url").toString());
        intent.putExtra("id", selction.get("id").toString());
        intent.putExtra("position", position);
        return intent;
    }


    public void assignData() {
        Log.w("Selection Call", "All Selection");
        DBQueries.NList.clear();
        DBQueries.NList.addAll(GetSelectData());
        Log.w("iNFO - iNSIDE All", String.valueOf(DBQueries.NList.size()));
    }

    public void assignData(String rollValue) {
        DBQueries.NList.clear();
        // If the key is absent the map returns null, and addAll then throws NullPointerException.
        DBQueries.NList.addAll((ArrayList<HashMap<String, String>>) listPacks.get(rollValue));
        Log.w("Data Fetch" + rollValue, String.valueOf(DBQueries.NList.size()));
    }

    public void assignFrequent() {
        Log.w("Selection Call", "All Favorites");
        DBQueries.NList.clear();
        DBQueries.NList.addAll(GetSelectFrequent());
        Log.w("iNFO - iNSIDE All", String.valueOf(DBQueries.NList.size()));
    }

    public void assignFavorites() {
        Log.w("Selection Call", "All Favorites");
        DBQueries.NList.clear();
        DBQueries.NList.addAll(GetSelectFavorites());
        Log.w("iNFO - iNSIDE All", String.valueOf(DBQueries.NList.size()));
    }


    public ArrayList<HashMap<String, String>> GetSelectFrequent() {

        // A count above zero means the channel was opened at least once through getIntent.
        return dbConnector.executeQuery("select * from (SELECT * FROM newschannels Where count > 0 order by name) order by count desc", columns);
    }


    public ArrayList<HashMap<String, String>> GetSelectFavorites() {

        // Favorites are stored as the text '1'.
        return dbConnector.executeQuery("select * from (SELECT * FROM newschannels Where favorites = '1' order by name) order by count desc", columns);
    }


    public String getSelectItemId(int position) {
        // The position here indexes NList.
        return NList.get(position).get("id").toString();
    }


    private boolean getResult(long result) {
        // Any value other than -1 counts as success.
        return result != -1;
    }


    public Boolean isFavorites(String id) {
        // The id is quoted as an SQL literal and appended to the table-and-where text; the channel
        // counts as a favorite only when the value returned is 1.
        return dbConnector.SelectSingleColumn("favorites", "newschannels where id=" + DatabaseUtils.sqlEscapeString(String.valueOf(id))) == 1;
    }

    public void searchText(String searchText) {

        NList.clear();
        // Substring match on the name, for example "news" matches "World News Today".
        NList.addAll(GetSelectData("name", searchText));
    }


    public void showMessage(String msg) {

        // Uses the context stored by Initiate; the OK button only closes the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("News & Browze");
        alert.setMessage(msg);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });


        alert.show();


    }

    public void updateFavorites(String base, int position) {
        // The channel acted on comes from Browser.selected_ID, not from position.
        String id = Browser.selected_ID;
        String result;
        if (base.equals("Favorites")) {
            // On the Favorites screen the action removes the flag and then refreshes NList so the
            // channel leaves the list.
            updateFavoritesStatus(id, 0);
            result = "Successfully" + " Removed From Favorites";
            assignFavorites();
        } else {
            if (isFavorites(id))
                result = "Already Added to Favorites";
            else {
                updateFavoritesStatus(id, 1);
                result = "Successfully" + " Added to Favorites";
            }
        }
        showMessage(result);
    }

    /**
     * Works like updateCount but writes 0 or 1 to the favorites column.
     */
    private boolean updateFavoritesStatus(String id, Integer favoritesValue) {
        Log.i("Update", favoritesValue.toString());
        Log.i("Update", id.toString());
        Log.i("Update", favoritesValue.toString());
        ContentValues initialValues = new ContentValues();
        String[] strArgs = new String[]{"" + id};
        initialValues.put("favorites", favoritesValue.toString());
        long Result = dbConnector.updateRecordsInDB("newschannels", initialValues, "id=?", strArgs);
        return getResult(Result);
    }

    public boolean checkIfFavourite(int position){
        // Reads the id from NList at this position, then checks its favorites flag.
        String id = getSelectItemId(position);
        return isFavorites(id);
    }
}
