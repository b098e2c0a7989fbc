/*
 * Shows one place's detail screen. It loads the place row by its "id" argument and fills in the
 * header, an images action, the info text and extra fields. It also embeds a map child fragment
 * that adds a marker when the place has coordinates. The map fragment is retained and found again
 * by tag, and it calls setNavigationMarker from its onActivityCreated. onViewCreated routes taps
 * on the map area to an open-in-maps prompt. A share item, added only when a feature flag allows
 * it, sends a directions link built from the address.
 */
package com.melvovio.app.modules.place;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aventri.scc73mobileapp8199.R;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppSettings;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.FragmentHelper;
import com.melvovio.app.utils.IconUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.ShareHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.localization.LocalizationManager;
import com.melvovio.app.views.Cell;

public class PlaceDetailFragment extends BaseFragment {
	TCObject place;
	MySupportMapFragment mapFragment;
	View contentView;
	String imageUrls;
	/**
	 * Fixed id shared by onCreateOptionsMenu, which adds the share item, and
	 * onOptionsItemSelected, which matches it.
	 */
	private final int shareMenuId;

	public PlaceDetailFragment() {
		shareMenuId = 5782;
	}
	
	/**
	 * Map child that carries the marker position and title and reaches its detail fragment through
	 * placeFragment.
	 */
	public static class MySupportMapFragment extends SupportMapFragment {
		PlaceDetailFragment placeFragment;
		LatLng position;
		String title;

		/**
		 * latLng may be null, and then setNavigationMarker adds no marker.
		 */
		public static MySupportMapFragment newInstance(PlaceDetailFragment placeDetailFragment, LatLng latLng, String title) {
			MySupportMapFragment mySupportMapFragment = new MySupportMapFragment();
			mySupportMapFragment.placeFragment = placeDetailFragment;
			mySupportMapFragment.position = latLng;
			mySupportMapFragment.title = title;
			return mySupportMapFragment;
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
		}

		/**
		 * Returns the parent detail fragment's view, not the map's own view, or null when no
		 * parent is set.
		 */
		public View getMapView() {
			if (this.placeFragment == null) {
				return null;
			}
			return this.placeFragment.getView();
		}

		@Override
		public void onActivityCreated(Bundle bundle) {
			super.onActivityCreated(bundle);
			// The marker is requested once the activity exists, and only if a detail fragment is
			// attached.
			if (this.placeFragment != null) {
				this.placeFragment.setNavigationMarker(this.position, this.title);
			}
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        // Relies on place having been loaded in onCreateView.
        Analytics.Tracker.track("view", "place", this.place.get("id"));
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The click listener on viewMap is set only when the map fragment and its parent's view
        // exist; otherwise a dev log records the failure.
        if(this.mapFragment == null || this.mapFragment.getMapView() == null) {
            AppConfig.Dev.log("Place Detail", "Failed to set map click listener");
        } else {
            view.findViewById(R.id.viewMap).setOnClickListener(new MapViewClickListener(this));
        }
    }

