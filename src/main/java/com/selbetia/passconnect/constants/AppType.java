package com.selbetia.passconnect.constants;

/**
 * Which app this build is: a wallet of passes from many merchants, one merchant's loyalty app, or
 * a coupon app.
 */
public enum AppType {
    WALLET, LOYALTY, COUPON
}
