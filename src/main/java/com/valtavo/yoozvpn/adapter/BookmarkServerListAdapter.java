/*
 * A ServerListAdapterNew built from a list of bookmarked servers and the activity that shows them;
 * every row is drawn the way the parent class draws it.
 */
package com.valtavo.yoozvpn.adapter;

import androidx.fragment.app.FragmentActivity;

import com.valtavo.yoozvpn.model.Server;
import com.valtavo.yoozvpn.util.DBHelper;

import java.util.List;

/**
 * Rows of bookmarked servers, shown like ServerListAdapterNew's; the star takes a row off the
 * bookmarks through the shared database.
 */
public class BookmarkServerListAdapter extends ServerListAdapterNew {

    public BookmarkServerListAdapter(List<Server> serverList, FragmentActivity activity, DBHelper dbHelper) {
        super(activity, serverList);
    }
}
