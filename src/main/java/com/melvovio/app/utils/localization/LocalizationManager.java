package com.melvovio.app.utils.localization;

import android.database.Cursor;
import android.text.TextUtils;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DeviceUtil;
import com.melvovio.app.utils.StringUtils;

import java.util.HashMap;

import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.schedulers.Schedulers;

/**
 * Manages loading and caching of localized strings for the app.
 * <p>
 * Supports three primary operations:
 * <ol>
 *   <li>Load all translations (from the server or the local database)</li>
 *   <li>Load translations for a specific id</li>
 *   <li>Look up individual localized strings</li>
 * </ol>
 * <p>
 * Also provides local database-based translations and access to the
 * localization map of an event.
 *
 * <pre>
 * // Usage example
 * LocalizationManager.sync();                          // Load all translations
 * LocalizationManager.syncLanguage("1234");            // Load for a given id
 * String text = LocalizationManager.get("Hello");      // Get localized string
 * </pre>
 */
public class LocalizationManager {

    /**
     * Internal cache representing the localization state.
     * <p>
     * Tracks:
     * <ul>
     *   <li>eventId - Current event being localized</li>
     *   <li>languageId - Language identifier</li>
     *   <li>language - Language code/locale</li>
     *   <li>localization - Map of key-value translations</li>
     *   <li>source - Where the data came from</li>
     * </ul>
     */
    static class LocalizationCache {
        public String eventId;
        public String language;
        public String languageId;
        public HashMap<String, String> localization;
        public String source;

        public LocalizationCache(String eventId, String languageId, String language, HashMap<String, String> localization) {
            this.eventId = eventId;
            this.languageId = languageId;
            this.language = language;
            this.localization = localization;
        }

        /**
         * Returns true if this cache contains any localization data.
         *
         * @return true if localization map is non-null and non-empty
         */
        public boolean hasLocalization() {
            return localization != null && !localization.isEmpty();
        }

        @Override
        public String toString() {
            return "LocalizationCache{" +
                    "eventId='" + eventId + '\'' +
                    ", language='" + language + '\'' +
                    ", languageId='" + languageId + '\'' +
                    ", localization=" + (localization != null ? localization.size() : 0) +
                    ", source='" + source + '\'' +
                    '}';
        }

        /**
         * Creates a shallow copy of this cache.
         * <p>
         * Note: The localization HashMap is shared, not deep-copied.
         *
         * @return a new LocalizationCache with the same field values
         */
        @Override
        protected LocalizationCache clone() {
            return new LocalizationCache(eventId, languageId, language, localization);
        }
    }

    // Singleton cache instance
    static LocalizationCache cache;

    /**
     * Loads the translations from the server when the app id is positive,
     * otherwise from the local database.
     */
    public static synchronized void sync() {
        // Integer.parseInt throws NumberFormatException if the app id is not a whole number, so a
        // non-numeric id fails here rather than falling back to the local load.
        if (Integer.parseInt(AppConfig.appId) > 0) {
            // With an empty event id the server request covers all events.
            syncRemote(AppConfig.appId, getLanguageId(""), getLocaleCode(""));
        } else {
            // No positive app id: perform local load only
            syncAll();
        }
    }

    /**
     * Loads all available translations from the server, without an event filter.
     */
    private static void syncRemote(String appId, String languageId, String locale) {
        fetchAndCache(appId, "", languageId, locale);
    }

    /**
     * Load translations from database and store in memory cache.
     */
    public static void syncAll() {
        LocalizationLoader loader = new LocalizationLoader();
        LocalizationDatabaseLoader dbLoader = new LocalizationDatabaseLoader();
        // The memory observable is listed first in the concat below, so the database is only read
        // when memory yields nothing.
        Maybe<LocalizationCache> memoryObservable = loader.loadFromMemory();
        Maybe<LocalizationCache> dbObservable = dbLoader.loadFromDatabase();

        // doOnSuccess returns a new Maybe, so it is kept for the concat below.
        dbObservable = dbObservable.doOnSuccess(
                localization -> {
                    loader.storeInMemory(localization);
                }
        );

        // firstElement takes the first cache emitted by either source; concat subscribes to
        // dbObservable only after memoryObservable completes without emitting.
        Maybe.concat(memoryObservable, dbObservable)
                .firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(createLocalizationSource());
    }

