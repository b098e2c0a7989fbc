/*
 * Runnable that builds the place list adapter from the fragment's items, using the place icon and
 * a two-line cell, installs it on the list, then flags the load as done.
 */
package com.melvovio.app.modules.place;

import com.aventri.scc73mobileapp8199.R;
import com.melvovio.app.utils.ListAdapters;

class ListAdapterSetter implements Runnable {
    final PlaceListFragment.LoadList loadList;

    ListAdapterSetter(PlaceListFragment.LoadList loadList) {
        this.loadList = loadList;
    }

    @Override
    public void run() {
        this.loadList.fragment.adapter = new ListAdapters.TCListObjectAdapter(this.loadList.fragment.getActivity(), this.loadList.fragment.items, R.drawable.icon_place, false);
        this.loadList.fragment.adapter.setCellLayout(R.layout.cell_tcobject_two_lines);
        this.loadList.fragment.setAdapter(this.loadList.fragment.adapter);
        // loaded is set only after the adapter is installed.
        this.loadList.loaded = true;
    }
}