    public void sharePlace() {
        String title = this.place.getOrDefault("title", "");
        // The address is URL-encoded into a directions link, so an address of "1 Main St" gives
        // destination=1%20Main%20St.
        String mapsUrl = "https://www.google.com/maps/dir/?api=1&destination=" + Uri.encode(place.get("addr"));
        String shareText = title + "\n" + mapsUrl;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.SUBJECT", AppSettings.getInstance().getAppName(getActivity()));
        intent.putExtra("android.intent.extra.TEXT", shareText);
        // Html.fromHtml drops any markup from the title and link text before it goes to
        // ShareHelper with the localized share title and the link.
        String message = Html.fromHtml(shareText).toString();
        ShareHelper.share(getActivity(), message, null, LocalizationManager.get("place_action_share"), mapsUrl);
        Analytics.Tracker.track("share", "place", place.get("id"));
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Only the share item is acted on here, but every item is still passed to the superclass.
		if (menuItem.getItemId() == shareMenuId) {
			sharePlace();
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Saves the id so onCreateView can reload the place from the bundle when the argument
		// lookup returns null.
		bundle.putString("id", this.place.get("id"));
	}

	@Override
	public void onCreate(Bundle bundle) {
		// Requesting an options menu makes the host call onCreateOptionsMenu and
		// onOptionsItemSelected for this fragment.
		setHasOptionsMenu(true);
		super.onCreate(bundle);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Reloads the place by its argument id, because the share item depends on the place's
		// eventid passing feature flag "54".
		this.place = MelvovioDatabase.queryFirstByKey("places", "id", getArguments().getString("id"));
		if (FeatureFlags.isEnabled("54", this.place.get("eventid"))) {
			MenuItem add = menu.add(0, shareMenuId, 0, LocalizationManager.get("place_action_share"));
			// The item goes in the action bar when there is room, and its share icon is tinted
			// with the navigation colour.
			add.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			add.setIcon(IconUtil.getTintedDrawable(getActivity(), R.drawable.icon_share, ThemeColors.getColor("navigationColor")));
		}
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		this.contentView = layoutInflater.inflate(R.layout.infovenue, viewGroup, false);
		this.place = MelvovioDatabase.queryFirstByKey("places", "id", getArguments().getString("id"));
		FragmentHelper.apply(this, FragmentHelper.build("54", "detail", this.place.get("id")));
		// The saved bundle id is tried only when the lookup by argument id found no place.
		if (bundle != null && this.place == null) {
			this.place = MelvovioDatabase.queryFirstByKey("places", "id", bundle.getString("id"));
		}
		this.contentView.findViewById(R.id.icon).setVisibility(View.GONE);

		// A missing title or address is shown as an empty string.
		IconUtil.setText(R.id.naamEvent, this.place.getOrDefault("title", ""), this.contentView);
		IconUtil.setText(R.id.address, this.place.getOrDefault("addr", ""), this.contentView);
		this.contentView.findViewById(R.id.header).setBackgroundColor(ThemeColors.getColor("titleBackgroundColor"));
		((TextView) this.contentView.findViewById(R.id.naamEvent)).setTextColor(ThemeColors.getColor("titleFontColor"));
		((TextView) this.contentView.findViewById(R.id.address)).setTextColor(ThemeColors.getColor("titleFontColor"));

		// comma-separated list of the place's image URLs
		this.imageUrls = "";
		// The main image URL comes first, then each image metavalue, and each URL is followed by a
		// comma, so "a.jpg" plus one metavalue "b.jpg" gives "a.jpg,b.jpg,".
		if (this.place.has("imageurl")) {
			this.imageUrls += this.place.get("imageurl") + ",";
		}
		// Single quotes in the id are doubled so that it stays inside one SQL string literal.
		for (TCObject row : MelvovioDatabase.rawQueryList("SELECT value FROM metavalues WHERE type == 'image' AND  parentType == 'place' AND parentId == '" + String.valueOf(this.place.get("id")).replace("'", "''") + "'")) {
			this.imageUrls += row.get("value") + ",";
		}
		// A non-empty string means the place has at least one image, so the images action is added
		// with a listener built on this fragment.
		if (this.imageUrls.length() > 0) {
			IconUtil.addAction(this.contentView, LocalizationManager.get("place_action_images"), new ImagesClickListener(this), IconUtil.getTintedDrawable(getActivity(), R.drawable.icon_images, ThemeColors.getColor("actionImageOverlayColor"))).setBackgroundDrawable(IconUtil.getCellBackground());
		}

		if (this.place.has("info")) {
			// The info cell shows the text rendered from HTML; linkify then runs on the raw info
			// text, and links are coloured blue.
			Cell infoCell = IconUtil.addTextCell(this.contentView, Html.fromHtml(this.place.getText("info", false)));
			IconUtil.linkifyText(infoCell.textView, this.place.getText("info", false));
			infoCell.textView.setLinkTextColor(Color.BLUE);
		}
		IconUtil.addExtraFields(this, "place", this.place.get("id"), this.contentView);

		// Looking the map up by tag reuses a retained map fragment after recreation instead of
		// adding a second one.
		this.mapFragment = (MySupportMapFragment) getChildFragmentManager().findFragmentByTag(PlaceConstants.MAP_FRAGMENT);
		if (this.mapFragment == null) {
			// A place without lat or lng gets no position, so its map shows no marker.
			this.mapFragment = MySupportMapFragment.newInstance(this, !this.place.has("lat") || !this.place.has("lng") ? null : new LatLng(Double.parseDouble(this.place.get("lat")), Double.parseDouble(this.place.get("lng"))), this.place.get("title"));
			// Retaining the map keeps it through configuration changes, which is why a later
			// lookup by tag can find it.
			this.mapFragment.setRetainInstance(true);
			getChildFragmentManager().beginTransaction().replace(R.id.map, this.mapFragment, PlaceConstants.MAP_FRAGMENT).commit();
		} else {
			// A kept map fragment still holds the detail it was made for, which the change destroyed.
			this.mapFragment.placeFragment = this;
		}
		return this.contentView;
	}

	public void setNavigationMarker(LatLng latLng, String title) {
		// With coordinates, the marker drawable is loaded through ThemeColors, and
		// NavigationMarkerCallback receives this fragment, the position and the title.
		if (latLng != null) {
			ThemeColors.loadDrawable("navigationMarker", new NavigationMarkerCallback(this, latLng, title));
		}
	}
}
