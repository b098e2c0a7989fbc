/*
 * Click handler for the scavenger hunt's scan button; it asks Navigation to open the scanner
 * screen for a result, titled with the localized scan title.
 */
package com.melvovio.app.modules.scavengerhunt;

import android.content.Intent;
import android.view.View;

import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.localization.LocalizationManager;

class ScanButtonListener implements View.OnClickListener {
    /**
     * Only the fragment's activity is used, as the context the scanner is started from.
     */
    final ScavengerHuntFragment fragment;

    ScanButtonListener(ScavengerHuntFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Opens the scanner; the result comes back with SCAN_REQUEST_CODE
        Navigation.navigateForResult(fragment.getActivity(), new Intent(), Navigation.SCANNER,
                LocalizationManager.get("scan_title_scan"), ScavengerHuntFragment.SCAN_REQUEST_CODE);
    }
}