    /**
     * Queries the database for a localized value for the specific event and language.
     * This bypasses memory caches and queries the local database directly.
     *
     * @param eventId       event database ID
     * @param languageId    language identifier
     * @param originalValue the key to look up
     * @return the localized value, or {@code originalValue} if not found
     */
    private static String queryEventLocalization(String eventId, String languageId, String originalValue) {
        // The selection matches key, language and event exactly, so a language-wide row with an
        // empty or null event_id is never found by this query.
        String[] columns = {"key", "value", "event_id"};
        String[] args = {originalValue, languageId, eventId};
        String selection = "key =? AND language_id =? AND event_id =?";

        Cursor cursor = LocalizationDatabase.getInstance(
                TCApplication.getInstance().getApplicationContext()).getOpenDatabase().query(
                "Localizations",
                columns,
                selection,
                args,
                null,
                null,
                null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int keyIdx = cursor.getColumnIndex("key");
                int valueIdx = cursor.getColumnIndex("value");
                int eventIdx = cursor.getColumnIndex("event_id");
                // All three columns must be present in the result, or the lookup falls through to
                // the original value.
                if (-1 != keyIdx && -1 != valueIdx && -1 != eventIdx) {
                    String value = cursor.getString(valueIdx);
                    if (!StringUtils.isEmpty(value)) {
                        // The cursor is closed before the early return because the close further
                        // down is skipped on that path.
                        cursor.close();
                        return value;
                    }
                }
            }
            cursor.close();
        }

