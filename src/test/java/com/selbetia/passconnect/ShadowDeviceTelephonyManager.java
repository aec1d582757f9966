package com.selbetia.passconnect;

import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Stand-in for the phone's device id: a real device reports one (or an ANDROID_ID), Robolectric's
 * reports neither, and PassMarketConsumerAPI.init needs one at MainApp's start. Registered for
 * every test and the start command in robolectric.properties.
 */
@Implements(TelephonyManager.class)
public class ShadowDeviceTelephonyManager extends ShadowTelephonyManager {

    @Implementation
    @Override
    protected String getDeviceId() {
        return "358240051111110";
    }
}
