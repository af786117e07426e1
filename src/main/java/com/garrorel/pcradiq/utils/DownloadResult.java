/*
 * Outcome codes; RequestCompleteListener receives one alongside the result string.
 */
package com.garrorel.pcradiq.utils;

public enum DownloadResult {
    OK,
    CANCELED,
    NOT_FOUND,
    NETWORK_ERROR,
    NOT_ENOUGH_SPACE,
    UNKNOW_ERROR
}
