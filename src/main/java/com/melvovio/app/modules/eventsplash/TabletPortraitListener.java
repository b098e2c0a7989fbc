/*
 * Receives the tablet portrait splash bitmap and passes it to LoadEventFragment, which uses the
 * portrait tablet drawable in its place when the bitmap is null.
 */
package com.melvovio.app.modules.eventsplash;

import android.graphics.Bitmap;

import com.aventri.scc73mobileapp8199.R;
import com.melvovio.app.utils.ImageLoader;

class TabletPortraitListener implements ImageLoader.BitmapListener
{

	final LoadEventFragment fragment;

	TabletPortraitListener (LoadEventFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onBitmapLoaded (Bitmap bitmap)
	{
		fragment.setSplashImage (bitmap, R.drawable.splash_tablet_portrait);
	}
}
