package com.melvovio.app.utils;

import android.view.View;
import android.widget.TextView;

import com.melvovio.app.utils.localization.LocalizationManager;

/**
 * setLocalizedText throws when the root has no view with that id, or when that view is not a
 * TextView.
 */
public class ViewUtil {

    /**
     * Shows the localized text of the key in the text view of the root with that id.
     */
    public static void setLocalizedText(View root, int textViewId, String localizationKey) {
        ((TextView) root.findViewById(textViewId)).setText(LocalizationManager.get(localizationKey));
    }
}
