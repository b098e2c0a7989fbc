package com.melvovio.app.modules.place;

import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.ThemeColors;

class ListDividerSetter implements Runnable {
    final PlaceListFragment.LoadList loadList;

    ListDividerSetter(PlaceListFragment.LoadList loadList) {
        this.loadList = loadList;
    }

    @Override
    public void run() {
        ListView listView = this.loadList.fragment.contentView.findViewById(android.R.id.list);
        listView.setDivider(new ColorDrawable(ThemeColors.getColor("cellSeparator")));
        // The divider colour is always set; its height is set only while getActivity() returns non-null,
        // since the dp to px conversion needs it.
        if (this.loadList.fragment.getActivity() != null) {
            // For example, 1 dp becomes 3 px at 3x density.
            listView.setDividerHeight(DisplayUtils.dpToPx(1.0f, this.loadList.fragment.getActivity()));
        }
    }
}
