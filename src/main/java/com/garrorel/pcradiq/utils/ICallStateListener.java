/*
 * Callbacks CallListener invokes for idle, ringing and off-hook call states.
 */
package com.garrorel.pcradiq.utils;

public interface ICallStateListener {
    public void onIdle();

    public void onCall();

    public void onOffHook();
}
