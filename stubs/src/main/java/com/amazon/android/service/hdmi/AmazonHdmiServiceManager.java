/*
 * Stand-in for a TV's HDMI system service (a device, not to be had here): turnTvOn only notes the
 * call.
 */
package com.amazon.android.service.hdmi;

public class AmazonHdmiServiceManager {

    private int mTurnOnRequests;

    public synchronized void turnTvOn() {
        mTurnOnRequests++;
    }
}
