/*
 * Builds rows for lists. sectionHeader styles a TextView as a header. TCListObjectAdapter mixes
 * String headers and ListItem rows in one list and gives each kind its own view type, so a
 * recycled view only comes back for the same kind. Headers cannot be tapped. Item cells are
 * inflated from the chosen cell layout, and their images load in the background when enabled.
 */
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
     * A list's section header row with the text, in the theme's separator colours.
     */
    public static TextView sectionHeader(Context context, View convertView, String text) {
        // A recycled view is cast and reused, which holds because the adapter's view types only
        // hand header views back here.
        TextView header = convertView == null ? new TextView(context) : (TextView) convertView;
        int padding = DisplayUtils.dpToPx(8, context);
        // With 8dp as p, the sides get 2p (16dp) and the top and bottom p/2 (4dp).
        header.setPadding(2 * padding, padding / 2, 2 * padding, padding / 2);
        header.setBackgroundColor(ThemeColors.getColor("seperatorBackgroundColor"));
        header.setTextColor(ThemeColors.getColor("separatorTextColor"));
        header.setText(text);
        return header;
    }

    /**
     * Shows ListItems in a cell layout: the title, the value below it and the default icon, or
     * the item's image when images are loaded. A String among them is a section header.
     */
    public static class TCListObjectAdapter extends ArrayAdapter<Object> {

        private final int defaultIcon;
        private final boolean loadImages;
        /**
         * getView inflates this for item rows, so setCellLayout has to be called before the first
         * item row is drawn.
         */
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
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 marks headers and 1 marks items, which fits the count of two above.
            return getItem(position) instanceof ListItem ? 1 : 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItem(position) instanceof ListItem;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (!(getItem(position) instanceof ListItem)) {
                return sectionHeader(getContext(), convertView, (String) getItem(position));
            }
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(cellLayout, parent, false);
            }
            ListItem item = (ListItem) getItem(position);
            ((TextView) convertView.findViewById(R.id.text)).setText(item.getTitle());
            ((TextView) convertView.findViewById(R.id.sub1)).setText(item.getValue());
            ImageView icon = convertView.findViewById(R.id.icon);
            // The default icon goes in first, so a recycled cell does not show the previous item's
            // image while the new one loads.
            icon.setImageResource(defaultIcon);
            // The tag records which url the icon now belongs to, and the load callback checks it
            // before setting the bitmap.
            icon.setTag(item.getImageUrl());
            if (loadImages && !StringUtils.isEmpty(item.getImageUrl())) {
                // ImageLoader doubles its sample size only while both halved sides still reach
                // this size. For a 400px source and a 120px target it stops at 2 and gives 200px.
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
