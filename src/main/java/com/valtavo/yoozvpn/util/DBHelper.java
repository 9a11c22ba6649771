/*
 * Keeps servers in one SQLite table, with a type column that tells the free list from the premium
 * list, and bookmarks in a second table keyed on host name. putServers swaps one kind's rows for a
 * newly parsed list. Every read goes through query, which rebuilds Server objects in insertion
 * order. Bookmarks are full copies of a server's row, so they still read back after putServers
 * deletes the list they came from. The city is never stored.
 */
package com.valtavo.yoozvpn.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valtavo.yoozvpn.model.Server;

import java.util.ArrayList;
import java.util.List;

/**
 * The server lists of both kinds, and the bookmarks kept apart from them so that a new list does
 * not drop them.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Kinds of list: the free VPN Gate list, and the premium list (the code's VPNBOOK list).
     */
    public static final int TYPE_VPNGATE = 0;
    public static final int TYPE_PREMIUM = 1;

    private static final String SERVERS = "servers";
    private static final String BOOKMARKS = "bookmarks";
    private static final String COLUMNS = "hostName TEXT, ip TEXT, score TEXT, ping TEXT, speed TEXT, "
            + "countryLong TEXT, countryShort TEXT, configData TEXT, quality INTEGER";

    public DBHelper(Context context) {
        // Database file servers.db at version 1; SQLiteOpenHelper creates the tables through
        // onCreate on first open.
        super(context, "servers.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No uniqueness here: a list with a repeated host name keeps both rows.
        db.execSQL("CREATE TABLE " + SERVERS + " (" + COLUMNS + ", type INTEGER)");
        // ON CONFLICT REPLACE makes setBookmark, for a host already bookmarked, replace the older
        // row instead of failing or adding a second one.
        db.execSQL("CREATE TABLE " + BOOKMARKS + " (" + COLUMNS + ", UNIQUE (hostName) ON CONFLICT REPLACE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Replaces the stored servers of one kind with the given list.
     */
    public void putServers(int type, List<Server> servers) {
        SQLiteDatabase db = getWritableDatabase();
        // The delete and the inserts run in one transaction. endTransaction without
        // setTransactionSuccessful rolls back, so an exception partway through the list leaves the
        // old rows of that kind in place, and readers never see half a list.
        db.beginTransaction();
        try {
            // Only rows of this type are deleted; the other kind's list is untouched.
            db.delete(SERVERS, "type = ?", new String[]{String.valueOf(type)});
            for (Server server : servers) {
                ContentValues values = toValues(server);
                values.put("type", type);
                db.insert(SERVERS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<Server> getServersVpngate() {
        return query(SERVERS, "type = ?", String.valueOf(TYPE_VPNGATE));
    }

    public List<Server> getServersPremium() {
        return query(SERVERS, "type = ?", String.valueOf(TYPE_PREMIUM));
    }

    /**
     * The code calls the premium list VPNBOOK too: both names read the same rows.
     */
    public List<Server> getServersVpnbook() {
        return getServersPremium();
    }

    /**
     * The stored server with this host name, else the bookmark with it (a bookmark outlives the
     * list it came from), else null.
     */
    public Server getServerByHostName(String hostName) {
        for (String table : new String[]{SERVERS, BOOKMARKS}) {
            // Servers are searched first, across both kinds, and the first row by rowid wins when
            // a host appears twice.
            List<Server> servers = query(table, "hostName = ?", hostName);
            if (!servers.isEmpty()) {
                return servers.get(0);
            }
        }
        return null;
    }

    public List<Server> getBookmarks() {
        return query(BOOKMARKS, null);
    }

    public boolean checkBookmark(Server server) {
        // Counts the matching rows rather than loading them.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), BOOKMARKS, "hostName = ?",
                new String[]{server.getHostName()}) > 0;
    }

    public void setBookmark(Server server) {
        getWritableDatabase().insert(BOOKMARKS, null, toValues(server));
    }

    public void delBookmark(Server server) {
        getWritableDatabase().delete(BOOKMARKS, "hostName = ?", new String[]{server.getHostName()});
    }

    /**
     * Nine columns, matching COLUMNS; putServers adds the type, and city is left out.
     */
    private static ContentValues toValues(Server server) {
        ContentValues values = new ContentValues();
        values.put("hostName", server.getHostName());
        values.put("ip", server.getIp());
        values.put("score", server.getScore());
        values.put("ping", server.getPing());
        values.put("speed", server.getSpeed());
        values.put("countryLong", server.getCountryLong());
        values.put("countryShort", server.getCountryShort());
        values.put("configData", server.getConfigData());
        values.put("quality", server.getQuality());
        return values;
    }

    private List<Server> query(String table, String selection, String... args) {
        List<Server> servers = new ArrayList<>();
        // Ordering by rowid returns rows in insertion order, which for putServers is the order of
        // the CSV file. A null selection with no arguments, as getBookmarks passes, reads the
        // whole table.
        try (Cursor cursor = getReadableDatabase().query(table, null, selection, args, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                servers.add(new Server(
                        cursor.getString(cursor.getColumnIndexOrThrow("hostName")),
                        cursor.getString(cursor.getColumnIndexOrThrow("ip")),
                        cursor.getString(cursor.getColumnIndexOrThrow("score")),
                        cursor.getString(cursor.getColumnIndexOrThrow("ping")),
                        cursor.getString(cursor.getColumnIndexOrThrow("speed")),
                        cursor.getString(cursor.getColumnIndexOrThrow("countryLong")),
                        cursor.getString(cursor.getColumnIndexOrThrow("countryShort")),
                        cursor.getString(cursor.getColumnIndexOrThrow("configData")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("quality"))));
            }
        }
        return servers;
    }
}
