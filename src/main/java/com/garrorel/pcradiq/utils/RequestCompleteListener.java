/*
 * Callback receiving a request's result text with its DownloadResult code.
 */
package com.garrorel.pcradiq.utils;

public interface RequestCompleteListener {
    void onRequestComplete(String result, DownloadResult code);
}
