/*
 * Receives the outcome of a Maybe that loads localization data. A success stores the emitted cache
 * in LocalizationManager's static cache field, while errors and completion are only logged.
 * onSubscribe ignores the Disposable, so this observer keeps no handle for cancelling the load.
 */
package com.melvovio.app.utils.localization;

import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.localization.LocalizationManager.LocalizationCache;

import io.reactivex.MaybeObserver;
import io.reactivex.disposables.Disposable;

/**
 * Default callback
 */
final class LocalizationCallback implements
        MaybeObserver<LocalizationCache> {
    @Override
    public void onSuccess(final LocalizationCache data) {
        AppConfig.Dev.log("Localization", "Got localization data : " + data);
        // Replaces whatever cache LocalizationManager held. A Maybe that completes empty leaves
        // the old cache in place.
        LocalizationManager.cache = data;
    }

    @Override
    public void onError(final Throwable error) {
        AppConfig.Dev.log("Localization", "Initialization Failed : " + error.getMessage());
    }

    @Override
    public void onComplete() {
        // Under the Maybe contract this runs only when the source finishes without emitting a
        // value.
        AppConfig.Dev.log("Localization", "Initialization Successful : ");
    }

    @Override
    public void onSubscribe(final Disposable d) {

    }
}
