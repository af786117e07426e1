/*
 * Callback reporting whether an update check found an available update.
 */
package com.garrorel.pcradiq.utils;

public interface UpdateCompleteListener {
    void onUpdateComplete(boolean hasUpdate);
}
