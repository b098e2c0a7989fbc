/*
 * Opens the group at the tapped position in the place list; the item's text value is not used.
 */
package com.melvovio.app.modules.place;

import com.melvovio.app.views.DialogHelper;

class ListItemClickHandler implements DialogHelper.ListItemClickListener {
    final PlaceListFragment fragment;

    ListItemClickHandler(PlaceListFragment placeListFragment) {
        this.fragment = placeListFragment;
    }

    @Override
    public void onItemClick(int position, String value) {
        PlaceListFragment.showGroup(this.fragment, position);
    }
}
