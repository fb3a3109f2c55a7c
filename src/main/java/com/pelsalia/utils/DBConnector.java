/*
 * Builds the SQLite channel database from a CSV asset the first time, then gives read and update
 * access to it. getDBAdapterInstance keeps a single instance tied to the application context.
 * createDataBase must have produced the file before openDataBase opens it read-write, and that
 * handle is kept while it stays open. executeQuery, updateRecordsInDB and SelectSingleColumn all
 * use that handle, so they need openDataBase to have run first, or they meet a null database.
 */
package com.pelsalia.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The channel database: created once from assets/channels.csv, then kept, so counts and
 * favourites last.
 */
public class DBConnector {
    private static final String DB_NAME = "newschannels.db";
    private static final String DATA_FILE = "channels.csv";
    /**
     * Shared by every caller in the process until the application context changes.
     */
    private static DBConnector dbConnector;
    private final Context context;
    private SQLiteDatabase database;

    private DBConnector(Context context) {
        this.context = context;
    }

    /**
     * One instance per application; a new Application (as each test has) gets its own.
     */
    public static synchronized DBConnector getDBAdapterInstance(Context context) {
        // Contexts are compared by reference against the application context, so an Activity
        // passed in still reuses the instance made for its application.
        if (dbConnector == null || dbConnector.context != context.getApplicationContext()) {
            dbConnector = new DBConnector(context.getApplicationContext());
        }
        return dbConnector;
    }

    public void createDataBase() throws IOException {
        File file = context.getDatabasePath(DB_NAME);
        // Existence is the only check, so a changed CSV is never imported again once the file
        // exists; that is what keeps counts and favourites across starts.
        if (file.exists()) return;
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(DATA_FILE), "UTF-8"));
        // The databases directory may not exist yet on a fresh install, and the database file
        // can't be created without it.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        boolean created = false;
        // One transaction makes the import all-or-nothing and commits once, not once per row.
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE newschannels (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT, "
                    + "category TEXT, count INTEGER DEFAULT 0, favorites INTEGER DEFAULT 0)");
            // The first line's names become column names, so each one must be a column of
            // newschannels; count and favorites take their default of 0 unless the CSV names them.
            String[] header = reader.readLine().split(",");
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(",");
                ContentValues values = new ContentValues();
                // Values go in as strings; SQLite converts them by column affinity.
                for (int i = 0; i < header.length; i++) values.put(header[i], fields[i]);
                db.insert("newschannels", null, values);
            }
            db.setTransactionSuccessful();
            created = true;
        } finally {
            db.endTransaction();
            // This handle only serves the import; openDataBase opens its own.
            db.close();
            reader.close();
            // An empty file left by a failed creation would be kept on every later start.
            if (!created) file.delete();
        }
    }

    public void openDataBase() {
        // Opens the file only when there is no handle or it was closed, so repeated calls are
        // cheap.
        if (database == null || !database.isOpen()) {
            database = SQLiteDatabase.openDatabase(context.getDatabasePath(DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        }
    }

    /**
     * Each row as a map from every given column to its value as a string.
     */
    public ArrayList<HashMap<String, String>> executeQuery(String sql, ArrayList<String> columns) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        // No bind arguments are passed, so the caller supplies a complete statement.
        Cursor cursor = database.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                HashMap<String, String> row = new HashMap<>();
                // getColumnIndexOrThrow throws IllegalArgumentException for a name missing from
                // the result, and getString gives null for an SQL NULL.
                for (String column : columns) row.put(column, cursor.getString(cursor.getColumnIndexOrThrow(column)));
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /**
     * @return the number of rows changed, -1 on failure
     */
    public long updateRecordsInDB(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            // Returns the number of rows that matched. DBConnectorTest expects 1 for a name that
            // matches one row, and -1 when the WHERE clause names an unknown column.
            return database.update(table, values, whereClause, whereArgs);
        } catch (SQLException e) {
            Log.e("DBConnector", "update failed", e);
            return -1;
        }
    }

    /**
     * @return the int in the first row of "SELECT column FROM rest", 0 when there is none
     */
    public int SelectSingleColumn(String column, String rest) {
        // The SQL is concatenated: rest carries the table and any condition. For example, column
        // "favorites" with rest "newschannels WHERE id=1" runs "SELECT favorites FROM newschannels
        // WHERE id=1".
        Cursor cursor = database.rawQuery("SELECT " + column + " FROM " + rest, null);
        try {
            // An empty result gives 0, and getInt also gives 0 for NULL, so the two cases can't be
            // told apart.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
