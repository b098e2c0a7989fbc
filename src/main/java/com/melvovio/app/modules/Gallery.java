package com.melvovio.app.modules;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.melvovio.app.utils.ImageLoader;

/**
 * Shows the images of the extra urls (a comma-separated list), one below the other.
 */
public class Gallery extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout images = new LinearLayout(this);
        images.setOrientation(LinearLayout.VERTICAL);
        int width = getResources().getDisplayMetrics().widthPixels;
        for (String url : getIntent().getStringExtra("urls").split(",")) {
            if (!url.isEmpty()) {
                ImageView image = new ImageView(this);
                image.setAdjustViewBounds(true);
                images.addView(image, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
                ImageLoader.getBitmap(url, width, width, image::setImageBitmap);
            }
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(images);
        setContentView(scroll);
    }
}
