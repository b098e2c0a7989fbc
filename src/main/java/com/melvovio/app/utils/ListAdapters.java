package com.melvovio.app.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aventri.scc73mobileapp8199.R;

import java.util.List;

public class ListAdapters {

    /**
     * Shows ListItems in a cell layout: the title, the value below it and the default icon, or
     * the item's image when images are loaded.
     */
    public static class TCListObjectAdapter extends ArrayAdapter<Object> {

        private final int defaultIcon;
        private final boolean loadImages;
        private int cellLayout;

        @SuppressWarnings("unchecked")
        public TCListObjectAdapter(Context context, List<?> items, int defaultIcon, boolean loadImages) {
            super(context, 0, (List<Object>) items);
            this.defaultIcon = defaultIcon;
            this.loadImages = loadImages;
        }

        public void setCellLayout(int cellLayout) {
            this.cellLayout = cellLayout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(cellLayout, parent, false);
            }
            ListItem item = (ListItem) getItem(position);
            ((TextView) convertView.findViewById(R.id.text)).setText(item.getTitle());
            ((TextView) convertView.findViewById(R.id.sub1)).setText(item.getValue());
            ImageView icon = convertView.findViewById(R.id.icon);
            icon.setImageResource(defaultIcon);
            icon.setTag(item.getImageUrl());
            if (loadImages && !StringUtils.isEmpty(item.getImageUrl())) {
                int size = DisplayUtils.dpToPx(40, getContext());
                ImageLoader.getBitmap(item.getImageUrl(), size, size, bitmap -> {
                    // A recycled cell may show another item by now.
                    if (bitmap != null && item.getImageUrl().equals(icon.getTag())) {
                        icon.setImageBitmap(bitmap);
                    }
                });
            }
            return convertView;
        }
    }
}
