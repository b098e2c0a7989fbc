package com.melvovio.app.utils.localization;

import com.melvovio.app.utils.localization.LocalizationManager.LocalizationCache;

import io.reactivex.Maybe;

/**
 * Responsible for loading localization data from memory cache.
 * Handles cache storage and event/language validation.
 */
class LocalizationLoader {
    // Shared by every loader, so a cache stored by one sync is found by the next.
    private static LocalizationCache cache;

    /**
     * Load localization from cached data if it matches current event and language
     * Returns cached data as a Maybe
     */
    public Maybe<LocalizationCache> loadCached(String eventId, String languageId) {
        // Clear cache if event or language changed
        if (cache != null && (!cache.eventId.equals(eventId) || !cache.languageId.equals(languageId))) {
            cache = null;
        }

        // Completes empty when nothing is cached or the cache has no localization. Otherwise it
        // emits the cache.
        return Maybe.create(emitter -> {
            if (cache != null && cache.hasLocalization()) {
                emitter.onSuccess(cache);
            }
            emitter.onComplete();
        });
    }

    /**
     * Store localization data in memory cache
     */
    public void storeInMemory(LocalizationCache localizationData) {
        // Stores a clone so later changes by the caller do not alter the cached copy. The source
        // is then marked as memory.
        this.cache = localizationData.clone();
        this.cache.source = "memory";
    }

    /**
     * Load localization from memory cache
     */
    public Maybe<LocalizationCache> loadFromMemory() {
        return Maybe.create(emitter -> {
            if (cache != null && cache.hasLocalization()) {
                emitter.onSuccess(cache);
            }
            emitter.onComplete();
        });
    }
}
