package com.selbetia.passconnect.library;

import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.ui.LaunchActivity;

public final class BuildConfig {
    public static final AppType appType = AppType.LOYALTY;
    public static final LaunchActivity.LandingPage landingPage = null;
}
