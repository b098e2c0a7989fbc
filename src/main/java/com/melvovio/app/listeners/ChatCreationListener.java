package com.melvovio.app.listeners;

/**
 * Hears how the creation of a chat goes: started, then the new conversation's id or an error.
 */
public interface ChatCreationListener {

    void onStarted();

    /**
     * The id is the one of the conversation just created.
     */
    void onSuccess(String conversationId);

    void onError(String message);
}
