package net.belnetec.androidsdk.chats;

/**
 * isTemporary tells whether the same send may succeed later.
 */
public interface SendMessageListener {
    void onTaskSucceeded();

    void onTaskFailed(String error, boolean isTemporary);
}
