package com.melvovio.app.utils.localization;

import com.melvovio.app.utils.DeviceUtil;
import com.melvovio.app.utils.localization.LocalizationManager.LocalizationCache;

import java.util.HashMap;

import io.reactivex.Maybe;

/**
 * Responsible for loading localization data from local SQLite database.
 */
public class LocalizationDatabaseLoader {

    /**
     * Load localization data from database as a Maybe
     * Always emits the loaded data, then completes
     */
    public Maybe<LocalizationCache> loadFromDatabase() {
        return Maybe.create(emitter -> {
            // The database loader always emits, even if the map is empty. The cache it builds has
            // no event, language or locale set.
            HashMap<String, String> localizationMap = LocalizationManager.loadLocalizationMap(DeviceUtil.DEFAULT_LANGUAGE_ID);

            LocalizationCache localizationData = new LocalizationCache("", "", "", localizationMap);
            localizationData.source = "database";
            emitter.onSuccess(localizationData);
            emitter.onComplete();
        });
    }
}
