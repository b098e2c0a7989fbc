/*
 * Adds a favorites action for one item to a view, but only when the item's event has a matching
 * launcher row, and keeps the action's label in step with the item's stored favorite state. A
 * click toggles the favorite. If no user email is stored, it first opens an EmailDialog and
 * toggles only once that dialog reports a saved address. Each toggle writes through
 * FavoritesDatabase, starts a favorites sync and refreshes the label. Adding also shows an alert
 * whose second button opens the favorites module.
 */
package com.melvovio.app.modules.favorites.ui;

import android.content.Context;
import android.database.DatabaseUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.aventri.scc73mobileapp8199.R;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.IconUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.settings.EventSettings;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.localization.LocalizationManager;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.DialogHelper;

public class FavoritesController implements View.OnClickListener, EmailDialog.EmailDialogListener {


    private Context context;
    TCObject item;
    /**
     * Name of the item's table, stored as table_value in favoritesv2 and used by every lookup
     * together with the item's id.
     */
    private String tableValue;
    Fragment fragment;

    /**
     * The favorites module's title in the item's event, for this controller and its
     * ShowFavoritesListener.
     */
    String moduleTitle;

    public FavoritesController(Fragment fragment, TCObject item, String tableValue) {
        this.fragment = fragment;
        this.item = item;
        this.tableValue = tableValue;
        context = fragment.getActivity();
        moduleTitle = FeatureFlags.getModuleTitle(FeatureFlags.FAVORITES, String.valueOf(item.get("eventid")));
    }

    /**
     * Set only by showFavoriteBubble or showFavoriteOverlay when a launcher exists; while null,
     * updateButtonText does nothing.
     */
    private Cell button;

    private String buttonLabel() {
        // The label follows the current state: the remove text when the item is a favorite, the
        // add text otherwise. moduleTitle fills the format placeholder.
        return FavoritesDatabase.isFavorite(tableValue, item) ? String.format(LocalizationManager.get("persprog_label_remove_android"), moduleTitle) : String.format(LocalizationManager.get("persprog_label_add_android"), moduleTitle);
    }

    /**
     * The current state is read once to choose the branch; removal only flags the row as deleted.
     */
    private void toggleFavorite() {
        if (FavoritesDatabase.isFavorite(tableValue, item)) {
            FavoritesDatabase.remove(tableValue, item);
        } else {
            FavoritesDatabase.add(tableValue, item);
            showAddedAlert();

        }
        // The sync runs after either branch, so adds and removals are both sent.
        ApiClient.syncFavorites(fragment.getActivity().getApplicationContext());
        updateButtonText();
    }


    private boolean hasLauncher() {
        // The event id is escaped and quoted; the condition text ends at moduletypeid, and the
        // separate value is given to countRows for that column. Any count above zero counts as
        // having a launcher.
        return MelvovioDatabase.countRows("launchers", "eventid == " + DatabaseUtils.sqlEscapeString(String.valueOf(item.get("eventid"))) + " AND moduletypeid", "74") > 0;
    }

    private void showAddedAlert() {
        String message = String.format(LocalizationManager.get("persprog_alert_message_item_added_android"), moduleTitle);
        String show = String.format(LocalizationManager.get("favorites_action_show_android"), moduleTitle);
        ShowFavoritesListener negativeListener = new ShowFavoritesListener(this);
        // OK closes with no listener; the second button opens the favorites list through
        // ShowFavoritesListener.
        DialogHelper.showConfirmDialog(context, false, "", message, LocalizationManager.get("general_alert_button_ok"), show, null, negativeListener);

    }


    public void updateButtonText() {
        if (button != null) {
            button.setText(buttonLabel());
        }
    }

    @Override
    public void onClick(View v) {
        // Only a null stored email opens the dialog; an empty string counts as present and toggles
        // at once.
        if (EventSettings.getUserEmail(context.getApplicationContext()) == null) {
            new EmailDialog(context, this, "general_alert_label_need_email_confbag").show();
        } else {
            toggleFavorite();
        }
    }

    public void showFavoriteBubble(View parent) {
        if (hasLauncher()) {
            button = IconUtil.addAction(parent, buttonLabel(), this, IconUtil.getTintedDrawable(fragment.getActivity(), R.drawable.icon_favorites, ThemeColors.getColor("actionImageOverlayColor")));
        }
    }

    @Override
    public void onEmailSaved() {
        // Runs the deferred toggle from the click that opened the email dialog.
        toggleFavorite();
    }


    public void showFavoriteOverlay(View parent) {
        if (hasLauncher()) {
            button = IconUtil.addActionOverlayCell(parent, buttonLabel(), this, IconUtil.getTintedDrawable(fragment.getActivity(), R.drawable.icon_favorites, ThemeColors.getColor("actionImageOverlayColor")));
        }
    }
}
