package com.melvovio.app.listener;

/**
 * Hears how a registrant search or a channel refresh goes: started, then success or failure.
 */
public interface RegistrantSearchListener {

    void onSearchStarted();

    void onSearchSuccess();

    /**
     * The failure carries a message; success carries nothing.
     */
    void onSearchFailed(String message);
}
