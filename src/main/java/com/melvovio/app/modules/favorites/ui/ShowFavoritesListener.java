package com.melvovio.app.modules.favorites.ui;

import android.content.Intent;
import android.view.View;

import com.melvovio.app.utils.Navigation;
import com.melvovio.app.views.InputDialog;

/**
 * Handles the "show" button of the item-added alert. It opens the favorites module for the item's
 * event, titled with the controller's moduleTitle.
 */
class ShowFavoritesListener implements InputDialog.INegativeButtonClickListener {
    final FavoritesController controller;

    ShowFavoritesListener(FavoritesController controller) {
        this.controller = controller;
    }

    @Override
    public void onNegativeClick(View v, InputDialog dlg) {
        dlg.dismiss();
        Intent intent = new Intent();
        intent.putExtra("eventid", controller.item.get("eventid"));
        Navigation.openModule(controller.fragment.getActivity(), intent, Navigation.MODULE_FAVORITES, controller.moduleTitle);
    }
}
