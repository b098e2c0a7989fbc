/*
 * Builds a ListView in code and fills it with the favorites of the eventid argument, in a two-line
 * cell layout with the favorites icon.
 */
package com.melvovio.app.modules.favorites.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.aventri.scc73mobileapp8199.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ListAdapters;

/**
 * The favorites of the event (argument eventid), as FavoritesDatabase.getFavoritesList gives
 * them: a header per kind, then its items.
 */
public class FavoritesListFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getContext());
        // This id is the one BaseFragment's getListView looks for; the adapter is set on the list
        // directly, not through setListAdapter, so onListItemClick is not wired.
        list.setId(android.R.id.list);
        ListAdapters.TCListObjectAdapter adapter = new ListAdapters.TCListObjectAdapter(getContext(),
                FavoritesDatabase.getFavoritesList(getContext(), getArguments().getString("eventid")), R.drawable.icon_favorites, false);
        adapter.setCellLayout(R.layout.cell_tcobject_two_lines);
        list.setAdapter(adapter);
        return list;
    }
}
