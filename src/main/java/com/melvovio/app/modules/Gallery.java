/*
 * Builds its layout in code: a vertical column inside a ScrollView, an optional Close button
 * first, then one full-width ImageView for each non-empty url. Each picture loads through
 * ImageLoader with the screen's pixel size, and the bitmap is set when it arrives.
 */
package com.melvovio.app.modules;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.melvovio.app.utils.ImageLoader;

/**
 * Shows the images of the extra urls (comma-separated) one under the other, full width; with
 * the extra showClose, a button above them closes the screen.
 */
public class Gallery extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout images = new LinearLayout(this);
        images.setOrientation(LinearLayout.VERTICAL);
        if (getIntent().getBooleanExtra("showClose", false)) {
            Button close = new Button(this);
            close.setText("Close");
            close.setOnClickListener(v -> finish());
            images.addView(close);
        }
        DisplayMetrics screen = getResources().getDisplayMetrics();
        String urls = getIntent().getStringExtra("urls");
        // A missing extra becomes an empty string, and "a,,b" splits into three parts; the empty
        // parts are skipped below.
        for (String url : (urls == null ? "" : urls).split(",")) {
            if (!url.isEmpty()) {
                ImageView image = new ImageView(this);
                // With a wrap_content height, the height follows the bitmap's aspect ratio at the
                // full width.
                image.setAdjustViewBounds(true);
                images.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // The screen's height and width are passed in that order; the loaded bitmap goes
                // straight into this view.
                ImageLoader.getBitmap(url, screen.heightPixels, screen.widthPixels, image::setImageBitmap);
            }
        }
        // A ScrollView takes one child, so the whole column goes in as one view.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(images);
        setContentView(scroll);
    }
}
