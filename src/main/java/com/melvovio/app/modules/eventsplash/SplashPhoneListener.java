/*
 * Receives the phone splash bitmap and hands it to LoadEventFragment, which shows it or falls back
 * to the default splash drawable when the bitmap is null.
 */
package com.melvovio.app.modules.eventsplash;

import android.graphics.Bitmap;

import com.aventri.scc73mobileapp8199.R;
import com.melvovio.app.utils.ImageLoader;

class SplashPhoneListener implements ImageLoader.BitmapListener
{

	final LoadEventFragment fragment;

	SplashPhoneListener(LoadEventFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onBitmapLoaded (Bitmap bitmap)
	{
		fragment.setSplashImage (bitmap, R.drawable.splash);
	}
}
