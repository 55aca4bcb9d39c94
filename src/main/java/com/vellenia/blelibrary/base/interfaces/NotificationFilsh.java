package com.vellenia.blelibrary.base.interfaces;

/**
 * Told once the notify characteristic's notifications have been switched.
 */
public interface NotificationFilsh {
    void notificationFilsh(String uuid);
}
