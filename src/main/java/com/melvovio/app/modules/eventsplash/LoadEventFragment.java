/*
 * Shows an event splash screen while the event's data loads in the background, then sends the user
 * to a screen chosen from the server's answer. onCreateView inflates the root view once and reuses
 * it afterwards. onActivityCreated hides the toolbar, requests a display-sized splash bitmap
 * through one of the three listeners, and starts LoadDataTask. The task's doInBackground fetches
 * the event and keeps the screen up for at least three seconds. Its onPostExecute maps the
 * resulting Action to activation, password recovery, login or opening the event. Login screens are
 * started for result, and onActivityResult then closes the host activity.
 */
package com.melvovio.app.modules.eventsplash;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.aventri.scc73mobileapp8199.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.ActivateAccountActivity;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.ActivityCleanup;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppSettings;
import com.melvovio.app.utils.DeviceUtil;
import com.melvovio.app.utils.EventGate;
import com.melvovio.app.utils.EventResponseHandler;
import com.melvovio.app.utils.EventResponseHandler.Action;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.ImageUrls;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TimeUtil;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.localization.LocalizationManager;
import com.melvovio.app.utils.request.CommonParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoadEventFragment extends BaseFragment
{

	/**
	 * Taken from the "forwardIntent" argument; openEvent navigates to it after the launcher opens,
	 * then sets it back to null so the forward happens at most once.
	 */
	private Intent pendingForwardIntent;

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult (requestCode, resultCode, data);
		// Reached after a login screen started with request code 0 returns; the host activity is
		// finished whatever the result code.
		handleActivityResult (resultCode, data);
		Activity activity = getActivity ();
		if (activity != null)
		{
			activity.finish ();
		}
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState)
	{
		super.onActivityCreated (savedInstanceState);
		// onCreateView sets viewReused when it returns the kept rootView, so the splash request
		// and data load are not started a second time for the same view.
		if (viewReused) return;
		Activity activity = getActivity ();
		if (activity != null)
		{
			WindowManager wm = activity.getWindowManager ();
			if (wm != null)
			{
				// hide the toolbar if it is visible
				View toolbar = activity.findViewById (R.id.toolbar);
				if (toolbar != null) toolbar.setVisibility (View.GONE);

				Display display = wm.getDefaultDisplay ();
				if (display != null)
				{
					// Chooses an image key and a listener from device type and orientation; each
					// listener supplies its own fallback drawable, and the display height is
					// passed before the width.
					if (DeviceUtil.isTablet (getContext ()))
					{
						if (getResources ().getConfiguration ().orientation == Configuration.ORIENTATION_LANDSCAPE)
						{
							ImageLoader.getBitmap (ImageUrls.get ("splashscreenipadlandscape"), display.getHeight (), display.getWidth (),
									new TabletLandscapeListener (this));
						}
						else
						{
							ImageLoader.getBitmap (ImageUrls.get ("splashscreenipadportrait"), display.getHeight (), display.getWidth (),
									new TabletPortraitListener (this));
						}
					}
					else
					{
						ImageLoader.getBitmap (ImageUrls.get ("splashscreeniPhone5"), display.getHeight (), display.getWidth (),
								new SplashPhoneListener(this));
					}
				}
			}
			Bundle arguments = getArguments ();
			// getArguments() is dereferenced directly, so the fragment must be created with
			// arguments holding "eventid" and, optionally, "forwardIntent".
			String eventId = arguments.getString ("eventid");
			pendingForwardIntent = arguments.getParcelable ("forwardIntent");
			new LoadDataTask (eventId).execute ();
		}
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (rootView == null)
		{
			rootView = inflater.inflate (R.layout.fragment_load_event, container, false);
		}
		else
		{
			// The view is detached from an old parent it still has, since a view with a parent
			// cannot be added to a new container.
			if (rootView.getParent () != null) ((ViewGroup) rootView.getParent ()).removeView (rootView);
			viewReused = true;
		}
		return rootView;
	}

	@Override
	public void onDestroy ()
	{
		super.onDestroy ();
		ActivityCleanup.release (getActivity ());
	}

	public class LoadDataTask extends AsyncTask<Void, Void, Boolean>
	{

		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the main
		 * thread after the background work finishes.
		 */
		Action action;
		String eventId;

		public LoadDataTask (String id)
		{
			super ();
			eventId = id;
		}

		@Override
		protected Boolean doInBackground (Void... params)
		{
			Activity activity = getActivity ();
			long start = System.currentTimeMillis ();
			String tc_currenttimestamp = TimeUtil.currentTimestamp ();

			String language = DeviceUtil.getLocaleCode (activity, eventId);
			// Only these two locale codes are rewritten to script tags, e.g. "zh_TW" becomes
			// "zh-Hant"; any other code such as "de_DE" is sent unchanged.
			if (language.equals ("zh_CN"))
			{
				language = "zh-Hans";
			}
			else if (language.equals ("zh_TW"))
			{
				language = "zh-Hant";
			}

			List<NameValuePair> keyValuePairs = new ArrayList<> ();
			keyValuePairs.add (new BasicNameValuePair ("appid", AppConfig.appId));
			keyValuePairs.add (new BasicNameValuePair ("eventid", eventId));
			keyValuePairs.add (new BasicNameValuePair ("lang", language));
			keyValuePairs.add (new BasicNameValuePair ("currenttimestamp", tc_currenttimestamp));
			// Sends the event's timestamp from the local "events" table next to the current time,
			// so the request carries both the stored and the present moment.
			keyValuePairs.add (new BasicNameValuePair ("timestamp", MelvovioDatabase.queryFirstByKey ("events", "id", eventId)
					.get ("timestamp")));
			// The package name and device id are added only while the fragment is still attached
			// to an activity.
			if (activity != null)
			{
				keyValuePairs.add (new BasicNameValuePair ("bundleid", activity.getPackageName ()));
				keyValuePairs.add (new BasicNameValuePair ("deviceid", DeviceUtil.getDeviceId (activity)));
			}
			keyValuePairs.addAll (CommonParams.get (getContext ()));
			action = new EventResponseHandler (activity).handle (
					ApiClient.request ("getEvent", keyValuePairs, activity, true), eventId);
			LocalizationManager.syncLanguage (eventId);
			// For NoAccess and Suspended, event images are not loaded and there is no minimum
			// wait. Otherwise the splash lasts at least 3000 ms: if fetching took 1200 ms the
			// thread sleeps 1800 ms, and if it took 3500 ms it returns at once.
			if (action != Action.NoAccess && action != Action.Suspended)
			{
				ImageLoader.loadEventImages (eventId);
				long elapsed = System.currentTimeMillis () - start;
				long minlength = 3000;
				if (elapsed > minlength) return true;

				try
				{
					Thread.sleep (minlength - elapsed);
				}
				catch (Exception e)
				{
					e.printStackTrace ();
				}
			}
			// The Boolean result is not used; onPostExecute decides only from action.
			return true;
		}

		@Override
		protected void onPostExecute (Boolean result)
		{
			if (getActivity () == null) return;
			// An action that matches none of these branches, including null, leaves the splash on
			// screen with no navigation.
			if (action == Action.ACTIVATION_WITH_PASSWORD_RECOVERY)
			{
				startActivation (eventId, true);
			}
			else if (action == Action.ACTIVATION)
			{
				startActivation (eventId, false);
			}
			else if (action == Action.PASSWORD_RECOVERY)
			{
				startPasswordRecovery (eventId);
			}
			else if (action == Action.Continue)
			{
				openEvent (eventId);
			}
			else if (action == Action.LoginText)
			{
				openLogin ();
			}
			else if (action == Action.NoAccess || action == Action.Suspended)
			{
				openLoginWithDataReset ();
			}
		}

		/**
		 * Stores the current event, then lets EventGate take over and finishes the host if it
		 * does. Otherwise it opens the launcher when the "launchers" table has rows for this
		 * event, and finishes the host when it has none.
		 */
		private void openEvent (String eventId)
		{
			AppSettings.getInstance ().setCurrentEvent (getContext (), eventId);
			DeviceUtil.getLocaleCode (getActivity (), eventId);
			TCApplication.onEventOpened (getActivity (), eventId);

			Activity parentActivity = getActivity ();

			if (EventGate.isActive (eventId))
			{
				// throws when the activity is gone
				parentActivity.getClass ();
			}
			if (EventGate.intercept (getActivity (), eventId))
			{
				if (parentActivity != null)
				{
					parentActivity.finish ();
				}
				return;
			}

			if (MelvovioDatabase.countRows ("launchers", "eventid", eventId) > 0)
			{
				// The last argument is true only when no forward intent is pending, and the splash
				// drawable is then dropped from the ImageView.
				LauncherUtil.openLauncher (LoadEventFragment.this, eventId, pendingForwardIntent == null);
				((ImageView) getView ().findViewById (R.id.splash)).setImageDrawable (null); // cancel splash

				if (pendingForwardIntent != null)
				{
					Navigation.navigate (getActivity (), pendingForwardIntent,
							pendingForwardIntent.getStringExtra ("clazz"), pendingForwardIntent.getStringExtra ("title"));
					pendingForwardIntent = null;
				}

			}
			else if (parentActivity != null)
			{
				parentActivity.finish ();
			}
		}

		/**
		 * Opens login without a home button; the request code 0 routes its result to
		 * onActivityResult.
		 */
		private void openLogin ()
		{
			Intent i = Login.newIntent (getActivity ());

			i.putExtra ("homebutton", false);
			i.putExtra ("eventid", eventId);
			startActivityForResult (i, 0);
		}

		/**
		 * Opens login with the home button shown and the deleteAllEventData flag set, for accounts
		 * with no access or a suspended status.
		 */
		private void openLoginWithDataReset()
		{

			Intent i = Login.newIntent(getActivity());

			i.putExtra("homebutton", true);
			i.putExtra("deleteAllEventData", true);
			i.putExtra("eventid", eventId);
			startActivityForResult(i, 0);
		}
	}


	/**
	 * Same login intent as openLogin, with the passwordRecovery flag added.
	 */
	private void startPasswordRecovery (String eventId)
	{
		Intent i = Login.newIntent (getActivity ());

		i.putExtra ("homebutton", false);
		i.putExtra ("eventid", eventId);
		i.putExtra ("passwordRecovery", true);
		startActivityForResult (i, 0);
	}

	/**
	 * Called from the bitmap listeners: a loaded bitmap is shown, a null bitmap falls back to
	 * resId, and nothing happens once the view or ImageView is gone.
	 */
	void setSplashImage (Bitmap bitmap, int resId)
	{
		View view = getView ();
		if (view != null)
		{
			ImageView iv = view.findViewById (R.id.splash);
			if (iv != null)
			{
				if (bitmap != null)
				{
					iv.setImageBitmap (bitmap);
				}
				else
				{
					iv.setImageResource (resId);
				}
			}
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		ImageView ivBackground = getView ().findViewById(R.id.splash);
		// Resource id 0 clears the splash image from the view.
		ivBackground.setImageResource(0);
	}

	/**
	 * Unlike the login paths, activation is started without a result, and this method finishes the
	 * host activity itself right away.
	 */
	private void startActivation (String eventId, boolean pwdRecovery)
	{
		Activity activity = getActivity ();
		if (activity == null) return;
		Intent i = ActivateAccountActivity.newIntent (activity, eventId, false, pwdRecovery, false);
		startActivity (i);
		getActivity ().finish ();
	}
}
