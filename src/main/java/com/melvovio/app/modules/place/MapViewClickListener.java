/*
 * Handles taps on the map area by showing a localized yes/no alert that asks whether to open the
 * place in a maps app.
 */
package com.melvovio.app.modules.place;

import android.view.View;

import com.melvovio.app.utils.localization.LocalizationManager;
import com.melvovio.app.views.DialogHelper;

class MapViewClickListener implements View.OnClickListener {
    final PlaceDetailFragment fragment;

    MapViewClickListener(PlaceDetailFragment placeDetailFragment) {
        this.fragment = placeDetailFragment;
    }

    @Override
    public void onClick(View v) {
        // OpenInMapsClickListener is built around this listener and answers the yes button; the no
        // button gets no listener.
        OpenInMapsClickListener listener = new OpenInMapsClickListener(this);
        DialogHelper.showAlert(this.fragment.getActivity(), false, "", LocalizationManager.get("place_alert_message_open_with_maps"), LocalizationManager.get("general_alert_button_yes"), LocalizationManager.get("general_alert_button_no"), listener, null);
    }
}