        // The caller cannot tell a miss from a translation that equals the key, because both
        // return originalValue.
        return originalValue;
    }

    /**
     * Combines the cached translations with those from the server and hands the
     * first available result to the localization observer.
     *
     * @param appId      the app id passed to the server request
     * @param eventId    the event id (empty for all events)
     * @param languageId the language identifier
     * @param locale     the device locale string
     */
    private static void fetchAndCache(String appId,
                                      String eventId,
                                      String languageId,
                                      String locale) {

        LocalizationLoader loader = new LocalizationLoader();
        //Check cache first, if not found load from network and cache it
        LocalizationSyncer serverLoader = new LocalizationSyncer();

        // The cache is looked up by event id and language id, while the network request also
        // carries appId and locale.
        Maybe<LocalizationCache> memObs = loader.loadCached(eventId, languageId);
        Maybe<LocalizationCache> networkObs = serverLoader.loadFromNetwork(appId, eventId, languageId, locale);

        // Store network results in memory cache
        networkObs = networkObs.doOnSuccess(
                localization -> {
                    loader.storeInMemory(localization);
                }
        );

        // The network source is subscribed only if the cached source completes empty, so a cache
        // hit avoids the request.
        Maybe.concat(memObs, networkObs)
                .firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(createLocalizationSource());
    }

    /**
     * Loads the translations of the event, in its language.
     */
    public static synchronized void syncLanguage(String eventId) {
        fetchAndCache(AppConfig.appId,eventId, getLanguageId(eventId),getLocaleCode(eventId));
    }

    /**
     * Gets the device locale code for the event's language.
     *
     * @param eventId the event id
     * @return the device locale code
     */
    private static String getLocaleCode(String eventId) {
        // Underscore locale codes for Traditional and Simplified Chinese are rewritten to script
        // subtags, e.g. "zh_TW" becomes "zh-Hant"; other codes pass through unchanged.
        return DeviceUtil.getLocaleCode(TCApplication.getInstance().getApplicationContext(), eventId)
                .replace("zh_TW", "zh-Hant")
                .replace("zh_CN", "zh-Hans");
    }

    /**
     * Gets the device language ID for the event's language.
     *
     * @param eventId the event id
     * @return the device language ID
     */
    private static String getLanguageId(String eventId) {
        return DeviceUtil.getLanguageId(TCApplication.getInstance().getApplicationContext(), eventId);

    }

    /**
     * Validates that the key is not empty and that the cache is initialized and contains data.
     * Throws RuntimeException if validation fails.
     *
     * @param key the key to validate
     */
    private static void checkCache(String key) {
        // Any empty key, missing cache or empty map throws, and get catches this, so an unloaded
        // cache makes get return its input.
        if (StringUtils.isEmpty(key) || null == cache || null == cache.localization || cache.localization.isEmpty()) {
            throw new RuntimeException("Invalid Key OR Cache not found");
        }
    }

    /**
     * Resolves a translation value from the local database.
     * <p>
     * Fallback chain:
     * 1. Event-specific database localization (when an event ID is given)
     * 2. Database localization for the language
     * 3. Original value
     * </p>
     *
     * @param eventId       the event ID (or empty string for default)
     * @param languageId    the language ID
     * @param originalValue the fallback value
     * @return the localized string
     */
    private static String resolveLocalization(String eventId,
                                              String languageId,
                                              String originalValue) {
        // An empty key or language returns the input unchanged, with no database access.
        if (StringUtils.isEmpty(originalValue) || StringUtils.isEmpty(languageId)) {
            return originalValue;
        }

        // No event: look up by language only
        if (StringUtils.isEmpty(eventId)) {
            String defaultValue = queryLocalizationValue(languageId, originalValue);
            if (StringUtils.isEmpty(defaultValue)) {
                return originalValue;
            }
            return defaultValue;
        }

        // Event-specific: prefer event_id match in database
        String eventValue = queryEventLocalization(eventId, languageId, originalValue);
        // queryEventLocalization returns originalValue on a miss, so equality with the key is
        // treated as "not found" and the language-wide lookup runs next.
        if (!StringUtils.isEmpty(eventValue) && !originalValue.equals(eventValue)) {
            return eventValue;
        }

        // Fall back to the language-wide value for a key
        String globalValue = queryLocalizationValue(languageId, originalValue);
        // queryLocalizationValue also returns originalValue on a miss, so in that case this
        // returns the key too.
        if (StringUtils.isEmpty(globalValue)) {
            return originalValue;
        }
        return globalValue;
    }

    /**
     * Creates the observer that receives the loaded localization cache.
     *
     * @return a MaybeObserver that handles localization completion
     */
    private static MaybeObserver<LocalizationCache> createLocalizationSource() {
        return new LocalizationCallback();
    }

    /**
     * Queries the local database for a localized value by key and language ID.
     * This checks the local SQLite database for pre-cached translations.
     * <p>
     *     1. Query: key == key
     *     2. value == text
     * </p>
     * @param languageId      the language identifier
     * @param originalValue the original value to look up
     * @return the localized value, or {@code originalValue} if not found
     */
    private static String queryLocalizationValue(String languageId, String originalValue) {
        String[] columns = {"key", "value"};
        String[] args = {originalValue, languageId};
        // Only language-wide rows, so another event's translation is never returned.
        String selection = "key =? AND language_id =? AND (event_id IS NULL OR event_id = '' OR event_id = '0')";

        Cursor cursor = LocalizationDatabase.getInstance(
                TCApplication.getInstance().getApplicationContext()).getOpenDatabase().query(
                "Localizations",
                columns,
                selection,
                args,
                null,
                null,
                null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int keyIdx = cursor.getColumnIndex("key");
                int valueIdx = cursor.getColumnIndex("value");
                if (-1 != keyIdx && -1 != valueIdx) {
                    String value = cursor.getString(valueIdx);
                    if (!StringUtils.isEmpty(value)) {
                        cursor.close();
                        return value;
                    }
                }
            }
            cursor.close();
        }

        return originalValue;
    }

    /**
     * Loads a map of all localized strings for an event/language from the local database.
     * This method queries the local database for all pre-cached translations.
     * <p>
     * Returns a map where keys are the original text and values are the localized counterparts.
     * Keys are namespaced as "key_eventId" if event_id is present, otherwise just "key".
     * <p>
     * Example for default event:
     * {
     * "key": "Localized value",
     * }
     * Example for specific event:
     * {
     * "key_eventId": "Localized value",
     * }
     *
     * @param eventId        the event ID (empty string or null for default event)
     * @param forceLanguageId the language ID to filter on
     * @return a map of localized strings
     */
    private static HashMap<String, String> queryLocalizationMap(String eventId, String forceLanguageId) {
        HashMap<String, String> localization = new HashMap<>();

        String[] columns = null;
        String selection = null;
        String[] args = null;

        // With neither filter set, every row of every language and event is loaded, so keys from
        // different languages may overwrite each other in the map.
        if (StringUtils.isEmpty(eventId) && StringUtils.isEmpty(forceLanguageId)) {
            // SELECT key, value FROM Localizations;
            columns = new String[]{"key", "value"};
            selection = null;
            args = null;
        } else if (StringUtils.isEmpty(eventId)) {
            // Default Event Query:
            // SELECT key, value, event_id FROM Localizations
            // WHERE language_id = '<languageId>';
            columns = new String[]{"key", "value", "event_id"};
            args = new String[]{forceLanguageId};
            selection = "language_id =?";
        } else {
            // SELECT key, value, event_id FROM Localizations
            // WHERE language_id = '<languageId>'
            // AND (event_id IS NULL OR event_id = '' OR event_id = '0' OR event_id = '<eventId>');
            columns = new String[]{"key", "value", "event_id"};
            args = new String[]{forceLanguageId, eventId};
            // Rows with a null, empty or "0" event_id are treated as language-wide and returned
            // with the event's own rows.
            selection = "language_id =? AND (event_id IS NULL OR event_id = '' OR event_id = '0' OR event_id =?)";
        }

        Cursor cursor = LocalizationDatabase.getInstance(
                TCApplication.getInstance().getApplicationContext()).getOpenDatabase().query(
                "Localizations",
                columns,
                selection,
                args,
                null,
                null,
                null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int keyIdx = cursor.getColumnIndex("key");
                int valueIdx = cursor.getColumnIndex("value");
                int eventIdx = cursor.getColumnIndex("event_id");

                if (keyIdx != -1 && valueIdx != -1) {
                    do {
                        String key = cursor.getString(keyIdx);
                        String value = cursor.getString(valueIdx);

                        // continue inside a do-while still evaluates moveToNext, so skipped rows
                        // do not stop the loop.
                        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(value)) {
                            continue;
                        }

                        // Build namespaced key if event_id exists
                        if (eventIdx != -1) {
                            String eventIdStr = cursor.getString(eventIdx);
                            // Event rows get the suffix, e.g. key "Hello" with event_id "42"
                            // becomes "Hello_42"; this matches the key that get builds from
                            // cache.eventId.
                            if (!StringUtils.isEmpty(eventIdStr) && !"0".equals(eventIdStr)) {
                                key = key + "_" + eventIdStr;
                            }
                        }

                        // Duplicate keys keep the value of the last row read, in database order.
                        localization.put(key, value);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }

        return localization;
    }

    /**
     * Returns the localized version of a string from the cache, or just returns
     * the value passed if no translation is cached for it.
     * An event-specific translation takes precedence over the general one.
     */
    public static String get(String text) {
        try {
            checkCache(text);
            // The event-specific key is tried first, e.g. "Hello_42" for event "42"; the plain key
            // is used only when that is empty or missing.
            final String newKey = text + "_" + cache.eventId;
            String result1 = cache.localization.get(newKey);
            String result2 = cache.localization.get(text);
            if(TextUtils.isEmpty(result1)){
                if(!TextUtils.isEmpty(result2)){
                    text = result2;
                }
            }else{
                text = result1;
            }
        } catch (Exception e) {
            // Errors, including the checkCache exception, are logged, and the original text is
            // returned.
            AppConfig.Dev.log("Localization", "Error while get : " + e.getMessage());
        }

        return text;
    }

    /**
     * Loads the localization map for the given event and language from the database.
     * Returns:
     * {
     * "key": "Localized value",
     * } for the default event id
     *
     * @return the map for the given event
     */
    static HashMap<String, String> getLocalizationMap(String eventId, String languageId) {
        return queryLocalizationMap(eventId, languageId);
    }

    /**
     * Returns the localized version of a key from the local database, or just
     * returns the key if no translation exists for it.
     */
    public static String getLocalized(String eventId, String key) {
        String languageId = DeviceUtil.getLanguageId(TCApplication.getInstance().getApplicationContext(), eventId);
        if (StringUtils.isEmpty(languageId)) {
            // Without a language id there is nothing to query, so the key is returned unchanged.
            return key;
        }

        return resolveLocalization(eventId, languageId, key);
    }

    /**
     * Loads the localization map for a language, without an event filter.
     * Returns:
     * {
     * "key": "Localized value",
     * }
     */
    static HashMap<String, String> loadLocalizationMap(String languageId) {
        return queryLocalizationMap("", languageId);
    }
}
